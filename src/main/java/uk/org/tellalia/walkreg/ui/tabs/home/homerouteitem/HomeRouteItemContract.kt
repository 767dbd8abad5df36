/*
 * Declares what a home-list route item offers: the presenter exposes a RouteInfo's fields to the
 * view, and the model holds that RouteInfo.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homerouteitem

import com.google.android.gms.maps.model.LatLng
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo

interface HomeRouteItemContract {

    interface HomeItemView

    interface HomeItemPresenter{
        fun getWalkId(): String
        fun getFormattedDistance(): String
        fun containsImages(): Boolean
        fun getImageUrl(): String
        fun getFormattedSubtitle(): String
        fun getLocation(): LatLng
        /**
         * Loads the route into the model, which the other getters then read.
         */
        fun setWalk()
        fun getFormattedDuration(): String
        fun getWalkTitle(): String
        fun getWalkObject(): RouteInfo
        fun routeCircular(): Boolean
    }

    interface HomeItemModel{
        var walkObject: RouteInfo
    }
}
