/*
 * Holds the single route a home list item shows, set after construction.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homerouteitem

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo

class HomeRouteItemModel : HomeRouteItemContract.HomeItemModel {

    override lateinit var walkObject: RouteInfo

}
