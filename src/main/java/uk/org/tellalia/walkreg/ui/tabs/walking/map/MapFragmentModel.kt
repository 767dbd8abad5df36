/*
 * Holds the map screen's state so the presenter can store and read it: bundle arguments, the item
 * list, the layout manager, the map and its style, the camera bounds, the chosen map layer and the
 * search query. Each value is set once and read back through the contract methods. The list,
 * layout manager and style are lateinit, so their setters must run before their getters or the
 * read throws. The layer is the only value that is filled lazily.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.utils.Prefs

class MapFragmentModel: MapFragmentContract.MapFragmentModel  {

    private var walkType: String? = null

    var dataType: Int = -1

    lateinit var mapList: Array<Any>

    /**
     * Read from Prefs once, when the model is built, with "User Location" as the default; getQuery
     * returns this value and nothing here changes it.
     */
    var searchQuery: String =  Prefs.getString("walks_search", "User Location")

    lateinit var layoutManager: LinearLayoutManager

    internal var mMapBounds: LatLngBounds? = null

    internal var mMapBoxMap: MapboxMap? = null

    internal lateinit var mapBoxStyle: Style

    internal var mapLayerSelected: String? = null

    enum class CAMERA_POSITION {
        USER_LOCATION,
        SOLE_ITEM,
        BOUNDS,
    }

    /**
     * A null walk type is stored as an empty string and a null data type as 2. Until this runs,
     * dataType stays -1.
     */
    override fun setBundle(pWalkType: String?, pDataType: Int?) {
        walkType = pWalkType ?: ""
        dataType = pDataType ?: 2
    }

    override fun getMapBoxMap(): MapboxMap? {
        return mMapBoxMap
    }

    override fun getList(): Array<Any> {
        return mapList
    }

    override fun getMapBounds(): LatLngBounds? {
        return mMapBounds
    }

    override fun getType(): Int {
        return dataType
    }

    override fun setMapLayerSelected(pMapLayerSelected: String) { mapLayerSelected=pMapLayerSelected}

    /**
     * On first call with no layer set, takes the second entry of the comma-separated
     * "map_layer_names" remote config value, e.g. "a,b,c" gives "b". With fewer than two entries,
     * split leaves no index 1 and this throws.
     */
    override fun getLayerSelected(): String {
        if (mapLayerSelected==null)  {
            mapLayerSelected = Engine.getInstance().remoteDataController.getRemoteConfigParameter("map_layer_names").split(",")[1]
        }
        return mapLayerSelected!!
    }

    override fun setMapBoxMap(pMapboxMap: MapboxMap) {
        mMapBoxMap = pMapboxMap
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager? = layoutManager

    override fun setLayout(pLinearLayoutManager: LinearLayoutManager) {
        layoutManager = pLinearLayoutManager
    }

    override fun setList(pList: Array<Any>) {
        mapList = pList
    }

    /**
     * The return type is nullable, but the lateinit field throws instead of returning null when
     * setMapBoxStyle has not run.
     */
    override fun getMapBoxStyle(): Style? {
        return mapBoxStyle
    }

    override fun setMapBoxStyle(pStyle: Style) {
        mapBoxStyle = pStyle
    }

    override fun setMapBounds(bounds: LatLngBounds?) {
        mMapBounds = bounds
    }

    override fun getQuery(): String? {
        return searchQuery
    }
}
