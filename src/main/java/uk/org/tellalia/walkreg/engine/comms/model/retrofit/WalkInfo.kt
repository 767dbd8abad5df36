/*
 * Models one walk or event record that Gson maps from the feed, and turns its raw fields into
 * display values. Loosely typed fields such as the id, distances and coordinates are parsed
 * through ResponseParser on every read, and nothing is cached. When built through its constructor,
 * init parses date and time into dateTime before any getter can read it. The duration and distance
 * text share roundNumber, and distance follows a stored miles-or-kilometres preference.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log

import androidx.core.content.res.ResourcesCompat

import com.google.gson.annotations.SerializedName
import com.mapbox.mapboxsdk.geometry.LatLng

import java.io.Serializable
import java.math.RoundingMode
import java.text.DecimalFormat

import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.utils.Prefs

/**
 * Each parameter maps the feed key named in its SerializedName. Fields typed Any are read only
 * through ResponseParser, which turns them into text or numbers.
 */
class WalkInfo(

    @SerializedName("@WalkID")
    val walkId: Any,
    @SerializedName("@D_grade")
    val grade: String,
    @SerializedName("@Title")
    val title: String,
    @SerializedName("@Date")
    val date: String,
    @SerializedName("@Time")
    val time: String,
    @SerializedName("@Distance_Miles")
    val distanceMiles: Any,
    @SerializedName("@Distance_KM")
    val distanceKm: Any,
    @SerializedName("@Group_Code")
    val groupCode: String,
    @SerializedName("@Latitude")
    val latitude: Any,
    @SerializedName("@Longitude")
    val longitude: Any,
    @SerializedName("@StartingPointDescription")
    val startPoint: String,
    @SerializedName("@Summary")
    val description: String,
    @SerializedName("@WalkDescriptionLong")
    val descriptionLong: String,
    @SerializedName("@FeedType")
    var type: String,
    @SerializedName("@Duration_Minutes")
    var duration: String?,
    @SerializedName("@Display_Name")
    var contactName: String?,
    @SerializedName("@GridRef")
    var gridRef: String?,
    @SerializedName("@Tel")
    var contactNumber: String?,
    @SerializedName("@Postcode")
    var postcode: String?,
    @SerializedName("Images")
    var walkImages: WalkImages?

) : Serializable {

    /**
     * The getter compares grade with the nine WalkGrade names while ignoring case, so "MODERATE"
     * and "moderate" both give MODERATE. Any other text, including an empty grade, gives UNKNOWN.
     */
    internal var difficulty: WalkGrade
        get() {
            return when (grade.toLowerCase()) {
                "Unknown".toLowerCase() -> WalkGrade.UNKNOWN
                "Easy".toLowerCase() -> WalkGrade.EASY
                "Leisurely".toLowerCase() -> WalkGrade.LEISURELY
                "Medium".toLowerCase() -> WalkGrade.MEDIUM
                "Moderate".toLowerCase() -> WalkGrade.MODERATE
                "Technical".toLowerCase() -> WalkGrade.TECHNICAL
                "Difficult".toLowerCase() -> WalkGrade.DIFFICULT
                "Hard".toLowerCase() -> WalkGrade.HARD
                "Strenuous".toLowerCase() -> WalkGrade.STRENUOUS
                else -> WalkGrade.UNKNOWN
            }
        }
        // The grade is derived from the feed value; nothing is stored here
        set(value) {
            when (grade.toLowerCase()) {
                "Unknown".toLowerCase() -> WalkGrade.UNKNOWN
                "Easy".toLowerCase() -> WalkGrade.EASY
                "Leisurely".toLowerCase() -> WalkGrade.LEISURELY
                "Medium".toLowerCase() -> WalkGrade.MEDIUM
                "Moderate".toLowerCase() -> WalkGrade.MODERATE
                "Technical".toLowerCase() -> WalkGrade.TECHNICAL
                "Difficult".toLowerCase() -> WalkGrade.DIFFICULT
                "Hard".toLowerCase() -> WalkGrade.HARD
                "Strenuous".toLowerCase() -> WalkGrade.STRENUOUS
                else -> WalkGrade.UNKNOWN
            }
        }

    /**
     * Stays unset until filledDateTime succeeds. getDate reads it directly, so it must be filled
     * first.
     */
    internal lateinit var dateTime: LocalDateTime
    internal var walkLeader: WalkParticipant? = null

    enum class WalkGrade{
        UNKNOWN,
        EASY,
        LEISURELY,
        MEDIUM,
        MODERATE,
        TECHNICAL,
        DIFFICULT,
        HARD,
        STRENUOUS
    }

    /**
     * Runs at construction so that dateTime exists before any getter reads it.
     */
    init {
        filledDateTime()
        difficulty = WalkGrade.UNKNOWN
    }

    /**
     * The match is exact, so only an uppercase "E" marks an event.
     */
    fun isEvent(): Boolean = type == "E"


    /**
     * Joins date and time with a space and tries up to three parses, each only after the previous
     * one throws. It tries whole seconds first, then seven fractional digits such as
     * "10:30:00.0000000", then the fallback below. If that last step fails, the error is only
     * logged.
     */
    fun filledDateTime() {
        try {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            dateTime = LocalDateTime.parse("$date $time", formatter)
        } catch (e: DateTimeParseException) {
            try {
                val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss.SSSSSSS")
                dateTime = LocalDateTime.parse("$date $time", formatter)
            } catch (e: Exception) {
                try {
                    // Blank time means midnight; any other unparseable time falls back to now
                    val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
                    if (time.isBlank()) {
                        dateTime = LocalDateTime.parse("$date 00:00:00", formatter)
                    } else {
                        dateTime = LocalDateTime.now()
                    }
                } catch (e: Exception) {
                    Log.d("FileUtils", "filledDateTime: There was a problem parsing the date: Date -> $date, Time -> $time")
                }
            }
        }
    }

    fun getWalkId(): String = ResponseParser.parseWalkId(walkId)

    /**
     * Cuts the text at the first dot, so an id rendered as "1234.0" becomes "1234". An id with no
     * dot is returned unchanged.
     */
    fun getFormattedWalkId(): String {
        var walkId = ResponseParser.parseWalkId(walkId)
        if (walkId.contains(".")) {
            walkId = walkId.substring(0, walkId.indexOf("."))
        }
        return walkId
    }

    val location: LatLng
        get() = LatLng(getLatitude(), getLongitude())

    fun getDoubleDuration(): Double = if (duration == null || duration == "Unknown") {
        0.0
    } else if (!TextUtils.isEmpty(duration)) {
        duration!!.toDouble()
    } else {
        0.0
    }

    /**
     * Handles the same cases as getDoubleDuration, but the text must be a whole number: "90.5"
     * makes toInt throw NumberFormatException.
     */
    fun getDuration(): Int = if (duration == null || duration == "Unknown") {
        0
    } else {
        if (!TextUtils.isEmpty(duration)) {
            duration!!.toInt()
        } else {
            0
        }
    }

    /**
     * A zero or missing duration shows "Unknown", and anything under 60 shows in minutes. Exactly
     * 60 gives "1 hr", and longer durations show in hours rounded up to one decimal: 90 gives "1.5
     * hrs", while 61 gives about 1.017, which shows as "1.1 hrs".
     */
    fun getFormattedDuration() = if (getDoubleDuration() == 0.0) {
        "Unknown"
    } else if (getDoubleDuration() < 60) {
        "${roundNumber(getDoubleDuration())} mins"
    } else if (getDoubleDuration() == 60.0) {
        "1 hr"
    } else {
        "${roundNumber((getDoubleDuration() / 60))} hrs"
    }

    private val milesDistance: Double
        get() = ResponseParser.parseDouble(distanceMiles)

    private val kmDistance: Double
        get() = ResponseParser.parseDouble(distanceKm)

    /**
     * Returns miles when Prefs reports set_to_miles as true, otherwise kilometres. Both are parsed
     * from the raw feed values on each call.
     */
    fun getDistance() = if (Prefs.getBoolean("set_to_miles", "true")) milesDistance else kmDistance

    /**
     * Only an exact 1.0 takes the singular unit. Any other value goes through roundNumber, so 1.05
     * miles shows as "1.1 miles".
     */
    fun getFormattedDistance() = if (Prefs.getBoolean("set_to_miles", "true")) {
        if (milesDistance == 1.0) "1 mile" else "${roundNumber(milesDistance)} miles"
    } else {
        if (kmDistance == 1.0) "1 km" else "${roundNumber(kmDistance)} kms"
    }

    fun getLatitude(): Double = ResponseParser.parseDouble(latitude)

    fun getLongitude(): Double = ResponseParser.parseDouble(longitude)

    fun getDate(): LocalDateTime = dateTime

    fun getDifficulty(): WalkGrade = difficulty

    /**
     * Keeps at most one decimal and rounds toward positive infinity: 2.01 gives "2.1" and 3.0
     * gives "3". A DecimalFormat built from a pattern uses the default locale, so the separator
     * may be a comma.
     */
    fun roundNumber(number: Double): String {
        val df = DecimalFormat("#.#")
        df.roundingMode = RoundingMode.CEILING

        return df.format(number)
    }

    /**
     * The locals shadow the properties. The start point gains a trailing newline when present, and
     * a missing postcode or grid ref becomes "N/A". The span offsets below are computed from these
     * same strings, so any change to the label text must keep them in step.
     */
    fun getFormattedSubtitle(resources: Resources): Spannable {
        val startPoint = if (startPoint.isEmpty()) "" else "$startPoint\n"
        val postcode = if (postcode.isNullOrEmpty()) "N/A" else postcode
        val gridRef = if (gridRef.isNullOrEmpty()) "N/A" else gridRef

        val subtitle = "${startPoint}PostCode: $postcode    Grid Ref: $gridRef"
        val str = SpannableString(subtitle)

        // Colours the whole subtitle ocean first, and the two black spans below are then laid over
        // the label ranges.
        str.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.ocean,
                    null
                )
            ), 0, subtitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Covers only "PostCode: ". With start point "Car park" the prefix is 9 characters long,
        // so the span runs from 9 to 19.
        str.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.black,
                    null
                )
            ), startPoint.length, "PostCode: ".length + startPoint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Starts just after the postcode value and ends after "Grid Ref: ". It covers the four
        // spaces and that label, but not the grid ref value.
        str.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.black,
                    null
                )
            ),
            "${startPoint}PostCode: $postcode".length,
            "${startPoint}PostCode: $postcode    Grid Ref: ".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return str
    }

    /**
     * A null Images block gives an empty list. Otherwise ResponseParser builds a new list on every
     * call, so containsImages and getImagesSize each parse again.
     */
    fun getWalkImages(): ArrayList<String> = walkImages?.let { ResponseParser.getImages(it) } ?: ArrayList(0)

    fun containsImages() = getWalkImages().isNotEmpty()

    fun getImagesSize() = getWalkImages().size

    /**
     * A null or empty contact name is shown as "Contact Organiser".
     */
    fun getWalkContactName(): String = if (contactName.isNullOrEmpty()) "Contact Organiser" else contactName as String

    /**
     * Turns &lt;, &gt; and &amp; back into their characters. It deletes &nbsp; and &quot; outright
     * instead of turning them into a space or a quote.
     */
    fun getLongDescription(): String {
        var desc = if (descriptionLong.isEmpty()) "" else descriptionLong

        val replacements = HashMap<String, String>()

        replacements["&lt;"] = "<"
        replacements["&gt;"] = ">"
        replacements["&amp;"] = "&"
        replacements["&nbsp;"] = ""
        replacements["&quot;"] = ""

        for ((key, value) in replacements){
            desc = desc.replace(key, value)
        }

        return desc
    }

}
