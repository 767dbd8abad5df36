/*
 * Lists every analytics event the app can raise, each constant carrying the string that is
 * actually reported. FirebaseTracker passes eventName to logEvent as the event name, and
 * Event.toString prints it, so changing a string changes what is recorded by the analytics
 * service. Constant names and their strings often differ, so trace reported data by the string,
 * not the constant. EventFactory refers to the constants by name, so renaming one means updating
 * its factory function too.
 */
package uk.org.tellalia.walkreg.engine.analytics

/**
 * List of all possible types of Analytics events for this application
 */
enum class EventType(val eventName: String) {
  /**
   * SCREEN_VIEW is intercepted in FirebaseTracker.acceptEvent, which returns false for it, so it
   * becomes a setCurrentScreen call instead of a logged event.
   */
  SCREEN_VIEW("screen_view"),

  //Login Screen
  LOGIN("login"),

  LOGOUT("logout"),

  //Walking Screen - leader will add photos to a register
  ADD_WALK_PICTURE("add_walk_picture"),

  // leader adds people to register
  ADD_MEMBER_MANUALLY("add_member_manually"),
  ADD_MEMBER_SCANNED("add_member_qr_scan"),
  ADD_GUEST_MANUALLY("add_guest_manually"),
  DELETE_WALKER("delete_walker"),

  //Home Screen
  WALK_DETAILS("walk_details"),
  /**
   * The walk submission constants report names beginning "register_".
   */
  WALK_SUBMITTED("register_submitted"),
  WALK_SUBMISSION_FAILED("register_submission_failed"),
  WALK_EXPIRED("register_expired"),
  HOME_WALK_DETAILS("home_walk_details"),
  HOME_FEATURED_DETAILS("home_featured_details"),

  //Membership Screen
  MEMBERSHIP_UPDATE("membership_update"),
  MEMBERSHIP_TERMS("membership_terms"),
  MEMBERSHIP_PROFILE("membership_my_profile"),

  //Messages Screen
  MESSAGE_DETAILS("message_details"),
  /**
   * The constant is spelled with three S and is referenced that way by EventFactory.messageButton.
   */
  MESSSAGE_BUTTON("message_link"),

  //More Screen
  OFFER_DETAILS("offer_details"),
  OFFER_LINK("offer_link"),
  MORE_ZENDESK("more_zendesk"),
  MORE_TERMS("more_terms"),
  MORE_PRIVACY("more_privacy"),
  MORE_ONBOARDING("more_onboarding"),

  //Walks Screen
  WALKS_MAP("walks_map"),

  WALKS_FILTER_DIALOG("walks_filter_option"),
  WALKS_SORT_DIALOG("walks_sort_option"),

  // Walk Details
  WALK_DETAILS_DIRECTIONS("walk_directions"),

  WALKS_SEARCH("walk_search_query"),
  WALK_IMAGE_VIEWER("walk_image_expand"),

  //Walking Screen
  WALKING_CURRENT_LOCATION("walking_current_location"),
  WALKING_MY_GROUP("walking_my_group"),
  WALKING_MY_AREA("walking_my_area"),
  /**
   * WALK_SEARCH_OPTION sends "walking_search_query", unlike WALKS_SEARCH which sends
   * "walk_search_query".
   */
  WALK_SEARCH_OPTION("walking_search_query"),
  WALKING_MAP("walking_map"),
  WALKING_LIST("walking_list"),
  WALKING_MAP_LAYER_CHANGE("walking_map_layer"),

  WALKING_FILTER_DIALOG_DATE("walks_filter_date_option"),
  WALKING_FILTER_DIALOG_FEATURES("walks_filter_features_option"),
  WALKING_FILTER_DIALOG_LENGTH("walks_filter_length_option"),

  // Route Details Screen
  ROUTE_DETAILS_EVENT("route_details"),
  ROUTE_DETAILS_FACILITY("route_details_facility"),
  ROUTE_DETAILS_IMAGE("route_details_image"),
  ROUTE_DETAILS_FOLLOW("route_details_follow"),
  ROUTE_DETAILS_WAYPOINT("route_details_waypoint"),
  ROUTE_DETAILS_MAP_LAYER("route_details_map_layer"),
  ROUTE_DETAILS_DIRECTIONS("route_directions"),
  ROUTE_DETAILS_DOWNLOADED("route_downloaded"),
  ROUTE_DETAILS_DELETED("route_deleted"),
  ROUTE_DETAILS_REFRESHED("route_refreshed")
}
