/*
 * Converts loosely typed values from walk and route responses into strings, numbers, enum arrays
 * and response model objects. The scalar helpers accept Int, Double or String and cut numbers to
 * their whole part for use as text or ids. The list parsers split comma text or quoted image lists
 * and map keywords to enum values or name arrays. For JSON, parseFeatureResponse walks a feature
 * array, passes each geometry to parseGeometryResponse and its coordinates to parseCoordinates.
 * Each level catches its own errors, logs them and returns an empty fallback, so a bad element is
 * dropped rather than thrown. The only stored state is the log tag.
 */
package uk.org.tellalia.walkreg.engine.comms

import android.text.Spanned
import android.util.Log

import androidx.core.text.HtmlCompat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo.FACILITIES
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo.SURROUNDINGS
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo.THEMES
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse.FeatureResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse.GeometryResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkImages

object ResponseParser {

    private val TAG = ResponseParser::class.java.canonicalName

    /**
     * Strings and Doubles go through removeDot, so 3.0 becomes "3.0" and then "3". A null gives a
     * single space, and any other type gives an empty string.
     */
    fun parseString(value: Any?): String { return if (value is String) removeDot(value) else if (value is Double) removeDot(value.toString()) else if (value is Int) value.toString() else if (value == null) " " else "" }

    /**
     * Unlike removeDot, this cuts only when the dot is past index 0, so 12.0 gives "12" but ".5"
     * stays ".5". Unsupported types give "".
     */
    fun parseWalkId(value: Any): String { val strValue = when (value) { is Double -> value.toString(); is Int -> value.toString(); is String -> value; else -> "" }; return if (strValue.indexOf(".") > 0) { val posPoint = strValue.indexOf("."); strValue.substring(0, posPoint) } else strValue }

    /**
     * Uses the same conversion as parseWalkId: 7.0 gives "7".
     */
    fun parseRouteId(value: Any): String { val strValue = when (value) { is Double -> value.toString(); is Int -> value.toString(); is String -> value; else -> "" }; return if (strValue.indexOf(".") > 0) { val posPoint = strValue.indexOf("."); strValue.substring(0, posPoint) } else strValue }

    fun parseDouble(value: Any): Double { return when (value) { is Double -> value; is Int -> value.toDouble(); is String -> if (value.isNotEmpty()) value.toDouble() else 0.0; else -> 0.0 } }

    /**
     * Only an Int passes through. A Double such as 3.0 or a String such as "3" gives 0.
     */
    fun parseInt(value: Any): Int { return when (value) { is Int -> value; else -> 0 } }

    /**
     * Strings match "true" in any case. Null and all other types give false.
     */
    fun parseBoolean(value: Any?): Boolean { return when (value) { is Boolean -> value; is String -> value.equals("true", ignoreCase = true); else -> false } }

    /**
     * Reads the base URL from remote config on every call and prefixes it to each non-blank name
     * among image1 to image4, in that order. Blank names are skipped, so the list holds 0 to 4
     * entries and later images move up.
     */
    fun getImages(walkImages: WalkImages): ArrayList<String> { val walkImagesArray = ArrayList<String>(); val imageBucketUrl = Engine.getInstance().remoteDataController.getRemoteConfigParameter("image_bucket_url"); if (walkImages.image1.isNotBlank()) walkImagesArray.add(imageBucketUrl + walkImages.image1); if (walkImages.image2.isNotBlank()) walkImagesArray.add(imageBucketUrl + walkImages.image2); if (walkImages.image3.isNotBlank()) walkImagesArray.add(imageBucketUrl + walkImages.image3); if (walkImages.image4.isNotBlank()) walkImagesArray.add(imageBucketUrl + walkImages.image4); return walkImagesArray }

    // Cuts the value off at its first dot
    private fun removeDot(strValue : String): String { return if (strValue.contains(".")) { val posPoint = strValue.indexOf("."); strValue.substring(0, posPoint) } else strValue }

    fun fromHtmlToString(text: String): Spanned { return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) }

    /**
     * Each comma-separated piece is tested in the listed order, and the first keyword it contains
     * wins. Pieces that match nothing are dropped, and distinct keeps only the first occurrence.
     * For example, "Village, Lake, Pond" gives [village, lakepondreservoir].
     */
    fun parseRouteSurroundings(routeSurroundings: String): Array<SURROUNDINGS> { return if (routeSurroundings.isNotEmpty()) { routeSurroundings.split(",").map { when { it.contains("City", ignoreCase = true) -> SURROUNDINGS.citytown; it.contains("Town", ignoreCase = true) -> SURROUNDINGS.citytown; it.contains("Village", ignoreCase = true) -> SURROUNDINGS.village; it.contains("Open Country", ignoreCase = true) -> SURROUNDINGS.opencountry; it.contains("Coast", ignoreCase = true) -> SURROUNDINGS.coast; it.contains("Hills", ignoreCase = true) -> SURROUNDINGS.hills; it.contains("Woodland", ignoreCase = true) -> SURROUNDINGS.woodland; it.contains("Lake", ignoreCase = true) -> SURROUNDINGS.lakepondreservoir; it.contains("Pond", ignoreCase = true) -> SURROUNDINGS.lakepondreservoir; it.contains("Reservoir", ignoreCase = true) -> SURROUNDINGS.lakepondreservoir; it.contains("Park", ignoreCase = true) -> SURROUNDINGS.parkgreenspace; it.contains("Green Space", ignoreCase = true) -> SURROUNDINGS.parkgreenspace; it.contains("River", ignoreCase = true) -> SURROUNDINGS.rivercanal; it.contains("Canal", ignoreCase = true) -> SURROUNDINGS.rivercanal; else -> null } }.filterNotNull().distinct().toTypedArray() } else emptyArray() }

    /**
     * Same approach as parseRouteSurroundings: "Parking,Toilets,Parking" gives [parking, toilet].
     */
    fun parseRouteFacilities(routeFacilities: String): Array<FACILITIES> { return if (routeFacilities.isNotEmpty()) { routeFacilities.split(",").map { when { it.contains("Toilet", ignoreCase = true) -> FACILITIES.toilet; it.contains("Parking", ignoreCase = true) -> FACILITIES.parking; it.contains("Refreshments", ignoreCase = true) -> FACILITIES.refreshments; else -> null } }.filterNotNull().distinct().toTypedArray() } else emptyArray() }

    /**
     * "History" and "heritage" both map to historyheritage, and "Wildlife" and "nature" both map
     * to wildlifenature.
     */
    fun parseRouteThemes(routeThemes: String): Array<THEMES> { return if (routeThemes.isNotEmpty()) { routeThemes.split(",").map { when { it.contains("Architecture", ignoreCase = true) -> THEMES.architecture; it.contains("History", ignoreCase = true) -> THEMES.historyheritage; it.contains("heritage", ignoreCase = true) -> THEMES.historyheritage; it.contains("Wildlife", ignoreCase = true) -> THEMES.wildlifenature; it.contains("nature", ignoreCase = true) -> THEMES.wildlifenature; else -> null } }.filterNotNull().distinct().toTypedArray() } else emptyArray() }

    // Returns the image names and their captions, dropping empty entries and bare separators
    fun parseRouteImages(routeImages: String?, routeCaptionImages: String?): Array<Array<String>> { return if (!routeImages.isNullOrEmpty() && !routeCaptionImages.isNullOrEmpty()) { arrayOf(convertImagesToStringArray(routeImages), convertImagesToStringArray(routeCaptionImages)).map { imgArray -> imgArray.filter { it.isNotEmpty() && it.trim() != "," }.toTypedArray() }.toTypedArray() } else { arrayOf(emptyArray(), emptyArray()) } }
        /**
         * Double quotes become "$" separators before splitting, then single quotes and brackets
         * are stripped. For example, ["a.jpg","b.jpg"] splits into "[", "a.jpg", ",", "b.jpg", "]"
         * and becomes "", "a.jpg", ",", "b.jpg", "", which parseRouteImages then filters.
         */
        private fun convertImagesToStringArray(images: String): Array<String> { return images.replace("\"", "$", ignoreCase = true).split("$").map { it.replace("'", "", ignoreCase = true).replace("[", "", ignoreCase = true).replace("]", "", ignoreCase = true).replace("\"", "", ignoreCase = true) }.toTypedArray() }

    /**
     * Non-array input, including null, is caught by the outer try and gives an empty array. The
     * same happens if any element is not an object, because getJSONObject sits outside the inner
     * try. A feature without "type", "properties" or "geometry" throws JSONException, leaves its
     * slot null and is filtered out. Properties are kept as the raw JSON value.
     */
    fun parseFeatureResponse(jsonData: Any?): Array<FeatureResponse> { return try { val jsonObjectArray = jsonData as JSONArray; var walkFeature = arrayOfNulls<FeatureResponse>(jsonObjectArray.length()); for (index in 0 until jsonObjectArray.length()) { val jsonFeatureObject = jsonObjectArray.getJSONObject(index); try { val jsonType = parseString(jsonFeatureObject["type"]); val jsonProperties = jsonFeatureObject["properties"]; val jsonGeometry = parseGeometryResponse(jsonFeatureObject["geometry"]); walkFeature[index] = FeatureResponse(jsonType, jsonProperties, jsonGeometry) ; } catch (jsonError: JSONException) { Log.d(TAG, "routesFromJson.loop: There was an error in the walk $index, error = $jsonError") } } ; Log.d(TAG, "routesFromJson: We saved ${walkFeature.size} walks from the ${jsonObjectArray.length()} walks in the file") ; walkFeature.filterNotNull().toTypedArray() } catch (error: Exception) { Log.d(TAG, "routesFromJson: There was an error in the walks JSON structure = $error") ; emptyArray() } }

    /**
     * Never throws. A non-object value, or one missing "type" or "coordinates", gives a geometry
     * with an empty type and no coordinates.
     */
    fun parseGeometryResponse(jsonData: Any?): GeometryResponse { return try { val jsonGeometryObj = jsonData as JSONObject; try { val jsonGeometryType = parseString(jsonGeometryObj["type"]); val jsonCoordinates = parseCoordinates(jsonGeometryObj["coordinates"]); GeometryResponse(jsonGeometryType, jsonCoordinates) } catch (jsonError: JSONException) { GeometryResponse("", emptyArray()) } ; } catch (error: Exception) { Log.d(TAG, "routesFromJson: There was an error in the walks JSON structure = $error") ; GeometryResponse("", emptyArray()) } }

    /**
     * An element that is itself an array is kept as a JSONArray without converting its inner
     * values. Otherwise the raw value is kept only if it is a Double, so other scalars are
     * dropped. For example, [1, 52.5] gives [52.5].
     */
    private fun parseCoordinates(jsonArr: Any?): Array<Any> { return try { val jsonCoordinatesArray = jsonArr as JSONArray; var coordinates = arrayOfNulls<Any>(jsonCoordinatesArray.length()); for (index in 0 until jsonCoordinatesArray.length()) {try { val jsonCoordinates = jsonCoordinatesArray.getJSONArray(index); coordinates[index] = jsonCoordinates ; } catch (error: JSONException) { val jsonCoordinates = jsonCoordinatesArray[index]; if (jsonCoordinates is Double) coordinates[index] = jsonCoordinates } catch (error: Exception) { Log.d(TAG, "routesFromJson.loop: There was an error in the walk $index, error = $error")} } ; Log.d(TAG, "routesFromJson: We saved ${coordinates.size} walks from the ${jsonCoordinatesArray.length()} walks in the file") ; coordinates.filterNotNull().toTypedArray() } catch (error: Exception) { Log.d(TAG, "routesFromJson: There was an error in the walks JSON structure = $error") ; emptyArray() } }

    /**
     * Null or non-array input gives an empty array. Elements that are not arrays are logged and
     * skipped, so only the inner JSONArrays are returned, in their original order.
     */
    fun parseRouteProfileData(jsonData: Any?): Array<Any?> { return if (jsonData != null) { try { val jsonDataArray = jsonData as JSONArray; var data = arrayOfNulls<Any>(jsonDataArray.length()); for (index in 0 until jsonDataArray.length()) {try { val jsonArrayData = jsonDataArray.getJSONArray(index); data[index] = jsonArrayData ; } catch (error: Exception) { Log.d(TAG, "parseRouteProfileData.loop: There was an error in the route profile data $index, error = $error")} } ; Log.d(TAG, "routesFromJson: We saved ${data.size} data pirs from the ${jsonDataArray.length()} pairs in the file") ; data.filterNotNull().toTypedArray() } catch (error: Exception) { Log.d(TAG, "routesFromJson: There was an error in the routes JSON structure = $error") ; emptyArray<Any?>() } } else emptyArray<Any?>() }

}
