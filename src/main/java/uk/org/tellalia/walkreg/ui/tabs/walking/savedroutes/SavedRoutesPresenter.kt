/*
 * Drives the saved-routes screen by sorting the model's routes with the option stored under
 * "option_selected", writing the sorted array back and handing it to the view's adapter. Deleting
 * or refreshing a route first changes stored data through the engine's data controller and then
 * rebuilds the list. Opening a route fetches its path online, stores the waypoints and moves to
 * the details screen, or falls back to the offline path. User actions also send analytics events
 * carrying the route id or the sort choice.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes

import android.util.Log
import android.view.View
import rx.Observer
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.utils.Prefs

class SavedRoutesPresenter(val view: SavedRoutesContract.SavedRoutesView) : SavedRoutesContract.SavedRoutesPresenter {

    /**
     * This is declared before the init block so the model already exists when init sorts its list,
     * because property initializers and init blocks run in source order.
     */
    private var model: SavedRoutesContract.SavedRoutesModel? = SavedRoutesModel()

    val TAG = SavedRoutesPresenter::class.java.canonicalName

    init {
        val sorting = Prefs.getString("option_selected", "Nearest to Me")
        setRoutes(sortList(sorting))
    }

    override fun saveRoute(route: RouteInfo) {
        Engine.getInstance().tellaliaDataController.saveCurrentRoute(route)
    }

    override fun requestPath(routeId: String, isOnline: Boolean) {

        if (isOnline) {
            Engine.getInstance().tellaliaDataController.requestRoutePath(routeId).subscribe(object : Observer<RoutePathResponse> {

                override fun onCompleted() {
                    Log.d(TAG, "requestRoutePath: It was successful")
                }

                override fun onError(e: Throwable?) {
                    Log.d(TAG, "requestRoutePath: something went wrong = " + e?.message)
                    val routes = Engine.getInstance().tellaliaDataController.getAllRoutes()
                    // The offline path is looked up only when the engine holds no routes at all;
                    // otherwise the error just ends the spinner.
                    if (routes == null || routes.isEmpty()) {
                        Log.d(TAG, "requestRoutePath: Getting the route path off line(if it exists)")
                        Engine.getInstance().tellaliaDataController.getOfflineRoutePath(routeId)
                    }
                    view.hideProgressBar()
                }

                override fun onNext(retrofitResponse: RoutePathResponse?) {
                    if (retrofitResponse != null) {
                        // Non-line features are ordered by their name read as an integer, and line
                        // features get key 0. For example, points named "3" and "1" plus one
                        // LineString come out as the line, then "1", then "3". A null geometry or
                        // name, or a name that is not a number, throws here.
                        var sortedWP = retrofitResponse.features.sortedBy { if(it.geometry!!.type != "LineString") it.name!!.toInt() else 0 }
                        Engine.getInstance().tellaliaDataController.setRoutePath(sortedWP.toTypedArray())
                        view.hideProgressBar()
                        view.goToRouteDetails()
                        val args = HashMap<String, String>()
                        args["routeId"] = routeId
                        Engine.getInstance().analyticsController.trackEvent(EventFactory.routeDetailsEvent(args))
                    } else {
                        Log.d(TAG, "requestRoutePath: The call didn't return any result")
                        view.hideProgressBar()
                    }
                }
            })
        } else {
            Engine.getInstance().tellaliaDataController.getOfflineRoutePath(routeId)
        }
    }

    override fun updateRoutesList() {
        // Falls back to an empty sort key when no option has been stored.
        val searchOption = Prefs.getString("option_selected", "")
        val args = HashMap<String, String>()
        args["type"] = "routes"
        args["sort"] = searchOption
        Engine.getInstance().analyticsController.trackEvent(EventFactory.walksSortDialog(args))
        setRoutes(sortList(searchOption))
        view.setAdapter(getRoutes())
    }

    override fun removeRoute(routeId: String) {
        Engine.getInstance().tellaliaDataController.deleteRoute(routeId)
        // The reload must happen before sorting, or the deleted route would still appear in the
        // re-sorted list.
        model?.refreshModel()
        setRoutes(sortList(Prefs.getString("option_selected", "Nearest to Me")))
        view.setAdapter(getRoutes())

        val args = HashMap<String, String>()
        args["routeId"] = routeId
        Engine.getInstance().analyticsController.trackEvent(EventFactory.routeDetailsDeleted(args))
    }

    override fun refreshRoute(routeId: String) {
        val route = Engine.getInstance().tellaliaDataController.getRoute(routeId)
        if (route != null) {
            // Re-saves the route by id; the list is reloaded and the event sent only when this
            // reports success.
            val isSaved = Engine.getInstance().tellaliaDataController.saveRoute(routeId, true, null)
            if (isSaved) {
                // Replaces the list with the saved routes in the order the data controller returns
                // them, without applying the stored sort option again.
                setRoutes(Engine.getInstance().tellaliaDataController.getSavedRoutes())
                view.setAdapter(getRoutes())

                val args = HashMap<String, String>()
                args["routeId"] = routeId
                Engine.getInstance().analyticsController.trackEvent(EventFactory.routeDetailsRefreshed(args))
            }
        } else {
            view.showErrorMessage("Sorry that route is no longer available")
        }
    }

    /**
     * Gives the visibility for the empty-list placeholder: VISIBLE when the model holds no routes,
     * GONE otherwise.
     */
    override fun areThereRoutes(): Int {
        val noRoutesVisibility: Int
        if (getRoutes().isEmpty()) {
            noRoutesVisibility = View.VISIBLE
        } else {
            noRoutesVisibility = View.GONE
        }

        return noRoutesVisibility
    }

    private fun sortList(searchQuery: String): Array<RouteInfo> {

        var routesList: MutableList<RouteInfo> = ArrayList<RouteInfo>()

        // Sorts a fresh ArrayList copy of the current routes. Each result is cast back to
        // RouteInfo, which throws ClassCastException if sortWalks yields anything else.
        for(route in Engine.getInstance().tellaliaDataController.sortWalks(ArrayList(getRoutes().toList()), searchQuery)) {
            routesList.add(route as RouteInfo)
        }

        return routesList.toTypedArray()

    }

    override fun getRoutes(): Array<RouteInfo> {
        return model!!.getRoutesList()
    }

    private fun setRoutes(routes: Array<RouteInfo>) {
        model?.setRoutesList(routes)
    }
}
