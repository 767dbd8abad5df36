/*
 * Holds the list of saved routes for the screen: it is loaded from the engine's data controller on
 * creation, replaced by setRoutesList, and reloaded by refreshModel.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo

class SavedRoutesModel : SavedRoutesContract.SavedRoutesModel{

    // This list is used to show the existing Saved Routes
    private var mRoutesList: Array<RouteInfo> = Engine.getInstance().tellaliaDataController.getSavedRoutes()

    override fun setRoutesList(routes: Array<RouteInfo>) {
       mRoutesList = routes
    }

    override fun getRoutesList(): Array<RouteInfo> {
        return mRoutesList
    }

    override fun refreshModel() {
        mRoutesList = Engine.getInstance().tellaliaDataController.getSavedRoutes()
    }
}
