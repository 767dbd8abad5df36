/*
 * Declares the view, presenter and model interfaces for following a route on a Mapbox map. The
 * view receives position changes, waypoint selection and error messages. The presenter handles map
 * and style setup, camera moves, stepping between waypoints by swipe, layer switching and drawing
 * the path and pins. The model holds waypoints and their features, the current index and
 * selection, style, map, route, path points and position. Position is the CLOSE, HALF_SCREEN and
 * FULLSCREEN enum nested in the RouteFollowModel class.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.follow

import android.content.Context
import android.content.res.Resources
import android.view.ViewGroup
import android.widget.TextView

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.ui.components.MapLayerDialog

interface RouteFollowContract {

    interface RouteFollowView {

        /**
         * The full path is needed because, inside this contract, the short name RouteFollowModel
         * resolves to the nested interface below, which has no Position.
         */
        fun updateStatus(newStatus: uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.Position)

        fun selectWayPoint(wayPointFeature: Feature?)

        fun showErrorDialog(message: String)
    }

    interface RouteFollowPresenter {

        fun getCurrentPosition(): uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.Position

        fun updateCurrentPosition(newPosition: uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.Position)

        fun setMapBoxMap(mapboxMap: MapboxMap)

        fun setMapBoxStyle(style: Style)

        fun setUpMapCamera()

        /**
         * Returns null when the point matches no waypoint feature.
         */
        fun wayPointFeatureForCoordinate(point: LatLng): Feature?

        fun updateCamera(feature: Feature)

        fun showUserLocation(context: Context, locationComponent: LocationComponent)

        fun updateCameraUserLocation(zoom: Double)

        fun swipeLeft(): Unit

        fun swipeRight(): Unit

        fun isFirstWayPoint(feature: Feature): Boolean

        fun isLastWayPoint(feature: Feature): Boolean

        fun updateSelectedLayer(feature: Feature)

        fun slideLeft(feature: Feature): Boolean

        fun populateFeaturesCollectionAndPins(context: Context, mapView: ViewGroup)

        fun getWayPointIndex(feature: Feature): String

        fun setupPath(resources: Resources)
        fun addSourcesAndLayers()
        fun deselectAllWayPoints()
        fun getMapLayerDialog(): MapLayerDialog
        fun updateMapLayer(context: Context, layerSelected: String)
        fun getMapboxStyleURL(): String
        fun isAlreadySelected(feature: Feature): Boolean
        fun getFactoryTextView(context: Context): TextView
        fun getRouteInfoId(): String
    }

    /**
     * RouteFollowModel in this package implements this interface; its style getter throws until
     * setStyle runs.
     */
    interface RouteFollowModel {

        fun getWayPoints(): ArrayList<LatLng>

        fun setWayPoints(pWayPoints: ArrayList<LatLng>)

        /**
         * Indexes the coordinate list directly, so an out-of-range index throws, unlike
         * getWayPointFeature.
         */
        fun getWayPoint(index: Int): LatLng

        fun getIndex(): Int

        fun updateIndex(newIndex: Int)

        fun getSelectedWayPoint(): Feature?

        fun updateSelectedWayPoint(feature: Feature?)

        fun getWayPointFeatures(): ArrayList<Feature>

        /**
         * In the implementation, a position at or past the list size gives null instead of
         * throwing.
         */
        fun getWayPointFeature(position: Int): Feature?

        fun getWayPointFeaturesIndexOf(featureSelected: Feature): Int

        fun getMapLayerSelected(): String

        fun setLayerSelected(layerSelected: String)

        fun getStyle(): Style

        fun setStyle(style: Style)

        fun getPosition(): uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.Position

        fun setPosition(newPosition: uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.Position)

        /**
         * Null until setRouteInfo runs.
         */
        fun getRouteInfo(): RouteInfo?

        fun setRouteInfo(pRouteInfo: RouteInfo)

        fun getPathResponse(): ArrayList<LatLng>

        fun setPathResponse(pathResponse: ArrayList<LatLng>)

        fun getMapBoxMap(): MapboxMap?

        fun setMapBoxMap(mapboxMap: MapboxMap)
    }
}
