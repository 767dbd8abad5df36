/*
 * Manages walking routes: it fetches route lists and route paths from the service, keeps them in
 * SessionDataManager, and stores the user's saved routes and their paths as JSON files in the
 * app's files directory. It also creates and deletes Mapbox offline tile regions, tagging each one
 * with its route id so it can be matched later. Saving depends on session state set earlier: the
 * path stored for a new save is whatever requestRoutePath last emitted, and the offline map is
 * built only from the bounds in currentRoutePath, which getOfflineRoutePath fills. If
 * currentRoutePath has no feature for the route, no map region is created.
 */
package uk.org.tellalia.walkreg.engine.controllers

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition

import java.nio.charset.Charset

import kotlin.math.roundToInt
import kotlin.random.Random

import org.json.JSONObject
import org.threeten.bp.LocalDateTime

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.SessionDataManager
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutesResponse
import uk.org.tellalia.walkreg.engine.comms.retrofit.ServiceManager
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.FileUtils
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.SaveRouteMapInterface
import uk.org.tellalia.walkreg.ui.utils.DateUtils

/**
 * The context supplies the files directory and the OfflineManager; the injected gson is used only
 * for the current-route preference, while the saved-route files are written with fresh Gson
 * instances.
 */
class RoutesController(
    private val context: Context,
    val sessionDataManager: SessionDataManager,
    val serviceManager: ServiceManager,
    val gson: Gson) {

    private val TAG = RoutesController::class.java.simpleName

    /** Gets the routes from the API call **/
    fun getAllRoutesRemotely(): Observable<RoutesResponse> {
        Log.d(TAG,"getAllRoutesRemotely: doing the API call")
        // Results are delivered on the Android main thread so subscribers can update UI; the
        // response is not stored in the session here.
        return serviceManager.getRoutes()
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAllRoutes(): Array<RouteInfo> {
        // Callers never get null: they get an empty array when the session holds no route list.
        return sessionDataManager.routes ?: emptyArray()
    }

    fun getRoute(routeId: String): RouteInfo? {
        // Searches the full route list, not the saved routes; returns null if the list is not
        // loaded or no id matches.
        return sessionDataManager.routes?.find { it.getRouteId() == routeId }
    }

    fun saveCurrentRoute(route: RouteInfo) {
        // getCurrentRoute reads back the same key, including its leading space, so both must
        // change together.
        val jsonString = gson.toJson(route)
        Prefs.putString(" ROUTE", jsonString)
    }

    fun getCurrentRoute(): RouteInfo? = gson
                                            .fromJson(Prefs.getString(" ROUTE", ""),
                                                object : TypeToken<RouteInfo>() {}.type)

    /** Gets the route path from the API call **/
    fun requestRoutePath(routeId: String) : Observable <RoutePathResponse> {
        Log.d(TAG,"requestRoutePath: I m gonna do the call")
            // doOnNext runs after the switch to the main thread, so currentPath is written there
            // and is set before downstream subscribers receive the response; nothing is stored
            // unless something subscribes.
            return serviceManager.getPathRoute(routeId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { sessionDataManager.currentPath = it }
    }

    fun getRoutePathFeatures():  Array<RoutePathResponse.FeatureResponse>? {
        // Returns currentRoutePath, which getOfflineRoutePath sets; it is null until then or when
        // no saved path matched.
        return sessionDataManager.currentRoutePath;
    }

    fun getRouteLatLngBounds(routeId: String): LatLngBounds? {
        //We include every coordinate of the route path feature to create a latLngBounds
        val points: RoutePathResponse.FeatureResponse = this.sessionDataManager.currentRoutePath?.find { it.routeId == routeId } ?: return null
        val geometry: RoutePathResponse.GeometryResponse = points.geometry!!

        // The builder widens the bounds to cover every included point, so the result is the
        // smallest box around the whole path.
        val builder = LatLngBounds.Builder()
        geometry.coordinates.forEach {
            val coordinate = it as ArrayList<Double>
            // GeoJSON positions are [longitude, latitude].
            builder.include(LatLng(coordinate[1], coordinate[0]))
        }

        return builder.build()
    }

    /** Checks whether the route is among the saved routes **/

    fun isAlreadySaved(routeId: String): Boolean = this.sessionDataManager.savedRoutes?.any { it.getRouteId() == routeId } ?: false


    /** Check if the route has one year since it was saved**/
    fun isRouteExpired(route: RouteInfo): Boolean {
        // Starting from true means a route that has no savedDate is treated as expired.
        var isExpired = true
        route.savedDate?.let {
            Log.d("Testing", "Route saved Date -> ${it.plusYears(1).toString()}")

            val testTime = LocalDateTime.now()

            Log.d("Testing", "Now Date -> ${testTime.toString()}")

            //if today date/time is after the saved date plus one year the route has to be updated
            isExpired = !(testTime.compareTo(it.plusYears(1)) <= 0)
        }

        return isExpired
    }

    /**
     * Copies the saved list into an array and returns an empty array when no list exists.
     */
    fun getSavedRoutes(): Array<RouteInfo> = sessionDataManager.savedRoutes?.toTypedArray() ?: emptyArray()

    /** Get the featured routes based on user location **/
    fun getFeaturedRoutes(): Array<RouteInfo> {
        val allRoutes = getAllRoutes()
        Log.d("ROUTES", allRoutes.size.toString())
        val userLocation = MapViewHelper.getUserLocationOptional()

        // Without a user location, five picks are drawn at random with replacement, so duplicates
        // are possible. For example, with 2 routes you still get 5 entries, each one of the two.
        if(userLocation == null && allRoutes.isNotEmpty()) {
            return Array(5) { allRoutes[Random.nextInt(0, allRoutes.size)] }
        }

        val userLatLng = MapViewHelper.getUserLatLngLocation()

        // Routes are sorted by ascending distance from the user to each route's location, and the
        // nearest five are kept, or fewer if fewer routes exist. An empty list yields an empty
        // array.
        return allRoutes.sortedWith { a, b ->
            MapViewHelper.getDistance(userLatLng,
                a.getLatLngLocation()).compareTo(MapViewHelper.getDistance(userLatLng,
                b.getLatLngLocation()))
        }.take(5).toTypedArray()
    }

    fun saveRoute(routeId: String, needsUpdate: Boolean, saveRouteMapInterface: SaveRouteMapInterface?): Boolean {
        val tapApiToken = Engine.getInstance().remoteDataController.getRemoteConfigParameter("tap_api_token")
        val druuiid = Engine.getInstance().authController.getDruuiid()
        // This audit call runs synchronously through execute() on the caller's thread, so
        // saveRoute must be called off the main thread. It runs on every call, even when the route
        // is already saved and false is returned.
        serviceManager.tellaliaService.logRouteDownloaded(tapApiToken,druuiid,routeId,DateUtils.getAuditingTimestamp()).execute()
        Log.d(TAG,"SAVING UPDATE ROUTE INFO, NEEDS UPDATE: ${needsUpdate.toString()}")
        // Returns false only for an already-saved route when no update is asked for; every other
        // path returns true.
        if (isAlreadySaved(routeId) && !needsUpdate) return false
        else {
            Log.d(TAG,"ROUTE NOT ALREADY SAVED, ENEEDS UPDATE")
            getRoutePathFeatures()
            // The route is looked up in the full route list. If it is absent, nothing is added,
            // but the file is still rewritten and a map download is still attempted.
            val routeInfo = getRoute(routeId)
            routeInfo?.let {routeInfoNotNull ->
                Log.d(TAG,"GOT ROUTE INFO${routeInfoNotNull.title}")
                routeInfoNotNull.setSavedDate()
                routeInfoNotNull.saveImages(context)

                // A new save appends the route, and an update replaces the saved entry through
                // updateSavedRoute.
                if(!needsUpdate) {
                    Log.d(TAG,"SAVING NEW ROUTE INFO")
                    sessionDataManager.addSavedRoute(routeInfoNotNull)
                } else {
                    Log.d(TAG,"SAVING UPDATE ROUTE INFO")
                    sessionDataManager.updateSavedRoute(routeInfoNotNull)
                }
            }

            // The whole saved list is serialised each time, overwriting saved_routes.json rather
            // than appending to it.
            val jsonArray = Gson().toJsonTree(sessionDataManager.savedRoutes, object: TypeToken<List<RouteInfo>>(){}.type)
            FileUtils.writeFile(jsonArray,context.filesDir.toString()+"/saved_routes.json")

            Log.d(TAG,"SAVING ROUTE TO JSON: $jsonArray")

            // Only new saves store a path; updates keep the path already on disk. The stored path
            // is the last response from requestRoutePath and is not checked against routeId, so
            // that request must have completed for this route first.
            if (!needsUpdate) {
                Log.d("ROUTESCONRTPATH: ", sessionDataManager.currentPath.toString())
                sessionDataManager.currentPath?.let { pathJson -> sessionDataManager.addSavedRoutePath(pathJson) }

                Log.d("ROUTESCONRTPATH: ", sessionDataManager.savedRoutePath.toString())
                val jsonArrayRoutePath = Gson().toJsonTree(sessionDataManager.savedRoutePath, object : TypeToken<List<RoutePathResponse>>() {}.type)
                Log.d("ROUTESCONRTPATH: ", jsonArrayRoutePath.toString())

                FileUtils.writeFile(jsonArrayRoutePath,context.filesDir.toString()+"/saved_routes_path.json")
            }

            // The download runs asynchronously through Mapbox callbacks, so true is returned
            // before any tiles arrive.
            downloadOfflineMapbox(routeId,saveRouteMapInterface)
            return true
        }
    }

    fun deleteRoute(routeId: String) {
        // Nothing happens for unsaved routes. The route object is found through the full route
        // list, so it must still be loaded for removeSavedRoute to run.
        if (isAlreadySaved(routeId)) {
            val routeInfo = getRoute(routeId)
            routeInfo?.let {
                sessionDataManager.removeSavedRoute(it)
            }

            val jsonArray = Gson().toJsonTree(sessionDataManager.savedRoutes, object: TypeToken<List<RouteInfo>>(){}.type)
            FileUtils.writeFile(jsonArray,context.filesDir.toString()+"/saved_routes.json")

            // The saved path is matched on the plain route id.
            val routePathFeature = getRoutePathFeature(routeId);
            routePathFeature?.let {
                sessionDataManager.removeSavedRoutePath(routePathFeature)
            }

            val jsonArrayRoutePath = Gson().toJsonTree(sessionDataManager.savedRoutePath, object: TypeToken<List<RoutePathResponse>>(){}.type)
            FileUtils.writeFile(jsonArrayRoutePath,context.filesDir.toString()+"/saved_routes_path.json")

            // Region listing and deletion finish asynchronously after deleteRoute returns. Regions
            // are matched on the routeId field that downloadOfflineMapbox writes into each
            // region's metadata.
            OfflineManager.getInstance(context)
                .listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback{
                    override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                        offlineRegions?.forEach {
                            val metadata = String(it.metadata, charset = Charsets.UTF_8)
                            val metadataRouteId = JSONObject(metadata)["routeId"] as String
                            if (metadataRouteId == routeId) {
                                it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                    override fun onDelete() {
                                        Log.d(TAG, "deleteRoute: Region $routeId deleted")
                                    }
                                    override fun onError(error: String) {
                                        Log.e(TAG, "deleteRoute: Error deleting the region from the route $routeId, e-> $error")
                                    }
                                })
                            }
                        }
                    }
                    override fun onError(error: String?) {
                        Log.d(TAG, "deleteRoute.listOfflineRegions.onError: There were a problem retrieving the off line regions saved")
                    }
                })
        }
    }

    /**
     * Returns nothing. The matching saved features become the session's current route path, which
     * getRouteLatLngBounds and getRoutePathFeatures read. If several paths match, the last one
     * wins; with none, the route has no current path, not the previous route's.
     */
    fun getOfflineRoutePath(routeId: String) {
        val savedRoutePaths = this.sessionDataManager.savedRoutePath
        sessionDataManager.currentRoutePath = null
        if(savedRoutePaths != null) {
            Log.d(TAG, "SAVED PATHS" + savedRoutePaths.toString())
            savedRoutePaths?.forEach { routePath ->
                if (routePath.getRouteId() == routeId){
                    sessionDataManager.currentRoutePath = Array(routePath.features.size) { routePath.features[it] }
                }
                Log.d(TAG,"ROUTEPATH FEATURES: ${routePath.features.toString()}")
            }
        } else {
            Log.d(TAG,"SavedRoutePath is null")
        }
    }

    /**
     * Returns the first saved path response whose route id matches, or null when none matches or
     * nothing is saved.
     */
    fun getRoutePathFeature(routeId: String): RoutePathResponse? {
        return this.sessionDataManager.savedRoutePath?.find { it.getRouteId() == routeId }
    }

    /**
     * If the route has no bounds in currentRoutePath, the method returns without creating a
     * region, and saveRouteMapInterface is never called.
     */
    private fun downloadOfflineMapbox(routeId: String?, saveRouteMapInterface: SaveRouteMapInterface?) {
        if(routeId == null) {
            return
        }
        //We create the bounds for the mapbox with the points obtained from the api
        val latLngBounds = getRouteLatLngBounds(routeId)
        latLngBounds?.let {latLngBoundsNotNull ->
            OfflineManager.getInstance(context).let { offlineManager ->
                val mapStyleUrl = Engine.getInstance().remoteDataController.getRemoteConfigParameter("route_details_map_style_url")
                // Tiles are requested for zoom levels 11 through 15 inside the path's bounds,
                // scaled to the device's screen density.
                val definition = OfflineTilePyramidRegionDefinition(
                    mapStyleUrl,                                                   //Style URL
                    latLngBoundsNotNull,                                           //Bounds
                    11.0,                                                          //Zoom min
                    15.0,                                                          //Zoom max
                    context.resources.displayMetrics.density                             //Screen density
                )
                var metadata : ByteArray?
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("routeId",routeId)
                    val json = jsonObject.toString()
                    // The metadata is the UTF-8 JSON object with a single routeId field, which
                    // deleteRoute parses to find the region again.
                    metadata = json.toByteArray(Charset.forName("utf8"))
                } catch (e: Exception) {
                    Log.d(TAG,"RoutesController.downloadOfflineMapbox: Failed to encode metadata => ${e.message}")
                    metadata = null
                }
                metadata?.let {nonNullMetadata ->
                    offlineManager.createOfflineRegion(definition, nonNullMetadata, object : OfflineManager.CreateOfflineRegionCallback {
                        override fun onCreate(offlineRegion: OfflineRegion) {
                            // Setting the state to active starts the download; the observer below
                            // receives progress updates from then on.
                            offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)

                            offlineRegion.setObserver(object: OfflineRegion.OfflineRegionObserver{
                                override fun onStatusChanged(status: OfflineRegionStatus) {
                                    // Progress is the share of completed resources. For example,
                                    // 150 of 600 gives 25.0, reported as "25". A required count of
                                    // zero reports 0 instead of dividing by zero.
                                    val percentage : Double = if(status.requiredResourceCount > 0){
                                        100.0 * status.completedResourceCount / status.requiredResourceCount
                                    }else {
                                        0.0
                                    }
                                    // With no listener, progress is computed but neither reported
                                    // nor logged.
                                    if(saveRouteMapInterface == null) return
                                    saveRouteMapInterface.percentageChanged(percentage.roundToInt().toString())

                                    // Completion calls downloadComplete after the final percentage
                                    // is sent. Incomplete updates with a precise resource count
                                    // are only logged.
                                    if(status.isComplete) {
                                        saveRouteMapInterface.downloadComplete()
                                        Log.d(TAG, "RoutesController.downloadOfflineMapbox.CreateOfflineRegionCallback.OfflineRegionObserver.onStatusChanged: Route $routeId ;Region downloaded successfully.")
                                    }else if (status.isRequiredResourceCountPrecise) {
                                        Log.d(TAG, "RoutesController.downloadOfflineMapbox.CreateOfflineRegionCallback.OfflineRegionObserver.onStatusChanged: Route $routeId ;Problem downloading the map percentage = $percentage")
                                    }
                                }

                                override fun onError(error: OfflineRegionError) {
                                    Log.d(TAG, "RoutesController.downloadOfflineMapbox.CreateOfflineRegionCallback.OfflineRegionObserver.onError: Route $routeId ;error => ${error.reason}; ${error.message}")
                                }

                                override fun mapboxTileCountLimitExceeded(limit: Long) {
                                    Log.d(TAG, "RoutesController.downloadOfflineMapbox.CreateOfflineRegionCallback.OfflineRegionObserver.mapboxTileCountLimitExceeded: Route $routeId ;Mapbox tile count limit exceeded: $limit")
                                }
                            })
                        }

                        override fun onError(error: String) {
                            Log.d(TAG,"RoutesController.downloadOfflineMapbox.CreateOfflineRegionCallback.Error: Route $routeId ; error= $error")
                        }
                    })
                }
            }
        }
    }
}
