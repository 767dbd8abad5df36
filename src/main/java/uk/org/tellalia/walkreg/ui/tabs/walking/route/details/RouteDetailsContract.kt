/*
 * Groups three interfaces for the route details screen. The view offers navigation and hiding the
 * download layout. The presenter serves the route and its location, and sets up the map, profile
 * chart, facility views and download timer from views the caller passes in. The model holds the
 * route and its path features.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.details

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.FragmentActivity

import com.github.mikephil.charting.charts.LineChart
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse

interface RouteDetailsContract {

    interface RouteDetailsView {

        fun goBack()
        fun goToFullScreenMap()
        fun hideDownloadLayout()
    }

    interface RouteDetailsPresenter {

        fun getRoute(): RouteInfo

        fun getRouteId(): String

        fun getRouteLatLngLocation(): LatLng

        fun setMapBox(activity: FragmentActivity, mapboxMap: MapboxMap, mapView: MapView)

        fun setProfileChart(profileChart: LineChart)

        fun setUpFacilityTimer(activity: FragmentActivity, facilityView: View, routeDetailsTopContent: RelativeLayout, routeDetailsFacilitiesContainer: LinearLayout)

        fun setDownloadTimer()

        fun stopDownloadTimer()
    }

    /**
     * The route getter is non-null but the path getter is nullable, so callers can tell when no
     * path has been set yet.
     */
    interface RouteDetailsModel {

        fun getRouteInfo(): RouteInfo

        fun setRouteInfo(pRouteInfo: RouteInfo)

        fun getRoutePath(): Array<RoutePathResponse.FeatureResponse>?

        fun setRoutePath(pRoutePath: Array<RoutePathResponse.FeatureResponse>)
    }
}
