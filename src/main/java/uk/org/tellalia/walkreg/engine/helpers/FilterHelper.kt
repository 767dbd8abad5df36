/*
 * Decides whether a route or a walk listing passes the filters the user has chosen. Each filter is
 * read as a keyed string from FilterListHelper and turned into numbers, enum constants or dates.
 * checkFilter is the entry point: routes go through the length checks and then the feature checks,
 * and walks go through the date checks and then the length checks. Each stage runs only while the
 * item still passes. The private getters keep no state and reread the current filters on every
 * call, so a result reflects the filter list at the moment of the call. getDistanceText and
 * getTimeText build the labels for the two range sliders.
 */
package uk.org.tellalia.walkreg.engine.helpers

import com.mapbox.mapboxsdk.geometry.LatLng
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.utils.Prefs
import java.util.Locale

object FilterHelper {
    val TAG: String = FilterHelper::class.java.canonicalName

    /**
     * Returns the search radius in metres, or -1 when nothing follows the four-character key of
     * the area filter. Example: a value of 5 gives 5 * 1610 = 8050 metres.
     */
    private fun getAreaFilterItem(): Int {
        var distanceFilter = -1
        FilterListHelper.getFilter("area").apply {
            val distFilter = subSequence(4, length).toString()
            if (distFilter.isNotBlank()) {
                // Miles to metres
                distanceFilter = (distFilter.toInt() * 1610.0f).toInt()
            }
        }
        return distanceFilter
    }

    /**
     * Returns [min, max] route length, where -1 in either slot leaves that side open. The range
     * 0-10 covers the full slider span and leaves both slots at -1.
     */
    private fun getRouteLengthFilterItem(): ArrayList<Int> {
        val lengthFilter = ArrayList<Int>()
        lengthFilter.add(-1)
        lengthFilter.add(-1)
        FilterListHelper.getFilter("miles").apply {
            // Drops the first five characters, which hold the key, and splits the rest on dashes,
            // so a value of 2-6 becomes ["2", "6"].
            val distRange = subSequence(5, length).split("-")
            if (!distRange.isNullOrEmpty() && distRange.size >= 2 && (distRange[0] != "0" || distRange[1] != "10")) {
                // Example: ["2", "6"] fails the first two tests and reaches the last branch, which
                // sets min 2 and max 6.
                if (distRange[0] == "0" && distRange[1] < "10") {
                    lengthFilter[1] = distRange[1].toInt()
                } else if (distRange[0] > "0" && distRange[1] == "10") {
                    lengthFilter[0] = distRange[0].toInt()
                } else {
                    lengthFilter[0] = distRange[0].toInt()
                    lengthFilter[1] = distRange[1].toInt()
                }
            }
        }
        return lengthFilter
    }

    /**
     * Parses the hours filter the same way as the length filter, but multiplies each bound by 60
     * before storing it. Example: a value of 1-3 gives [60.0, 180.0], and 0-10 leaves [-1.0,
     * -1.0].
     */
    private fun getRouteTimeLength(): ArrayList<Double> {
        val lengthFilter = ArrayList<Double>()
        lengthFilter.add(-1.0)
        lengthFilter.add(-1.0)
        FilterListHelper.getFilter("hours").apply {
            val distRange = subSequence(5, length).split("-")
            if (!distRange.isNullOrEmpty() && distRange.size >= 2 && (distRange[0] != "0" || distRange[1] != "10")) {
                if (distRange[0] == "0" && distRange[1] < "10") {
                    lengthFilter[1] = (distRange[1].toInt() * 60).toDouble()
                } else if (distRange[0] > "0" && distRange[1] == "10") {
                    lengthFilter[0] = (distRange[0].toInt() * 60).toDouble()
                } else {
                    lengthFilter[0] = (distRange[0].toInt() * 60).toDouble()
                    lengthFilter[1] = (distRange[1].toInt() * 60).toDouble()
                }
            }
        }
        return lengthFilter
    }

    /**
     * Builds the distance slider label in miles or kilometres, depending on the set_to_miles
     * preference, which counts as true when unset. Values are truncated to whole numbers. A left
     * value from 1 up to but below 2 takes the singular unit, and a right value of exactly 10
     * shows as 10+ to mark the open top of the slider. Example: (1.0, 10.0) in miles gives "1 mile
     * - 10+ miles".
     */
    fun getDistanceText(leftValue: Float, rightValue: Float): String {
        var distText = ""
        if (Prefs.getBoolean("set_to_miles", "true")) {
            if (leftValue < 1.0f) distText = leftValue.toInt().toString() + " miles"
            else if (leftValue < 2.0f) distText = leftValue.toInt().toString() + " mile"
            else distText = leftValue.toInt().toString() + " miles"
            if (rightValue == 10.0f) {
                distText += " - " + rightValue.toInt().toString() + "+ miles"
            } else {
                distText += " - " + rightValue.toInt().toString() + " miles"
            }
        } else {
            if (leftValue < 1.0f) distText = leftValue.toInt().toString() + " kms"
            else if (leftValue < 2.0f) distText = leftValue.toInt().toString() + " km"
            else distText = leftValue.toInt().toString() + " kms"
            if (rightValue == 10.0f) {
                distText += " - " + rightValue.toInt().toString() + "+ kms"
            } else {
                distText += " - " + rightValue.toInt().toString() + " kms"
            }
        }
        return distText
    }

    /**
     * Builds the duration label the same way, always in hours; left values up to 1 use the
     * singular. Example: (3.0, 5.0) gives "3 hours - 5 hours".
     */
    fun getTimeText(leftValue: Float, rightValue: Float): String {
        var timeText = ""
        if (leftValue <= 1) timeText = leftValue.toInt().toString() + " hour"
        else timeText = leftValue.toInt().toString() + " hours"
        if (rightValue == 10.0f) {
            timeText += " - " + rightValue.toInt().toString() + "+ hours"
        } else {
            timeText += " - " + rightValue.toInt().toString() + " hours"
        }
        return timeText
    }

    /**
     * Returns true for circular only, false for linear only and null when no shape filter is set.
     * If both are set, circular wins.
     */
    private fun routeShapeFilter(): Boolean? {
        var filterRouteType: Boolean? = null
        if (FilterListHelper.getFilter("circular").isNotEmpty()) filterRouteType = true
        else if (FilterListHelper.getFilter("linear").isNotEmpty()) filterRouteType = false
        return filterRouteType
    }

    private fun isFilteredByPublicTransport(): Boolean {
        return FilterListHelper.getFilter("pta").isNotEmpty()
    }

    /**
     * Collects every facility filter. Non-letters left after the key are stripped and the rest is
     * lowercased to match an enum constant name, so a name that matches no constant makes valueOf
     * throw.
     */
    private fun getFacilitiesFilterItems(): ArrayList<RouteInfo.FACILITIES> {
        val facilitiesFilter = ArrayList<RouteInfo.FACILITIES>()
        FilterListHelper.currentFilters.forEach {
            if (it.contains("facilities")) {
                val inputString = it.substring(11, it.length).replace("[^A-Za-z]".toRegex(), "")
                val facilitiesString = inputString.toLowerCase()
                val selectedFacilities = RouteInfo.FACILITIES.valueOf(facilitiesString)
                facilitiesFilter.add(selectedFacilities)
            }
        }
        return facilitiesFilter
    }

    /**
     * Works like the facilities getter, for surroundings.
     */
    private fun getSurroundingsFilterItems(): ArrayList<RouteInfo.SURROUNDINGS> {
        val surroundingsFilter = ArrayList<RouteInfo.SURROUNDINGS>()
        FilterListHelper.currentFilters.forEach {
            if (it.contains("surroundings")) {
                val inputString = it.substring(12, it.length).replace("[^A-Za-z]".toRegex(), "")
                val surroundingsString = inputString.toLowerCase()
                val selectedSurroundings = RouteInfo.SURROUNDINGS.valueOf(surroundingsString)
                surroundingsFilter.add(selectedSurroundings)
            }
        }
        return surroundingsFilter
    }

    /**
     * Works like the facilities getter, for themes.
     */
    private fun getThemesFilterItems(): ArrayList<RouteInfo.THEMES> {
        val themesFilter = ArrayList<RouteInfo.THEMES>()
        FilterListHelper.currentFilters.forEach {
            if (it.contains("themes")) {
                val inputString = it.substring(7, it.length).replace("[^A-Za-z]".toRegex(), "")
                val themesString = inputString.toLowerCase()
                val selectedThemes = RouteInfo.THEMES.valueOf(themesString)
                themesFilter.add(selectedThemes)
            }
        }
        return themesFilter
    }

    /**
     * Each weekday filter carries its day number as the second dash-separated field, and the list
     * gets one entry per selected day.
     */
    fun getWeekDaysFilterItems(): ArrayList<Int> {
        val weekDaysFilter = ArrayList<Int>()
        FilterListHelper.currentFilters.forEach {
            if (it.contains("weekdays")) {
                weekDaysFilter.add(it.split("-")[1].toInt())
            }
        }
        return weekDaysFilter
    }

    /**
     * Holds the same day numbers as a seven-slot flag array, so each number must lie in 0..6 or
     * the indexing throws.
     */
    fun getWeekDaysFilterBooleans(): Array<Boolean> {
        val weekDaysFilter = Array(7) { _ -> false }
        FilterListHelper.currentFilters.forEach {
            if (it.contains("weekdays")) {
                weekDaysFilter[it.split("-")[1].toInt()] = true
            }
        }
        return weekDaysFilter
    }

    /**
     * True means the item passes every active filter. dataType 0 means
     * a RouteInfo and any other value a WalkInfo. Each later check runs only if the earlier one
     * passed.
     */
    fun checkFilter(dataType: Int, walk: Any, location: LatLng?): Boolean {
        var isSelected: Boolean

        if (dataType == 0) {
            walk as RouteInfo
            isSelected = checkLengthFilters(dataType, walk.getLatLngLocation(), location, walk.getDistance(), walk.getDoubleDuration())
            if (isSelected) isSelected = checkFeaturesFilters(walk)
        } else {
            walk as WalkInfo
            // Walks are checked on dates first. dataType is passed on, and a value of 2 makes
            // checkLengthFilters stop after the radius check.
            isSelected = checkDateFilters(walk)
            if (isSelected) isSelected = checkLengthFilters(dataType, walk.location, location, walk.getDistance(), walk.getDoubleDuration())
        }
        return isSelected
    }

    private fun checkDateFilters(walk: WalkInfo): Boolean {
        var isSelected = true

        // WEEKDAYS FILTER
        val weekDaysFilter = getWeekDaysFilterItems()
        // The ordinal of the threetenbp DayOfWeek runs from Monday 0 to Sunday 6, so weekday
        // filter numbers are read on that scale.
        val walkDayOfWeek = walk.getDate().dayOfWeek.ordinal
        // Selected days are alternatives: the walk passes if its day matches any one of them.
        if (weekDaysFilter.isNotEmpty()) {
            isSelected = false
            weekDaysFilter.forEach {
                if (it == walkDayOfWeek) {
                    isSelected = true
                }
            }
        }

        // SEVEN DAYS FILTER
        if (isSelected && FilterListHelper.getFilter("sevenDays").isNotEmpty()) {
            // Passes only walks strictly before this moment plus seven days; walks already past
            // are not excluded here.
            isSelected = LocalDateTime.now().plusDays(7).compareTo(walk.getDate()) > 0
        }

        // ONE MONTH FILTER
        if (isSelected && FilterListHelper.getFilter("nextMonth").isNotEmpty()) {
            // Same test with one calendar month ahead in place of seven days.
            isSelected = LocalDateTime.now().plusMonths(1).compareTo(walk.getDate()) > 0
        }

        // CALENDAR FILTER
        if (isSelected) {
            // A calendar range applies only when dateFrom has a value, and then dateTo must also
            // parse with the same pattern.
            val dateFromFilter = FilterListHelper.getFilter("dateFrom").removePrefix("dateFrom-")
            if (dateFromFilter.isNotEmpty()) {
                // Filter dates are stored as text such as "05 Mar 24" and read in the UK locale.
                val pattern = DateTimeFormatter.ofPattern("dd MMM yy", Locale.UK)
                val startDate = LocalDate.parse(dateFromFilter, pattern).atStartOfDay()
                val endDate = LocalDate.parse(FilterListHelper.getFilter("dateTo").removePrefix("dateTo-"), pattern).atTime(23, 59)
                // Both ends are strict. The range runs from midnight of the start day to 23:59 of
                // the end day, so a walk at exactly 23:59 on the end day fails.
                isSelected = startDate.compareTo(walk.getDate()) < 0 && walk.getDate().compareTo(endDate) < 0
            }
        }
        return isSelected
    }

    private fun checkLengthFilters(dataType: Int, walkLocation: LatLng, location: LatLng?, distance: Double, duration: Double): Boolean {
        var isSelected: Boolean

        // DISTANCE FILTER
        val walksSearch = Prefs.getString("walks_search", "")
        // Searches set to My Area or My Group skip the radius check entirely.
        isSelected = if (walksSearch == "My Area" || walksSearch == "My Group") {
            true
        } else {
            val distanceFilterItem = getAreaFilterItem()
            // With no location given, the user's map position is the centre. With no radius (-1)
            // every distance passes.
            val myLocation = location ?: MapViewHelper.getUserLatLngLocation()
            distanceFilterItem < 0 || MapViewHelper.getDistance(myLocation, walkLocation) <= distanceFilterItem
        }
        // Items checked with dataType 2 are judged by radius alone; other types go on to the
        // length and time bounds.
        if (dataType == 2) return isSelected

        // ROUTE MILES FILTER
        if (isSelected) {
            val lengthFilterItems = getRouteLengthFilterItem()
            // Compares the bounds from the miles filter with distance as given, with no unit
            // conversion here, and skips any -1 bound. Both ends are inclusive. Example: bounds
            // [2, 6] reject 1.5 and 7 but keep 2 and 6.
            if (lengthFilterItems[0] >= 0 && distance < lengthFilterItems[0]) isSelected = false
            if (lengthFilterItems[1] >= 0 && distance > lengthFilterItems[1]) isSelected = false
        }
        // ROUTE TIME FILTER
        if (isSelected) {
            val durationFilterItems = getRouteTimeLength()
            // Compares the minute bounds from getRouteTimeLength with duration, inclusive at both
            // ends.
            if (durationFilterItems[0] >= 0 && duration < durationFilterItems[0]) isSelected = false
            if (durationFilterItems[1] >= 0 && duration > durationFilterItems[1]) isSelected = false
        }
        return isSelected
    }

    /**
     * Each feature group must be fully met: a route needs every selected facility, surrounding and
     * theme, not just one of them.
     */
    private fun checkFeaturesFilters(route: RouteInfo): Boolean {
        var isSelected: Boolean = true

        // PUBLIC TRANSPORT FILTER
        if (isFilteredByPublicTransport()) {
            // With the transport filter on, only routes flagged for public transport pass.
            if (!route.publicTransport) isSelected = false
        }

        // ROUTE SHAPE FILTER (LINEAR & CIRCULAR)
        if (isSelected) {
            val isRouteSelected = routeShapeFilter()
            if (isRouteSelected != null) {
                // Rejects a route whose circular flag disagrees with the chosen shape.
                if (if (isRouteSelected) !route.circular else route.circular) isSelected = false
            }
        }

        // FEATURES FILTER
        if (isSelected) {
            val facilitiesFilterItems = getFacilitiesFilterItems()
            if (facilitiesFilterItems.isNotEmpty()) {
                facilitiesFilterItems.forEach {
                    if (!route.facilities.contains(it)) isSelected = false
                }
            }
        }

        // SURROUNDINGS FILTER
        if (isSelected) {
            val surroundingsFilterItems = getSurroundingsFilterItems()
            if (surroundingsFilterItems.isNotEmpty()) {
                surroundingsFilterItems.forEach {
                    if (!route.surroundings.contains(it)) isSelected = false
                }
            }
        }

        // THEMES FILTER
        if (isSelected) {
            val themesFilterItems = getThemesFilterItems()
            if (themesFilterItems.isNotEmpty()) {
                themesFilterItems.forEach {
                    if (!route.themes.contains(it)) isSelected = false
                }
            }
        }
        return isSelected
    }
}
