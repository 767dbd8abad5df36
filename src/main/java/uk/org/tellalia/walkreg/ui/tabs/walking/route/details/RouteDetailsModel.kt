/*
 * Keeps the route and its path features for the details screen in two nullable fields that stay
 * null until their setters run.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.details

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse

class RouteDetailsModel : RouteDetailsContract.RouteDetailsModel {


    private var route: RouteInfo? = null

    private var routePath: Array<RoutePathResponse.FeatureResponse>? = null

    override fun setRouteInfo(pRouteInfo: RouteInfo) {
        route = pRouteInfo
    }

    /**
     * Throws NullPointerException if setRouteInfo has not run, so the route must be set before any
     * read.
     */
    override fun getRouteInfo(): RouteInfo {
        return route!!
    }

    override fun setRoutePath(pRoutePath: Array<RoutePathResponse.FeatureResponse>) {
        routePath = pRoutePath
    }

    override fun getRoutePath(): Array<RoutePathResponse.FeatureResponse>? {
        return routePath
    }

}
