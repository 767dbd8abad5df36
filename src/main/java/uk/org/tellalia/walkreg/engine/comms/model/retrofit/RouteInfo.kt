/*
 * Holds one walking route as read by Gson and turns its raw fields into values ready for display.
 * At construction, setup builds image URLs and theme, surroundings and facility lists from the raw
 * strings. Getters turn untyped fields into numbers, convert distance to miles or km according to
 * a stored preference, and format duration and distance as text. A saved date can be stamped with
 * the current time or rebuilt from JSON, and route images can be fetched ahead of use into Glide's
 * disk cache.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import android.content.Context
import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log

import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.annotations.SerializedName
import com.mapbox.mapboxsdk.geometry.LatLng

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

import org.json.JSONException
import org.json.JSONObject
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.DateUtils

/**
 * The ID, distance and coordinate fields are typed Any because their JSON type can vary; the
 * getters below pass them through ResponseParser before use.
 */
class RouteInfo(
        @SerializedName("@routeuid") val routeId: Any,
        @SerializedName("@routedifficulty") val grade: String,
        @SerializedName("@name") val title: String,
        @SerializedName("@miles") val distanceMiles: Any,
        @SerializedName("@km") val distanceKms: Any,
        @SerializedName("@ystart") val latitude: Any,
        @SerializedName("@xstart") val longitude: Any,
        @SerializedName("@startlocation") val startPoint: String,
        @SerializedName("@summary") val routeSummary: String,
        @SerializedName("@gettingthere") val routeDirections: String,
        @SerializedName("@minutes") var duration: String?,
        @SerializedName("@imagepath") var routeImages: String?,
        @SerializedName("@imagecaption") var routeCaptionImages: String?,
        @SerializedName("@developersname") var developersname: String?,
        @SerializedName("@facilities") var routeFacilities: String,
        @SerializedName("@surroundings") var routeSurroundings: String,
        @SerializedName("@theme") var routeThemes: String,
        @SerializedName("@pta") var publicTransport: Boolean,
        @SerializedName("@circular") var circular: Boolean) : Serializable {

    private val TAG: String = javaClass.simpleName
    /**
     * Stays null until setSavedDate or parseSavedDate sets it.
     */
    @SerializedName("savedDate")
    var savedDate: LocalDateTime? = null
    var type: String = "route"
    /**
     * The five fields below start empty, and setup fills them from the raw "@" strings.
     */
    var imagesPath: Array<String> = emptyArray()
    var imagesCaption: Array<String> = emptyArray()
    var facilities: ArrayList<FACILITIES> = arrayListOf()
    var surroundings: ArrayList<SURROUNDINGS> = arrayListOf()
    var themes: ArrayList<THEMES> = arrayListOf()

    /**
     * This block comes after the property initializers, so setup's values replace the empty
     * defaults instead of being reset by them.
     */
    init {
        setup()
    }

    enum class FACILITIES {
        parking, toilet, refreshments
    }

    enum class THEMES {
        architecture, historyheritage, wildlifenature
    }

    enum class SURROUNDINGS {
        citytown, coast, hills, lakepondreservoir, opencountry, parkgreenspace, rivercanal, village, woodland
    }


    /**
     * Public, so it can run again to rebuild the derived arrays after the var source strings
     * change.
     */
    fun setup() {

        val imageUrl = Engine.getInstance().remoteDataController.getRemoteConfigParameter("route_image_url")
        // The parser returns two arrays, with paths at index 0 and captions at index 1, read in
        // that order below.
        val globalArrays = ResponseParser.parseRouteImages(routeImages, routeCaptionImages)
        // Each path is joined straight onto the remote-config base URL with no separator added, so
        // the slash must come from one side or the other.
        imagesPath = globalArrays[0].map { item -> imageUrl + item }.toTypedArray()
        imagesCaption = globalArrays[1]

        themes = ArrayList(ResponseParser.parseRouteThemes(this.routeThemes).toList())

        surroundings = ArrayList(ResponseParser.parseRouteSurroundings(this.routeSurroundings).toList())

        facilities = ArrayList(ResponseParser.parseRouteFacilities(this.routeFacilities).toList())

    }

    fun getRouteId(): String = ResponseParser.parseRouteId(routeId)

    fun getLatitude(): Double = ResponseParser.parseDouble(latitude)

    fun getLongitude(): Double = ResponseParser.parseDouble(longitude)

    fun getLatLngLocation(): LatLng = LatLng(getLatitude(), getLongitude())

    fun getDoubleDuration(): Double {

        var minutes = 0.0

        // A null duration or the text "Unknown" gives 0.0, which getFormattedDuration shows as
        // "Unknown".
        if (duration == null || duration == "Unknown") return minutes

        if (duration is String) {

            if (!TextUtils.isEmpty(duration)) {

                minutes = duration!!.toDouble()
            }

        } else {
            minutes = duration!!.toDouble()
        }

        return minutes

    }

    /**
     * Under an hour it shows minutes; otherwise it shows hours rounded up to one decimal: 45 gives
     * "45 mins", 60 gives "1 hr" and 125 gives 2.083 hours, shown as "2.1 hrs".
     */
    fun getFormattedDuration(): String {

        val minutes = getDoubleDuration()

        return when {
            minutes == 0.0 -> {
                "Unknown"
            }
            minutes < 60 -> {
                "${roundNumber(minutes)} mins"
            }
            minutes == 60.0 -> {
                "1 hr"
            }
            else -> {
                "${roundNumber((minutes / 60.0))} hrs"
            }
        }

    }

    /**
     * Rounds to one decimal place, so for example 2.46 gives 2.5.
     */
    private fun getMilesDistance(): Double = BigDecimal(ResponseParser.parseDouble(distanceMiles)).setScale(1, RoundingMode.HALF_DOWN).toDouble()

    private fun getKmDistance(): Double = BigDecimal(ResponseParser.parseDouble(distanceKms)).setScale(1, RoundingMode.HALF_DOWN).toDouble()

    /**
     * The preference defaults to "true", so miles is used unless the user has chosen kilometres.
     */
    fun getDistance(): Double = if (Prefs.getBoolean("set_to_miles", "true")) getMilesDistance() else getKmDistance()

    fun getFormattedDistance(): String {

        return when {

            Prefs.getBoolean("set_to_miles", "true") -> {
                when {
                    // Only an exact 1.0 after rounding takes the singular; 0.96 rounds to 1.0 and
                    // shows as "1 mile".
                    getDistance() == 1.0 -> "1 mile"
                    else -> "${roundNumber(getDistance())} miles"
                }
            }
            else -> {
                when {
                    getDistance() == 1.0 -> "1 km"
                    else -> "${roundNumber(getDistance())} kms"
                }
            }
        }

    }

    /**
     * The pattern "#.#" with CEILING keeps at most one decimal, rounds up and drops a trailing
     * zero, so 2.04 gives "2.1" and 3.0 gives "3".
     */
    fun roundNumber(number: Double): String {

        val df = DecimalFormat("#.#")
        df.roundingMode = RoundingMode.CEILING

        return df.format(number)

    }

    fun getFormattedSubtitle(resources: Resources): Spannable {

        var routeStartingString: String = startPoint

        // An empty start point shows as "N/A", so the text after the label is never empty.
        if (routeStartingString.isEmpty()) routeStartingString = "N/A"

        val spannable = SpannableString("Starting Point: $routeStartingString")

        // The label span ends at 16, the length of "Starting Point:" plus one, so the colon and
        // the space after it are black.
        spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.black, null)), 0, "Starting Point:".length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The rest of the text, from index 16 to the end, is the start point coloured ocean.
        spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.ocean, null)), "Starting Point:".length + 1, "Starting Point: $routeStartingString".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable

    }

    fun setSavedDate(){

        savedDate = LocalDateTime.now()

    }

    /**
     * Reads a nested savedDate object holding date (day, month, year) and time (hour, minute,
     * second) objects, and builds a date and time string that matches the formatter below.
     */
    fun parseSavedDate(json: JSONObject) {
        try {

            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            // A missing key throws JSONException, which is swallowed without a message and leaves
            // savedDate unchanged.
            val savedDateObj = json.get("savedDate") as JSONObject

            val date = savedDateObj.get("date") as JSONObject

            val time = savedDateObj.get("time") as JSONObject

            // If day or month is not an Int, the cast throws ClassCastException, which the general
            // handler logs.
            val datePipe = "${DateUtils.getDayString(date.get("day") as Int)}-${DateUtils.getMonthString(date.get("month") as Int)}-${date.get("year")}"

            val timePipe = "${time.get("hour")}:${time.get("minute")}:${time.get("second")}"

            savedDate = LocalDateTime.parse("$datePipe $timePipe", formatter)

        } catch (e: JSONException) {

        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "parseSavedDate: There was an error parsing the route saved date, e = $e")
        }

    }

    /**
     * Each submit starts a background fetch into Glide's disk cache; the returned futures are not
     * kept, so this returns without waiting and never receives the bitmaps.
     */
    fun saveImages(context: Context) {

        var requestOptions = RequestOptions()
        // ALL keeps both the source data and the decoded result on disk, so later loads of these
        // URLs can be served from the cache.
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

        imagesPath.forEach {
            Glide.with(context)
                    .asBitmap()
                    .load(it)
                    .apply(requestOptions)
                    .submit()
        }

    }


}
