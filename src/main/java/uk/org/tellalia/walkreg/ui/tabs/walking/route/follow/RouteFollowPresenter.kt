/*
 * Presents a route on a Mapbox map and lets the user step through its waypoints. At construction
 * it loads the path, waypoints and route info into a RouteFollowModel, which also holds the map,
 * style, waypoint features, selected waypoint, stored index, panel position and chosen layer. The
 * view must hand over the map and style first, because setupPath,
 * populateFeaturesCollectionAndPins, addSourcesAndLayers and showUserLocation all force-unwrap the
 * style. populateFeaturesCollectionAndPins must run before addSourcesAndLayers, since that reads
 * the features it builds and uses the icon images it registers. Swipes and taps resolve to a
 * waypoint feature, which is passed to view.selectWayPoint.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.follow

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression.concat
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.ui.components.MapLayerDialog
import kotlin.math.max
import kotlin.math.min

/**
 * Uses a single model created at construction, and every method reads or writes it.
 */
class RouteFollowPresenter(val view: RouteFollowContract.RouteFollowView) :
    RouteFollowContract.RouteFollowPresenter {

    companion object {
        /**
         * With SLOP, sets the tap radius in wayPointFeatureForCoordinate as max(40, 200 * (12 /
         * zoom * 0.5)). At zoom 12 it is 100, at zoom 6 it is 200 and at zoom 20 it is 60, so taps
         * are matched more loosely when zoomed out.
         */
        private const val FACTOR = 0.5
        private const val SLOP = 40.0
        /**
         * Used both as the zoom for centring a single point and as the reference zoom in the tap
         * radius.
         */
        private const val ZOOM = 12
        /**
         * Bottom padding in updateCamera, the only non-zero padding value, so the waypoint is not
         * placed at the map's exact centre.
         */
        private const val CAMERA_OFFSET = 200.0
        private const val INITIAL_POSITION_ZOOM = 9.0
        private const val MAP_BOUNDARY_PADDING = 50

        /**
         * Property keys written onto each waypoint feature. The index key is also read by both
         * symbol layers' icon expressions.
         */
        private const val DESCRIPTION_FIELD = "desc"
        private const val NAME_FIELD = "name"
        private const val INDEX_FIELD = "index"
        /**
         * Appended to every waypoint description.
         */
        private const val EXTRA_LINES = "\n\n\n\n"
        /**
         * Image name prefixes. Each is joined with a waypoint's index, so the images registered in
         * populateFeaturesCollectionAndPins must use the same prefixes as the layer expressions.
         */
        private const val WAYPOINT_MARKER = "wayPoint_"
        private const val SELECTED_WAYPOINT_MARKER = "selected_wayPoint_"
        /**
         * The selected source and layer are looked up again by these ids when selecting and
         * deselecting, so the ids must stay in step with addSourcesAndLayers.
         */
        private const val WAYPOINT_SOURCE = "wayPoint-source"
        private const val WAYPOINT_LAYER = "wayPoint-layer"
        private const val SELECTED_WAYPOINT_SOURCE = "selected-wayPoint-source"
        private const val SELECTED_WAYPOINT_LAYER = "selected-wayPoint-layer"
    }

    /**
     * Only ever assigned here. Methods mix safe calls and force unwraps on it.
     */
    private var model: RouteFollowContract.RouteFollowModel? = RouteFollowModel()

    /**
     * Nothing is loaded when there are no route path features. In that case the route info is also
     * left unset, and setUpMapCamera falls back to the user's location.
     */
    init {
        Engine.getInstance().tellaliaDataController.getRoutePathFeatures()?.let {
            // Coordinates arrive longitude first, as in GeoJSON, so index 1 becomes the latitude
            // and index 0 the longitude.
            model?.setPathResponse(ArrayList(RoutePathResponse.getPathCoordinates(it).map { coordinate ->
                coordinate.let { LatLng(coordinate[1], coordinate[0]) }
            }))
            model?.setWayPoints(
                ArrayList(RoutePathResponse.getWayPointsCoordinates(it).map { coordinate ->
                    coordinate.let { LatLng(coordinate[1], coordinate[0]) }
                }))
            Engine.getInstance().tellaliaDataController.getCurrentRoute()?.let { model?.setRouteInfo(it) }
        }
    }

    /**
     * Returns an empty string when there is no model or no route info.
     */
    override fun getRouteInfoId(): String {
        return model?.getRouteInfo()?.getRouteId() ?: ""
    }

    override fun getFactoryTextView(context: Context): TextView {
        return TextView(context).apply {
            textSize = 15f
            setTextColor(Color.BLACK)
        }
    }

    /**
     * Asks the view to select the next waypoint. The return inside let leaves the whole method, so
     * nothing is selected when the clamped index equals the stored index.
     */
    override fun swipeLeft() {
        model?.let { currentModel ->
            currentModel.getSelectedWayPoint()?.let { marker ->

                var updatedIndex = currentModel.getWayPointFeaturesIndexOf(marker) + 1
                // Clamps to the last waypoint. With 5 waypoints and index 4 selected, 4 + 1 = 5
                // becomes 4, matches the stored index, and the method returns.
                updatedIndex = min(currentModel.getWayPointFeatures().size - 1, updatedIndex)

                currentModel.let { model ->
                    if (updatedIndex == model.getIndex()) {
                        return
                    }
                }
                view.selectWayPoint(currentModel.getWayPointFeature(updatedIndex))
            }
        }
    }

    /**
     * Mirrors swipeLeft toward the previous waypoint. The index is clamped at 0, so at the first
     * waypoint it equals the stored index and nothing happens.
     */
    override fun swipeRight() {
        model?.let { currentModel ->
            currentModel.getSelectedWayPoint()?.let { marker ->
                val updatedIndex =
                    max(0, currentModel.getWayPointFeaturesIndexOf(marker) - 1)
                currentModel.let { model ->
                    if (updatedIndex == model.getIndex()) {
                        return
                    }
                }
                view.selectWayPoint(currentModel.getWayPointFeature(updatedIndex))
            }
        }
    }

    override fun getMapboxStyleURL(): String {
        return Engine.getInstance().remoteDataController.getRemoteConfigParameter("route_details_map_style_url")
    }

    /**
     * Draws the whole path as one LineString feature in its own source and line layer. Requires
     * the style to be set.
     */
    override fun setupPath(resources: Resources) {
        val list: MutableList<Feature> = ArrayList(1)

        // Convert the path coordinates into Points.
        val routeCoordinates = ArrayList<Point>(model!!.getPathResponse().size);
        // Converting LatLng back to Point restores longitude-first order.
        for (latLng: LatLng in model!!.getPathResponse()) {
            routeCoordinates.add(Point.fromLngLat(latLng.longitude, latLng.latitude))
        }

        // Create a LineString feature from the path points
        list.add(Feature.fromGeometry(LineString.fromLngLats(routeCoordinates)))

        // The layer below refers to this source by the same id string.
        val source =
            GeoJsonSource("path-source", FeatureCollection.fromFeatures(list))
        model!!.let { model ->
            model.getStyle()!!.addSource(source)
            model.getStyle()!!.addLayer(
                LineLayer("path-layer", "path-source").withProperties(
                    lineCap(Property.LINE_CAP_SQUARE),
                    lineJoin(Property.LINE_JOIN_BEVEL),
                    lineOpacity(1.0f),
                    lineWidth(4f),
                    lineColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.violetBlue,
                            null
                        )
                    )
                )
            )
        }
    }

    /**
     * Builds one point feature per waypoint and registers two icon images for each: a normal one
     * and a selected one, both labelled with index + 1. Features are appended to the model's list,
     * so every call adds another full set.
     */
    override fun populateFeaturesCollectionAndPins(
        context: Context,
        mapView: ViewGroup
    ) {
        model!!.let { model ->
            val wayPoints = model.getWayPoints()
            val wayPointList: MutableList<Feature> = model.getWayPointFeatures()
            val style = model.getStyle()!!

            wayPoints.let { list ->
                for (index in list.indices) {
                    val featureMarker: Feature
                    // Create the marker
                    val position = wayPoints[index]
                    featureMarker = Feature.fromGeometry(
                        Point.fromLngLat(position.longitude, position.latitude)
                    )

                    // Create feature
                    featureMarker.let { marker ->
                        Engine.getInstance().tellaliaDataController.getRoutePathFeatures()?.let { feature ->
                            marker.addStringProperty(
                                DESCRIPTION_FIELD,
                                feature[index + 1].description + EXTRA_LINES
                            )

                            // A missing name is stored as an empty string.
                            val name = feature[index + 1].name ?: ""

                            marker.addStringProperty(NAME_FIELD, name)
                            // This index is what the layer expressions join with the image
                            // prefixes.
                            marker.addNumberProperty(INDEX_FIELD, index)
                        }

                        wayPointList.add(marker)
                    }

                    // Configure pins, one normal and one selected for each wayPoint
                    val mapPin = LayoutInflater.from(context)
                        .inflate(
                            R.layout.map_pin,
                            mapView, false
                        )
                    val selectedMapPin = LayoutInflater.from(context)
                        .inflate(
                            R.layout.map_pin,
                            mapView, false
                        )
                    // For index 0 this registers "wayPoint_0" and "selected_wayPoint_0", and both
                    // show the number 1.
                    style.addImage(
                        WAYPOINT_MARKER + index,
                        MapViewHelper.wayPointForCount(
                            context,
                            true,
                            mapPin,
                            (index + 1)
                        )
                    )
                    style.addImage(
                        SELECTED_WAYPOINT_MARKER + index,
                        MapViewHelper.wayPointSelectedIcon(
                            context,
                            selectedMapPin,
                            (index + 1)
                        )
                    )
                }
            }
        }
    }

    /**
     * Adds a symbol layer for all waypoints and a second one for the selected waypoint. Requires
     * the style and the waypoint features built by populateFeaturesCollectionAndPins.
     */
    override fun addSourcesAndLayers() {
        model!!.let { model ->
            val style = model.getStyle()

            val wayPointList: MutableList<Feature> = model.getWayPointFeatures()

            val wayPointCollection = FeatureCollection.fromFeatures(wayPointList)
            val wayPointSource =
                GeoJsonSource(WAYPOINT_SOURCE, wayPointCollection)
            style!!.addSource((wayPointSource)!!)

            // A feature whose index property is 2 is drawn with the image "wayPoint_2".
            style.addLayer(
                SymbolLayer(WAYPOINT_LAYER, WAYPOINT_SOURCE).withProperties(
                    iconImage(
                        concat(literal(WAYPOINT_MARKER), get(INDEX_FIELD))
                    ),
                    iconAllowOverlap(true)
                )
            )

            // Initially empty source for the selected marker
            style.addSource((GeoJsonSource(SELECTED_WAYPOINT_SOURCE)))
            // Added after the normal layer, so the selected pin is drawn above it. It shows only
            // what updateSelectedLayer puts into its source.
            style.addLayer(
                SymbolLayer(
                    SELECTED_WAYPOINT_LAYER,
                    SELECTED_WAYPOINT_SOURCE
                ).withProperties(
                    iconImage(
                        concat(literal(SELECTED_WAYPOINT_MARKER), get(INDEX_FIELD))
                    ),
                    iconAllowOverlap(true)
                )
            )
        }
    }

    /**
     * Requires the style to be set.
     */
    override fun showUserLocation(context: Context, locationComponent: LocationComponent) {
        model!!.let { model ->
            MapViewHelper.enableLocationComponent(
                context,
                model.getStyle()!!,
                locationComponent
            )
        }
    }

    /**
     * Does nothing until a map has been set.
     */
    override fun setUpMapCamera() {
        getMapBoxMap()?.let { mapboxMap ->
            model.let { model ->
                if (model != null && model.getRouteInfo() != null) {
                    // The bounds cover every waypoint with 50 padding. The Mapbox builder throws
                    // on build() when given fewer than two points, so a single waypoint, or else
                    // the route's location, is centred at zoom 12 instead.
                    if (model.getWayPoints().size > 1) {
                        val latLngBoundsBuilder = LatLngBounds.Builder()
                        mapboxMap.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                latLngBoundsBuilder.includes(model.getWayPoints())
                                    .build(), MAP_BOUNDARY_PADDING
                            )
                        )
                    } else {
                        // With no waypoints at all, the route's own location is centred instead.
                        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            model.getWayPoints().firstOrNull() ?: model.getRouteInfo()!!.getLatLngLocation(), ZOOM.toDouble()))
                    }

                    val list: MutableList<Feature> = model.getWayPointFeatures()
                    // Selects the first waypoint, or passes null when there are no features.
                    view.selectWayPoint(list.firstOrNull())
                } else {
                    // With no route info, only the user's location is shown, at zoom 9.
                    updateCameraUserLocation(INITIAL_POSITION_ZOOM)
                }
            }
        }
    }

    /**
     * Targets the waypoint at the stored index, not the feature argument, so the index must
     * already be updated, as slideLeft does.
     */
    override fun updateCamera(feature: Feature) {
        var position: LatLng? = null

        model?.let { model ->
            val index = model.getIndex()
            position = model.getWayPoint(index)
        }
        // Throws when there is no model or no waypoint at the stored index.
        val target = position!!

        getMapBoxMap()?.let { mapBoxMap ->
            mapBoxMap.animateCamera(
                CameraUpdateFactory.newLatLngPadding(
                    target,
                    0.0,
                    0.0,
                    0.0,
                    CAMERA_OFFSET
                )
            )
        }
    }

    override fun updateCameraUserLocation(zoom: Double) {
        getMapBoxMap()?.let { mapBoxMap ->
            mapBoxMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    MapViewHelper.getUserLatLngLocation(),
                    zoom
                )
            )
        }
    }

    /**
     * Compares with Feature equality. Returns false when there is no model or no selection.
     */
    override fun isAlreadySelected(feature: Feature): Boolean {
        model?.let {
            if (model!!.getSelectedWayPoint() != null) {
                return model!!.getSelectedWayPoint() == feature
            }
        }
        return false
    }

    /**
     * Returns true when the feature lies before the stored index. The comparison must use the old
     * index, so it runs before updateIndex. With index 3 stored and the feature at 1, the result
     * is true and 1 is then stored. A feature not in the list yields -1.
     */
    override fun slideLeft(feature: Feature): Boolean {
        model!!.let { model ->
            val index = model.getWayPointFeatures().indexOf(feature)
            val previousSelected = index < model.getIndex()
            model.updateSelectedWayPoint(feature)
            model.updateIndex(index)
            return previousSelected
        }
    }

    /**
     * Gives the 1-based label shown on the pin, or "0" for a feature not in the list.
     */
    override fun getWayPointIndex(feature: Feature): String {
        model!!.let { model ->
            return (model.getWayPointFeatures().indexOf(feature) + 1).toString()
        }
    }

    override fun isFirstWayPoint(feature: Feature): Boolean {
        model!!.let { model ->
            return model.getWayPointFeatures().indexOf(feature) == 0
        }
    }

    /**
     * indexOf finds the first match. With an empty list both sides are -1, so any feature counts
     * as last.
     */
    override fun isLastWayPoint(feature: Feature): Boolean {
        model!!.let { model ->
            return model.getWayPointFeatures().indexOf(feature) == model.getWayPointFeatures().size - 1
        }
    }


    /**
     * Replaces the selected source's contents with just this feature and makes its layer visible.
     * The layer's expression then picks the "selected_wayPoint_" image for that feature's index.
     * If the source or layer is missing, nothing happens.
     */
    override fun updateSelectedLayer(feature: Feature) {
        model!!.let { model ->
            val source =
                model.getStyle()!!.getSourceAs<GeoJsonSource>(SELECTED_WAYPOINT_SOURCE)
            source?.setGeoJson(FeatureCollection.fromFeature(feature))

            val layer =
                model.getStyle()!!.getLayerAs<SymbolLayer>(SELECTED_WAYPOINT_LAYER)
            layer?.setProperties(visibility(Property.VISIBLE))
        }
    }

    /**
     * Clears the selection and hides the selected layer, but leaves the last feature in its
     * source. Then tells the view to move to CLOSE.
     */
    override fun deselectAllWayPoints() {
        model?.updateSelectedWayPoint(null)

        model!!.let { model ->
            val selectedMarkerLayer =
                model.getStyle()!!.getLayerAs<SymbolLayer>(SELECTED_WAYPOINT_LAYER)
            selectedMarkerLayer?.setProperties(visibility(Property.NONE))
        }

        view.updateStatus(RouteFollowModel.Position.CLOSE)
    }

    /**
     * Returns the first waypoint, in list order, within the zoom-based radius of the point. When
     * pins overlap, the lower index wins. Returns null when there is no map or camera position.
     */
    override fun wayPointFeatureForCoordinate(point: LatLng): Feature? {
        getMapBoxMap()?.let { mapboxMap ->
            val cameraPosition = mapboxMap.cameraPosition

            if (cameraPosition != null) {
                val slop = max(SLOP, 200 * (ZOOM / cameraPosition.zoom * FACTOR))
                model!!.let { model ->
                    val wayPoints = model.getWayPointFeatures()

                    for (i in wayPoints.indices) {
                        val feature = wayPoints[i]
                        // Every waypoint feature is built from a Point in
                        // populateFeaturesCollectionAndPins.
                        val featurePoint = feature.geometry() as Point

                        val latLng = LatLng(featurePoint.latitude(), featurePoint.longitude())
                        if (point.distanceTo(latLng) < slop) {
                            return feature
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Throws when there is no model or no stored layer choice.
     */
    override fun getMapLayerDialog(): MapLayerDialog {
        val layerSelected: String = model?.getMapLayerSelected()!!
        return MapLayerDialog.newInstance(layerSelected)
    }

    /**
     * Maps the chosen layer name to a Mapbox layer id and shows only that layer among the
     * configured keys. Style layers whose ids are not in the keys are left untouched.
     */
    override fun updateMapLayer(context: Context, layerSelected: String) {

        val mapboxLayerName =
            Engine.getInstance().remoteDataController.getMapboxFollowLayerName(
                layerSelected
            )

        val mapboxLayersKeys = Engine.getInstance().remoteDataController.getMapboxFollowLayerKeys()

        // Set the style layers visibility
        val style: Style? = model!!.getStyle()
        val allLayers = style!!.layers

        for (eachLayer in allLayers) {
            // Only fiddle with defined layers
            if (mapboxLayersKeys.contains(eachLayer.id)) {
                if (eachLayer.id == mapboxLayerName) {
                    eachLayer.setProperties(visibility(Property.VISIBLE))
                    // The OS maps session is logged only when the device is online and the chosen
                    // layer's id is "os-maps".
                    if (WalkLeadersApplication.isOnline(context) && eachLayer.id == "os-maps") {
                        MapViewHelper.logOnlineOSMapsSession()
                    }
                } else {
                    eachLayer.setProperties(visibility(Property.NONE))
                }
                // Sent inside the loop, once for each configured layer found in the style. With
                // three such layers, three identical events are tracked.
                val eventLog = EventFactory.routeDetailsMapLayer(
                    hashMapOf(
                        "routeId" to getRouteInfoId(),
                        "layer" to mapboxLayerName
                    )
                )
                Engine.getInstance().analyticsController.trackEvent(eventLog)
            }
        }
        // Stores the name as passed in, not the mapped id, because getMapLayerDialog hands it back
        // to the dialog.
        model!!.setLayerSelected(layerSelected)
    }

    /**
     * Must be called before any camera or tap method, which all do nothing without a map.
     */
    override fun setMapBoxMap(mapboxMap: MapboxMap) {
        model?.let { model ->
            model.setMapBoxMap(mapboxMap)
        }
    }

    private fun getMapBoxMap(): MapboxMap? {
        return model?.getMapBoxMap()
    }

    /**
     * Must be called before any method that adds sources, layers, images or the location
     * component.
     */
    override fun setMapBoxStyle(style: Style) {
        model?.let { model ->
            model.setStyle(style)
        }
    }


    /**
     * Throws when there is no model or no position set.
     */
    override fun getCurrentPosition(): RouteFollowModel.Position {
        return model?.getPosition()!!
    }

    override fun updateCurrentPosition(newPosition: RouteFollowModel.Position) {
        model?.let { model ->
            model.setPosition(newPosition)
        }
    }
}
