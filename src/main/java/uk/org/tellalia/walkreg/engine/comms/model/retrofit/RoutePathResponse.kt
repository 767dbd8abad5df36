/*
 * Models a route as a GeoJSON-style feature collection read by Gson, where LineString features
 * carry the path and Point features mark waypoints. Each FeatureResponse accessor reads its key
 * from properties as a JSONObject first and, when that cast fails, as a Map, so the same class
 * serves both parsed forms. getRouteId and getLatLngBounds scan the features for LineString
 * geometry, the latter through getPathCoordinates, which likewise accepts coordinate pairs as
 * either ArrayList or JSONArray. Every feature must have non-null geometry, since the scans use
 * !!.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import java.io.Serializable

class RoutePathResponse(
        @SerializedName("type") val type: String,
        @SerializedName("name") val name: String,
        @SerializedName("features") val features: Array<FeatureResponse>) : Serializable {

    class FeatureResponse(
            @SerializedName("type") val type: String,
            @SerializedName("properties") val properties: Any,
            @SerializedName("geometry") val geometry: GeometryResponse?
    ) : Serializable {

        val description: String?
            get() {
                var desc: String? = null

                // A properties value that is not a JSONObject, or a value that is not a String,
                // throws ClassCastException and falls to the Map branch; a missing key makes
                // JSONObject.get throw JSONException, leaving null.
                try {
                    // JSONObject
                    desc = (properties as JSONObject).get("desc") as String
                } catch (e: ClassCastException) {
                    // Map
                    if (properties is Map<*, *>) {
                        // A Map lookup gives null for a missing key rather than throwing.
                        desc = (properties as Map<String, String>)["desc"]
                    }
                } catch (e: JSONException) {}

                return desc
            }

        val name: String?
            get() {
                var name: String? = null

                try {
                    name = (properties as JSONObject).get("name") as String
                } catch (e: ClassCastException) {
                    if (properties is Map<*, *>) {
                        name = (properties as Map<String, String>)["name"]
                    }
                } catch (e: JSONException) {}

                return name
            }

        val routeId: String?
            get() {
                var id: String? = null

                try {
                    // Both branches give the plain id, so 42 and 42.0 read "42".
                    id = ResponseParser.parseRouteId((properties as JSONObject).get("routeuid"))
                } catch (e: ClassCastException) {
                    if (properties is Map<*, *>) {
                        // A missing "routeuid" is passed to parseRouteId as an empty string rather
                        // than as null.
                        id = ResponseParser.parseRouteId((properties as Map<String, Any>)["routeuid"] ?: "")
                    }
                } catch (e: JSONException) {}

                return id
            }

        val profileGraphData: ArrayList<ArrayList<Float>>?
            get() {
                // Elevation is only read from a LinkedTreeMap, the map type Gson builds for
                // untyped objects; JSONObject properties throw ClassCastException and yield null.
                var heightsData: ArrayList<ArrayList<Double>>?

                try {
                    // Map
                    heightsData = (properties as LinkedTreeMap<String, Any>)["elevation"] as ArrayList<ArrayList<Double>>
                } catch (e: ClassCastException) {
                    heightsData = null
                } catch (e: JSONException) {
                    heightsData = null
                }

                if(heightsData != null) {
                    val heightsDataArray = ArrayList<ArrayList<Float>>()

                    for (heightData in heightsData) {
                        try {
                            val elevations = heightData as ArrayList<*>
                            // The first two values of each entry become Floats; casting to Number
                            // accepts Gson's Doubles and integer values alike, so [12, 3.5]
                            // becomes [12.0f, 3.5f].
                            heightsDataArray.add(arrayListOf((elevations[0] as Number).toFloat(), (elevations[1] as Number).toFloat()))
                        } catch (e: ClassCastException) {
                            (heightData as JSONArray).run {
                                // The JSONArray fallback requires both values to be exactly
                                // Double.
                                heightsDataArray.add(arrayListOf((get(0) as Double).toFloat(), (get(1) as Double).toFloat()))

                            }
                        }
                    }

                    return heightsDataArray
                }

                return null
            }

    }

    class GeometryResponse(
            @SerializedName("type") val type: String,
            @SerializedName("coordinates") val coordinates: Array<Any>)  : Serializable

    /**
     * Returns the routeId of the first LineString feature, even if that is null, without checking
     * later features; returns null when there is no such feature.
     */
    fun getRouteId(): String? {
        if(features.isNotEmpty()) {
            for (feature in features) {

                if(feature.geometry!!.type == "LineString") {
                    return feature.routeId

                }
            }
        }

        return null
    }

    fun getLatLngBounds(): LatLngBounds {
        val latLngBounds = LatLngBounds.Builder()

        if(features.isNotEmpty()) {
            // Only LineString coordinates count, so Point waypoints do not widen the bounds.
            for (coordinate in getPathCoordinates(features)) {
                // GeoJSON pairs are [longitude, latitude].
                latLngBounds.include(LatLng(coordinate[1], coordinate[0]))
            }
        }

        return latLngBounds.build()
    }

    companion object {

        /**
         * Concatenates the coordinate pairs of every LineString in feature order, keeping the
         * [longitude, latitude] order and dropping any third value; for example, two lines of 3
         * and 2 points give 5 pairs.
         */
        fun getPathCoordinates(features: Array<FeatureResponse>): ArrayList<ArrayList<Double>> {
            val waypoints = ArrayList<ArrayList<Double>>()

            for (feature in features) {

                if(feature.geometry!!.type == "LineString") {

                    for (coordinates in feature.geometry!!.coordinates) {


                        try {
                            (coordinates as ArrayList<*>).apply {
                                // Gson parses untyped numbers as Double, so these Double casts
                                // hold for Gson input.
                                waypoints.add(arrayListOf(get(0) as Double, get(1) as Double))
                            }

                        } catch (e: ClassCastException) {
                            (coordinates as JSONArray).run {

                                waypoints.add(arrayListOf(get(0) as Double, get(1) as Double))
                            }

                        }
                    }
                }
            }

            return waypoints
        }

        fun getWayPointsCoordinates(features: Array<FeatureResponse>): ArrayList<ArrayList<Double>> {
            val pathCoordinatesArray = ArrayList<ArrayList<Double>>()

            for (feature in features) {

                // A Point's coordinates form a single [longitude, latitude] pair, so its first two
                // entries are taken directly.
                if(feature.geometry!!.type == "Point") {
                    pathCoordinatesArray.add(arrayListOf(feature.geometry!!.coordinates[0] as Double, feature.geometry!!.coordinates[1] as Double))
                }
            }

            return pathCoordinatesArray
        }
    }
}
