/*
 * Shows routes, led walks or events on a Mapbox map. It reads the list type and query from the
 * fragment's arguments, fetches matching items from the engine's data controller, turns them into
 * point features tagged with a walkId, and records their bounds for the camera. The style is built
 * in steps on the Style held by the model, so setMapBoxStyle must run before addPebbles,
 * setupPebblesClustering and setSelectedLayout, which each read it with !!. Taps go through
 * onMapClicked, which either zooms into a cluster or fills the selected-marker source and asks the
 * fragment for a callout; deselectPin undoes that. The list, bounds, style, map, layout manager
 * and chosen base layer all live in the model.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class MapFragmentPresenter(private val view: MapFragment, val arguments: Bundle?) : MapFragmentContract.MapFragmentPresenter {

    /**
     * Created here and never set to null in this class, so the ?. calls always reach the model;
     * the !! calls still throw if the model returns null for the list, type or style.
     */
    private var model: MapFragmentContract.MapFragmentModel? = MapFragmentModel()

    init {
        // Bundle.getInt returns 0 when "dataType" is absent, so a missing argument gives type 0,
        // which the title and pins treat as routes; a null Bundle passes null for both values.
        model?.setBundle(arguments?.getString("walkType"), arguments?.getInt("dataType"))
        Engine.getInstance().tellaliaDataController.removeWalk()
    }


    override fun getToolbarTitle(): String {
        // Type 1 gives led walks, type 2 gives events, and any other type gives routes; the query
        // "User Location" is shown as "Near Me", so type 2 with that query yields "Events: Near
        // Me".
        return when (model?.getType()) {
            1 -> "Led Walks: " + if (model?.getQuery() == "User Location") "Near Me" else model?.getQuery()
            2 -> "Events: " + if (model?.getQuery() == "User Location") "Near Me" else model?.getQuery()
            else -> "Routes: " + if (model?.getQuery() == "User Location") "Near Me" else model?.getQuery()
        }
    }

    /**
     * Each call replaces the model's list with fresh filtered results, so the camera and list
     * methods then see this new list; with no results the previous bounds are left in the model
     * untouched.
     */
    override fun getFeatureCollection(): FeatureCollection {
        model?.setList(
                Engine.getInstance().tellaliaDataController.getFilteredResults(model?.getType()!!, model?.getQuery()!!).toTypedArray())

        val bounds = LatLngBounds.Builder()
        val features = ArrayList<Feature>()

        if (model?.getList()!!.isNotEmpty()) {
            for (item in model?.getList()!!) {
                //If the item is a route info then it should use that, otherwise it is a walk info
                val pointLocation = if (item is RouteInfo) {
                    item.getLatLngLocation()
                } else(item as WalkInfo).location
                bounds.include(pointLocation)
                // The property holds the route id for routes and the walk id for walks, and
                // onMapClicked reads it back under the same "walkId" key.
                val feature: Feature? =
                        Feature.fromGeometry(Point.fromLngLat(pointLocation.longitude, pointLocation.latitude))
                if (feature != null) {
                    feature.addStringProperty("walkId", if (item is RouteInfo) item.getRouteId() else (item as WalkInfo).getWalkId())
                    features.add(feature)
                }

                // With a single item the same point is included a second time, so the builder has
                // two entries and the bounds shrink to that one point.
                if (model?.getList()!!.size == 1) {
                    bounds.include(pointLocation)
                }
            }

            model?.setMapBounds(bounds.build())
        }
        return FeatureCollection.fromFeatures(features)
    }

    override fun getCameraPosition(): MapFragmentModel.CAMERA_POSITION {
        // Zero or several items use the bounds; one item with no location falls back to the user's
        // position, otherwise the camera goes to that item.
        return if (model?.getList()!!.size != 1) {
            MapFragmentModel.CAMERA_POSITION.BOUNDS
        } else {
            if (getLocationListItem(0) == null) {
                MapFragmentModel.CAMERA_POSITION.USER_LOCATION
            } else {
                MapFragmentModel.CAMERA_POSITION.SOLE_ITEM
            }
        }
    }

    override fun areThereItems(): Boolean {
        return model?.getList() != null && !model?.getList()!!.isEmpty()
    }

    override fun getLocationListItem(position: Int): LatLng? {
        var point: LatLng? = null
        // If the item is a WalkInfo with a location, that location wins. An item with no location
        // gives null.
        val routeItem: RouteInfo? = model?.getList()!![position] as? RouteInfo
        if (routeItem?.getLatLngLocation() != null) {
            point = routeItem.getLatLngLocation()
        }
        val walkItem: WalkInfo? = model?.getList()!![position] as? WalkInfo
        if (walkItem?.location != null) {
            point = walkItem.location
        }
        return point
    }

    /**
     * Pre-renders the images that the cluster and pin layers name, reusing one inflated pin view
     * for every count. It needs the style already stored, and it must run before those layers
     * draw.
     */
    override fun addPebbles(layoutInflater: LayoutInflater) {
        val style = model?.getMapBoxStyle()!!
        val type = model?.getType()!!

        val pin: View = layoutInflater.inflate(R.layout.map_pin, null)

        // The names match the expression in addClusteredLayers, e.g. a cluster of 25 points asks
        // for "clustered_25"; selected images are made only for counts 2 to 20.
        for (i in 2..300) {
            style.addImage(
                "clustered_$i", MapViewHelper.pebbleForCount(
                    view.context!!, type, pin, i,
                    selected = false
                )
            )
        }

        for (i in 2..20) {
            style.addImage(
                "selected_$i", MapViewHelper.pebbleForCount(
                    view.context!!, type, pin, i,
                    selected = true
                )
            )
        }

        // Routes, walks and events register their own drawables under the shared pin names; a type
        // outside 0 to 2 registers no single-pin image.
        when (type) {
            0 -> {
                style.addImage(
                    MapViewHelper.PIN_NAME, ResourcesCompat.getDrawable(
                        view.context!!.resources,
                        R.drawable.map_pin_routes, null
                    )!!
                )
                style.addImage(
                    MapViewHelper.SELECTED_PIN_NAME, ResourcesCompat.getDrawable(
                        view.context!!.resources,
                        R.drawable.map_pin_routes_selected, null
                    )!!
                )
            }
            1 -> {
                style.addImage(
                    MapViewHelper.PIN_NAME, ResourcesCompat.getDrawable(
                        view.context!!.resources,
                        R.drawable.map_pin_walks, null
                    )!!
                )
                style.addImage(
                    MapViewHelper.SELECTED_PIN_NAME, ResourcesCompat.getDrawable(
                        view.context!!.resources,
                        R.drawable.map_pin_walks_selected, null
                    )!!
                )
            }
            2 -> {
                style.addImage(
                    MapViewHelper.PIN_NAME, ResourcesCompat.getDrawable(
                        view.context!!.resources,
                        R.drawable.map_pin_events, null
                    )!!
                )
                style.addImage(
                    MapViewHelper.SELECTED_PIN_NAME, ResourcesCompat.getDrawable(
                        view.context!!.resources,
                        R.drawable.map_pin_events_selected, null
                    )!!
                )

            }
        }

        model?.setMapBoxStyle(style)
    }

    /**
     * The source starts empty and clusters points within a 30-pixel radius up to zoom 14; beyond
     * that, points are drawn singly.
     */
    override fun setupPebblesClustering() {
        val style = model?.getMapBoxStyle()!!

        style.addSource(
            GeoJsonSource(
                MapViewHelper.SOURCE_NAME,
                FeatureCollection.fromFeatures(ArrayList()),
                GeoJsonOptions()
                    .withCluster(true)
                    .withClusterMaxZoom(14)
                    .withClusterRadius(30)
            )
        )

        // Layers are added after the source because they refer to it by name.
        addClusteredLayers()
    }

    private fun addClusteredLayers() {
        val style = model?.getMapBoxStyle()!!

        // This layer has no filter, so it draws single points and is also the layer onMapClicked
        // queries for both pins and clusters.
        style.addLayer(
            SymbolLayer("marker_layer_id", MapViewHelper.SOURCE_NAME).withProperties(
                PropertyFactory.iconImage(MapViewHelper.PIN_NAME),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconSize(0.5f)
            )
        )

        // Thresholds in descending order: layer 0 takes counts of 150 or more, layer 1 takes 20 to
        // 149, layer 2 takes 10 to 19, and layer 3 takes 0 to 9, so a cluster of 25 lands only in
        // "cluster-1".
        val layers =
                intArrayOf(150, 20, 10, 0)

        for (i in layers.indices) {
            val symbolLayer = SymbolLayer("cluster-$i", MapViewHelper.SOURCE_NAME).withProperties(
                PropertyFactory.iconImage(
                    Expression.concat(
                        Expression.literal("clustered_"),
                        Expression.get("point_count")
                    )
                ),
                PropertyFactory.iconAllowOverlap(true)
            )

            val pointCount = Expression.toNumber(Expression.get("point_count"))

            // Each cluster layer only shows clusters whose "point_count" falls in its range
            if (i == 0) {
                symbolLayer.setFilter(
                    Expression.all(
                        Expression.has("point_count"),
                        Expression.gte(pointCount, Expression.literal(layers[i]))
                    )
                )
            } else {
                symbolLayer.setFilter(
                    Expression.all(
                        Expression.has("point_count"),
                        Expression.gte(pointCount, Expression.literal(layers[i])),
                        Expression.lt(pointCount, Expression.literal(layers[i - 1]))
                    )
                )
            }
            style.addLayer(symbolLayer)
        }

        model?.setMapBoxStyle(style)
    }

    /**
     * Both selected layers read the one "selected-marker" source; onMapClicked and deselectPin
     * decide which one is seen by toggling visibility.
     */
    override fun setSelectedLayout() {
        val style = model?.getMapBoxStyle()!!

        style.addSource(GeoJsonSource("selected-marker"))

        style.addLayer(
            SymbolLayer("selected-marker-layer", "selected-marker").withProperties(
                PropertyFactory.iconImage(MapViewHelper.SELECTED_PIN_NAME),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconSize(0.5f)
            )
        )
        style.addLayer(
            SymbolLayer(
                "clustered-selected-marker-layer",
                "selected-marker"
            ).withProperties(
                PropertyFactory.iconImage(
                    Expression.concat(
                        Expression.literal("selected_"),
                        Expression.get("point_count")
                    )
                ),
                PropertyFactory.iconAllowOverlap(true)
            )
        )
    }

    override fun getMapBoxStyleUrl(): String {
        // The style URL comes from the remote config key "map_style_url", not from a constant.
        return Engine.getInstance().remoteDataController.getRemoteConfigParameter("map_style_url")
    }

    override fun getMapBoxStyle(): Style {
        return model?.getMapBoxStyle()!!
    }

    override fun setMapBoxStyle(pStyle: Style) {
        model?.setMapBoxStyle(pStyle)
    }

    /**
     * Does nothing until the map has a style. It converts the tap to screen coordinates and looks
     * for a rendered feature on the marker layer.
     */
    override fun onMapClicked(activity: FragmentActivity, point: LatLng) {
        val mapboxMap = model?.getMapBoxMap()
        mapboxMap?.style?.let { style ->
            val screenPoint = mapboxMap.projection.toScreenLocation(point)

            val features: List<Feature>? = model?.getMapBoxMap()?.queryRenderedFeatures(screenPoint, "marker_layer_id")
            val source = model?.getMapBoxStyle()!!.getSource(MapViewHelper.SOURCE_NAME)  as GeoJsonSource
            // A tap that hits nothing deselects any current pin.
            if (!features.isNullOrEmpty()) {
                val feature = features.filterNotNull()[0]

                var isCluster = feature.getBooleanProperty("cluster") ?: false
                // A cluster that MapViewHelper.shouldZoomIn accepts is zoomed two levels deeper
                // with the selection cleared; other clusters and single pins are centred and
                // selected at the current zoom.
                if (isCluster && MapViewHelper.shouldZoomIn(feature, source)) {
                    deselectPin()
                    updateCamera(feature, mapboxMap.cameraPosition.zoom + 2)
                } else {
                    updateCamera(feature, mapboxMap.cameraPosition.zoom)
                    val selectedMarkerSource = style.getSourceAs<GeoJsonSource>("selected-marker")
                    if (selectedMarkerSource != null) {
                        // The tapped feature becomes the only content of the selected-marker
                        // source, replacing any earlier selection.
                        selectedMarkerSource.setGeoJson(FeatureCollection.fromFeature(feature))
                    }

                    if (!isCluster) {
                        val walkId = feature.getStringProperty("walkId")

                        walkId?.let {
                            view.showMapCalloutItem(walkId)
                            val selectedMarkerLayer = style.getLayerAs<SymbolLayer>("selected-marker-layer")
                            selectedMarkerLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                        }
                    } else {
                        // Falls back to 30 leaves when the cluster has no point_count; offset 0
                        // takes leaves from the start, and each leaf must carry a walkId or the !!
                        // throws.
                        val pointCount = feature.getNumberProperty("point_count") ?: 30
                        val leaves = source.getClusterLeaves(feature, pointCount.toLong(), 0)
                        leaves.features()?.let { featureList ->
                            val ids = featureList.filterNotNull().map {
                                it.getStringProperty("walkId")!!
                            }.toTypedArray()

                            view.showMapCalloutItemList(ids)

                            val selectedMarkerClusterLayer =
                                style.getLayerAs<SymbolLayer>("clustered-selected-marker-layer")
                            // The elvis alert shows when the clustered selected layer is missing,
                            // and the outer one shows when the leaf query returns no feature list.
                            selectedMarkerClusterLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE)) ?:
                            DialogUtil.showAlert(
                                activity, "Walking Tab",
                                "There was a problem retrieving the location info, please try again later",
                                "Ok", "", false
                            )

                        } ?: DialogUtil.showAlert(
                                activity, "Walking Tab",
                                "There was a problem retrieving the location info, please try again later",
                                "Ok", "", false
                            )
                    }
                }
            } else {
                deselectPin()
            }
            setMapBoxStyle(style)
        }
    }

    /**
     * Hides both selected layers and the callout; if the map or its style is not ready, nothing
     * changes, the callout included.
     */
    override fun deselectPin() {
        model?.getMapBoxMap()?.style?.let { style ->
            style.getLayerAs<SymbolLayer>("clustered-selected-marker-layer")?.setProperties(
                PropertyFactory.visibility(Property.NONE))

            style.getLayerAs<SymbolLayer>("selected-marker-layer")?.setProperties(
                PropertyFactory.visibility(Property.NONE)
            )

            setMapBoxStyle(style)
            view.hideCallout()
        }
    }

    override fun updateCamera(feature: Feature, zoom: Double) {
        // Assumes every feature passed in has Point geometry, which holds for the features built
        // in getFeatureCollection and for cluster features.
        val point = feature.geometry() as Point
        updateCamera(LatLng(point.latitude(), point.longitude()), zoom)
    }

    override fun updateCamera(location: LatLng?, zoom: Double) {
        model?.getMapBoxMap()?.let {
            // A zoom of zero or less becomes 7.0, so a caller passing 0 still gets a usable zoom;
            // a null location throws at the !!.
            it.animateCamera(CameraUpdateFactory.newLatLngZoom(location!!, if (zoom <= 0) 7.0 else zoom))
        }
    }

    override fun updateCamera() {
        model?.getMapBoxMap()?.let {
            // Fits the stored bounds with 50 px padding on the left, right and bottom and 320 px
            // on top; getMapBounds must already be set by getFeatureCollection.
            it.moveCamera(CameraUpdateFactory.newLatLngBounds(getMapBounds()!!, 50, 320, 50, 50))
        }
    }

    override fun getMapBounds(): LatLngBounds? {
        return model?.getMapBounds()
    }

    override fun getSearchLocation(): LatLng {
        // Uses the search location from the data controller when there is one, otherwise the
        // user's current position.
        return Engine.getInstance().tellaliaDataController.searchLocation ?: MapViewHelper.getUserLatLngLocation()
    }

    override fun getItems(): Array<Any> {
        return model?.getList()!!
    }

    override fun getMapboxMap(): MapboxMap? {
        return model?.getMapBoxMap()
    }

    /**
     * Stores the chosen option, then, among the style's layers, shows only those whose id is in
     * the remote layer key list and equals the chosen layer name, hiding the rest of that list and
     * leaving other layers alone.
     */
    override fun updateMapboxLayer(optSelected: String) {
        setMapLayerSelected(optSelected)

        val layerChosen = Engine.getInstance().remoteDataController.getMapboxLayerName(optSelected)
        val strLayerKeys = Engine.getInstance().remoteDataController.getMapboxLayerKeys()
        getMapboxMap()?.getStyle {
            for (layer in it.layers) {
                if (strLayerKeys.contains(layer.id)) {

                    if (layer.id == layerChosen) {
                        layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                        // The OS maps session is logged only when that layer becomes visible while
                        // the device is online.
                        if (WalkLeadersApplication.isOnline(view.context!!)) {
                            if (layer.id == "os-maps") {
                                MapViewHelper.logOnlineOSMapsSession()
                            }
                        }
                    } else {
                        layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    }

                    // This runs inside the loop, so the event is sent once for each layer found in
                    // the key list, not once per change.
                    Engine.getInstance().analyticsController.trackEvent(EventFactory.walkingMapLayerChange(hashMapOf("layer" to layerChosen)))

                }
            }
            setMapBoxStyle(it)
        }
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return model?.getLayoutManager()!!
    }

    override fun getDataType(): Int {
        return model?.getType()!!
    }

    override fun getMapLayerSelected(): String {
        return model?.getLayerSelected()!!
    }

    override fun setMapList(pList: Array<Any>) {
        model?.setList(pList)
    }

    override fun setLayoutManager(pLinearLayoutManager: LinearLayoutManager) {
        model?.setLayout(pLinearLayoutManager)
    }

    override fun setMapBoxVariable(pMapboxMap: MapboxMap) {
        model?.setMapBoxMap(pMapboxMap)
    }


    override fun setMapLayerSelected(pMapLayerSelected: String) {
        model?.setMapLayerSelected(pMapLayerSelected)
    }

    /**
     * True for any type other than 0, and also when there is no model.
     */
    override fun isWalkList(): Boolean = model == null || model?.getType() != 0
}
