/*
 * Stores route-follow state for the presenter: waypoint coordinates and their map features, the
 * current index and selected feature, the map, the route, the path points, the chosen map layer
 * and the screen position. setWayPoints replaces the feature list with a new empty one. Callers
 * then fill it through the mutable list that getWayPointFeatures returns. The layer starts from
 * remote config when the model is built.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.follow

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo

/**
 * Keeps route-follow state. The lists stay empty while there is no route path, and the lateinit
 * style throws if read before its setter runs.
 */
class RouteFollowModel : RouteFollowContract.RouteFollowModel {

    /**
     * Screen states passed to the view through updateStatus; the model starts at CLOSE.
     */
    enum class Position {
        CLOSE,
        HALF_SCREEN,
        FULLSCREEN
    }

    enum class SwipeDirection {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NONE
    }

    private var mWayPointFeatures: ArrayList<Feature> = ArrayList()
    /**
     * updateIndex stores any value unchecked, so keeping it within the waypoint range is up to the
     * caller.
     */
    private var currentIndex: Int = 0
    private var selectedWaypoint: Feature? = null
    private var mWayPoints: ArrayList<LatLng> = ArrayList()
    private lateinit var mStyle: Style
    private var mMapboxMap: MapboxMap? = null
    private var mRouteInfo: RouteInfo? = null
    private var mPathResponse: ArrayList<LatLng> = ArrayList()
    /**
     * Second entry of the comma-separated "map_layer_names" config, e.g. "a,b" gives "b". Fewer
     * than two entries makes construction throw.
     */
    private var mapLayerSelected = Engine.getInstance().remoteDataController.getRemoteConfigParameter("map_layer_names").split(",")[1]

    private var currentPosition = Position.CLOSE

    override fun setPathResponse(pathResponse: ArrayList<LatLng>) {
        mPathResponse = pathResponse
    }

    override fun getPathResponse(): ArrayList<LatLng> {
        return mPathResponse
    }

    override fun getWayPoints(): ArrayList<LatLng> {
        return mWayPoints
    }

    override fun setWayPoints(pWayPoints: ArrayList<LatLng>) {
        mWayPoints = pWayPoints
        // The size only sets capacity, e.g. five waypoints give an empty list with room for five,
        // so old features are dropped.
        mWayPointFeatures = ArrayList(pWayPoints.size)
    }

    override fun getWayPoint(index: Int): LatLng {
        return mWayPoints[index]
    }

    override fun setRouteInfo(pRouteInfo: RouteInfo) {
        mRouteInfo = pRouteInfo
    }

    override fun getRouteInfo(): RouteInfo? {
        return mRouteInfo
    }

    override fun setMapBoxMap(mapboxMap: MapboxMap) {
        mMapboxMap = mapboxMap
    }

    override fun getMapBoxMap(): MapboxMap? {
        return mMapboxMap
    }

    override fun setStyle(style: Style) {
        mStyle = style
    }

    override fun getStyle(): Style {
        return mStyle
    }

    override fun setPosition(newPosition: Position) {
        currentPosition = newPosition
    }

    override fun getPosition(): Position {
        return currentPosition
    }

    override fun getIndex(): Int {
        return currentIndex
    }

    override fun updateIndex(newIndex: Int) {
        currentIndex = newIndex
    }

    override fun getSelectedWayPoint(): Feature? {
        return selectedWaypoint
    }

    override fun updateSelectedWayPoint(feature: Feature?) {
        selectedWaypoint = feature
    }

    override fun getWayPointFeatures(): ArrayList<Feature> {
        return mWayPointFeatures
    }

    override fun getWayPointFeature(position: Int): Feature? {
        // With three features, position 3 gives null, but a negative position still throws.
        return if (mWayPointFeatures.size <= position) null else mWayPointFeatures[position]
    }

    override fun getWayPointFeaturesIndexOf(featureSelected: Feature): Int {
        // Returns 0, not -1, for an empty list. Callers cannot tell that case from a match at the
        // first feature.
        return if (mWayPointFeatures.size == 0) 0 else mWayPointFeatures.indexOf(featureSelected)
    }

    override fun getMapLayerSelected(): String {
        return mapLayerSelected
    }

    override fun setLayerSelected(layerSelected: String) {
        mapLayerSelected = layerSelected
    }

}
