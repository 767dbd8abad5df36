/*
 * Names each screen for screen-view tracking; EventFactory.viewScreen stores screenName under
 * "screen_name" for FirebaseTracker to pass to setCurrentScreen.
 */
package uk.org.tellalia.walkreg.engine.analytics

/**
 * List of all active screens of the application
 */
enum class ScreenName(val screenName: String) {
  LOGIN("login_screen"),
  WALKING("walking_screen"),
  ROUTE_DETAILS("route_details_screen"),
  WALK_DETAILS("walk_details_screen"),
  /**
   * This value and "walk_full_map" below lack the "_screen" suffix the others carry.
   */
  ADD_WALK_PICTURE("add_walk_picture"),
  ADD_WALKER("add_walker_screen"),
  ADD_WALKER_MANUALLY("add_walker_manually_screen"),
  HOME("home_screen"),
  HOME_WALK_DETAILS("home_walk_screen"),
  HOME_FEATURED_ITEM("home_featured_item_screen"),
  MEMBERSHIP("membership_screen"),
  MESSAGES("messages_screen"),
  MESSAGE_DETAILS("message_details_screen"),

  MORE("more_screen"),
  MORE_OFFERS("offers_screen"),
  MORE_OFFER_DETAILS("offer_details_screen"),
  MORE_ONBOARDING("more_onboarding_screen"),

  WALK_DETAILS_MAP("walk_full_map"),
}
