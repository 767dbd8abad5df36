/*
 * Declares the view, presenter and model roles of the saved-routes screen. The fragment implements
 * the view and calls the presenter, and the presenter is expected to drive the view back through
 * these methods.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo

interface SavedRoutesContract {

    interface SavedRoutesView {
        fun hideProgressBar()
        fun setAdapter(routes: Array<RouteInfo>)
        fun goBack()
        fun goToRouteDetails()
        fun showErrorMessage(message: String)
    }

    interface SavedRoutesPresenter {
        fun saveRoute(route: RouteInfo);
        fun requestPath(routeId: String, isOnline: Boolean)
        fun updateRoutesList()
        fun getRoutes(): Array<RouteInfo>
        /**
         * The fragment assigns this Int directly to a view's visibility, so it must return an
         * Android View visibility constant.
         */
        fun areThereRoutes(): Int
        fun removeRoute(routeId: String)
        fun refreshRoute(routeId: String)
    }

    interface SavedRoutesModel {
        fun refreshModel();
        fun setRoutesList(routes: Array<RouteInfo>);
        fun getRoutesList(): Array<RouteInfo>;
    }
}
