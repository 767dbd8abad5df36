/*
 * Defines the three roles of the map screen as nested interfaces. The model holds the item list,
 * query, data type, the MapboxMap and Style, the bounds, the list layout manager and the selected
 * layer. The presenter sits between the view and the model: it exposes the item data and locations
 * and drives the camera, layers, pins and clustering. The view only shows or hides callouts, for
 * one item or for several.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

interface MapFragmentContract {
    interface MapFragmentModel {
        /**
         * Nullable, so a model may hold no list yet.
         */
        fun getList(): Array<Any>?
        fun getType(): Int
        fun getQuery(): String?
        fun setList(list: Array<Any>)
        /**
         * Takes the walk type and data type values, both of which may be null.
         */
        fun setBundle(walkType: String?, dataType: Int?)
        /**
         * The model only holds the map and style objects; the presenter sets and reads them
         * through these methods.
         */
        fun setMapBoxMap(mapboxMap: MapboxMap)
        fun getMapBoxMap(): MapboxMap?
        fun setMapBoxStyle(style: Style)
        fun getMapBoxStyle(): Style?
        fun getMapBounds(): LatLngBounds?
        fun setMapBounds(bounds: LatLngBounds?)
        fun getLayoutManager(): RecyclerView.LayoutManager?
        fun setLayout(layoutManager: LinearLayoutManager)
        fun setMapLayerSelected(mapLayerSelected: String)
        fun getLayerSelected(): String
    }

    interface MapFragmentPresenter {
        fun getDataType(): Int
        fun areThereItems(): Boolean
        fun getMapBounds(): LatLngBounds?
        fun setLayoutManager(layoutManager: LinearLayoutManager)
        fun getLayoutManager(): RecyclerView.LayoutManager
        fun isWalkList(): Boolean
        fun getMapBoxStyleUrl(): String
        fun getSearchLocation(): LatLng
        /**
         * Returns null when no location is available for that list position.
         */
        fun getLocationListItem(position: Int): LatLng?
        fun getMapLayerSelected(): String
        fun setMapLayerSelected(mapLayerSelected: String)
        fun updateCamera()
        fun getToolbarTitle(): String
        /**
         * The camera position type is the one nested in the MapFragmentModel class.
         */
        fun getCameraPosition(): uk.org.tellalia.walkreg.ui.tabs.walking.map.MapFragmentModel.CAMERA_POSITION
        fun getMapBoxStyle(): Style
        fun setMapBoxStyle(style: Style)
        fun setMapBoxVariable(mapboxMap: MapboxMap)
        fun getMapboxMap(): MapboxMap?
        fun getFeatureCollection(): FeatureCollection
        fun updateMapboxLayer(optSelected: String)
        fun onMapClicked(activity: FragmentActivity, point: LatLng)
        fun deselectPin()
        fun getItems(): Array<Any>?
        fun setMapList(list: Array<Any>)
        fun addPebbles(layoutInflater: LayoutInflater)
        fun setupPebblesClustering()
        fun setSelectedLayout()
        /**
         * Two overloads: one centres on a plain location, which may be null, and the other on a
         * map Feature; both take a zoom level.
         */
        fun updateCamera(location: LatLng?, zoom: Double)
        fun updateCamera(selected: Feature, zoom: Double)

    }

    interface MapFragmentView {
        fun hideCallout()
        /**
         * A single pin shows one item's callout, while the list form takes the ids of a cluster's
         * children.
         */
        fun showMapCalloutItem(itemId: String)
        fun showMapCalloutItemList(childrenIds: Array<String>)
    }
}
