/*
 * Builds the Event objects that trackers consume, pairing a fixed EventType with either a
 * parameter map from the caller or null. Each factory function passes the caller's map straight
 * into the Event, so its keys and values are whatever the calling screen chose. Only viewScreen
 * builds its own map, under the key "screen_name", which FirebaseTracker reads back to set the
 * current screen. Functions grouped under one screen comment do not always report names sharing
 * one prefix, so check EventType for the actual string sent.
 */
package uk.org.tellalia.walkreg.engine.analytics

/**
 * Constructs events to be used by analytics tracking packages
 */
class EventFactory {
  /**
   * Everything sits in the companion object, so callers write EventFactory.login() and so on
   * without creating an instance.
   */
  companion object {

    /**
     * For example, viewScreen(ScreenName.HOME) yields SCREEN_VIEW with {"screen_name" =
     * "home_screen"}; FirebaseTracker.acceptEvent looks up exactly this key, so renaming it would
     * stop screen tracking.
     */
    fun viewScreen(screen: ScreenName) = Event(EventType.SCREEN_VIEW, hashMapOf("screen_name" to screen.screenName))

    //Login Screen
    fun login() = Event(EventType.LOGIN, null)
    /**
     * Events built with null params print only their event name in Event.toString and reach
     * Firebase with an empty Bundle.
     */
    fun logout() = Event(EventType.LOGOUT, null)

    //Walking Screen - leader will add photos to a register
    fun addWalkPicture(params: HashMap<String, String>) = Event(EventType.ADD_WALK_PICTURE, params)

    // leader adds people to register
    fun addMemberManually(params: HashMap<String, String>) = Event(EventType.ADD_MEMBER_MANUALLY, params)
    /**
     * A scanned member is reported under the name "add_member_qr_scan", not "add_member_scanned".
     */
    fun addScannedMember(params: HashMap<String, String>) = Event(EventType.ADD_MEMBER_SCANNED, params)
    fun addGuestManually(params: HashMap<String, String>) = Event(EventType.ADD_GUEST_MANUALLY, params)
    fun deleteWalker(params: HashMap<String, String>) = Event(EventType.DELETE_WALKER, params)

    //Home Screen
    fun walkDetails(params: HashMap<String, String>) = Event(EventType.WALK_DETAILS, params)
    /**
     * These three report names beginning with "register_", although the functions are called
     * walk....
     */
    fun walkSubmitted(params: HashMap<String, String>) = Event(EventType.WALK_SUBMITTED, params)
    fun walkSubmissionFailed(params: HashMap<String, String>) = Event(EventType.WALK_SUBMISSION_FAILED, params)
    fun walkExpired(params: HashMap<String, String>) = Event(EventType.WALK_EXPIRED, params)
    fun homeWalkDetails(params: HashMap<String, String>) = Event(EventType.HOME_WALK_DETAILS, params)
    fun homeFeaturedDetails(params: HashMap<String, String>) = Event(EventType.HOME_FEATURED_DETAILS, params)

    //Membership Screen
    fun membershipUpdate(params: HashMap<String, String>) = Event(EventType.MEMBERSHIP_UPDATE, params)
    fun membershipTerms() = Event(EventType.MEMBERSHIP_TERMS, null)
    fun membershipProfile() = Event(EventType.MEMBERSHIP_PROFILE, null)

    //Messages Screen
    fun messageDetails(params: HashMap<String, String>) = Event(EventType.MESSAGE_DETAILS, params)
    /**
     * Uses the constant spelled MESSSAGE_BUTTON, whose event name is "message_link".
     */
    fun messageButton(params: HashMap<String, String>) = Event(EventType.MESSSAGE_BUTTON, params)

    //More Screen
    fun offerDetails(params: HashMap<String, String>) = Event(EventType.OFFER_DETAILS, params)
    fun offerLink(params: HashMap<String, String>) = Event(EventType.OFFER_LINK, params)
    fun moreZendesk() = Event(EventType.MORE_ZENDESK, null)
    fun moreTerms() = Event(EventType.MORE_TERMS, null)
    fun morePrivacy() = Event(EventType.MORE_PRIVACY, null)
    fun moreOnBoarding() = Event(EventType.MORE_ONBOARDING, null)

    //Walks Screen
    fun walksMap() = Event(EventType.WALKS_MAP, null)

    /**
     * Reported as "walks_filter_option" and "walks_sort_option", the word "dialog" does not appear
     * in the sent names.
     */
    fun walksFilterDialog(params: HashMap<String, String>) = Event(EventType.WALKS_FILTER_DIALOG, params)
    fun walksSortDialog(params: HashMap<String, String>) = Event(EventType.WALKS_SORT_DIALOG, params)

    // Walk Details
    fun walkDetailsDirections(params: HashMap<String, String>) = Event(EventType.WALK_DETAILS_DIRECTIONS, params)

    /**
     * Sends "walk_search_query", while walkSearchOption below sends "walking_search_query"; the
     * two differ only by that prefix.
     */
    fun walksSearch(params: HashMap<String, String>) = Event(EventType.WALKS_SEARCH, params)
    fun walkImageViewer(params: HashMap<String, String>) = Event(EventType.WALK_IMAGE_VIEWER, params)

    //Walking Screen
    fun walkingCurrentLocation(params: HashMap<String, String>) = Event(EventType.WALKING_CURRENT_LOCATION, params)
    fun walkingMyGroup(params: HashMap<String, String>) = Event(EventType.WALKING_MY_GROUP, params)
    fun walkingMyArea(params: HashMap<String, String>) = Event(EventType.WALKING_MY_AREA, params)
    fun walkSearchOption(params: HashMap<String, String>) = Event(EventType.WALK_SEARCH_OPTION, params)
    fun walkingMap() = Event(EventType.WALKING_MAP, null)
    fun walkingList() = Event(EventType.WALKING_LIST, null)
    fun walkingMapLayerChange(params: HashMap<String, String>) = Event(EventType.WALKING_MAP_LAYER_CHANGE, params)

    /**
     * Although listed under the walking screen, these report names starting "walks_filter_".
     */
    fun walkingFilterDialogDate(params: HashMap<String, String>) = Event(EventType.WALKING_FILTER_DIALOG_DATE, params)
    fun walkingFilterDialogFeatures(params: HashMap<String, String>) = Event(EventType.WALKING_FILTER_DIALOG_FEATURES, params)
    fun walkingFilterDialogLength(params: HashMap<String, String>) = Event(EventType.WALKING_FILTER_DIALOG_LENGTH, params)

    // Route Details Screen
    fun routeDetailsEvent(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_EVENT, params)
    fun routeDetailsFacility(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_FACILITY, params)
    fun routeDetailsImage(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_IMAGE, params)
    fun routeDetailsFollow(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_FOLLOW, params)
    fun routeDetailsWaypoint(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_WAYPOINT, params)
    fun routeDetailsMapLayer(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_MAP_LAYER, params)
    /**
     * This and the next three drop "_details" from the sent name, for example "route_directions"
     * and "route_downloaded".
     */
    fun routeDetailsDirections(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_DIRECTIONS, params)
    fun routeDetailsDownloaded(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_DOWNLOADED, params)
    fun routeDetailsDeleted(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_DELETED, params)
    fun routeDetailsRefreshed(params: HashMap<String, String>) = Event(EventType.ROUTE_DETAILS_REFRESHED, params)
  }
}
