/*
 * Gson model that unwraps the array of RouteInfo summaries from the response's nested objects.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName

/**
 * Matches JSON shaped as {"Tellalia": {"Route_Summary": [...]}}.
 */
class RoutesResponse(@SerializedName("Tellalia") val tellalia: RoutesList) {

    inner class RoutesList(@SerializedName("Route_Summary") val routesList: Array<RouteInfo>)
}
