/*
 * Checks FilterHelper.checkFilter against the signed-in account's results. Filter strings are set
 * through FilterListHelper the same way the filter screen sets them. Each check compares the
 * sorted ids of the results that pass. A fixed point in Bath serves as the position for every
 * check, and the feature labels in Constants are each run through once as a filter.
 */
package uk.org.tellalia.walkreg.engine.helpers

import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.utils.Constants
import uk.org.tellalia.walkreg.engine.utils.Prefs

class FilterHelperTest : AppTest() {

    /**
     * Passed to every checkFilter call, so distance-based filters such as area measure from this
     * point.
     */
    private val bath = LatLng(51.3811, -2.3590)

    /** The ids of the signed-in user's results of [dataType] that pass [filters], set as the filter screen sets them. */
    private fun passing(dataType: Int, vararg filters: String): List<String> {
        // Each call starts from no filters, so no filter set by one assertion carries over into
        // the next.
        FilterListHelper.resetFilters()
        // If a filter starts with area, miles or hours, removeFilter is called with that bare
        // prefix before addFilter, as the filter screen does for these kinds. Other filters are
        // simply added and build up.
        filters.forEach { filter -> listOf("area", "miles", "hours").filter(filter::startsWith).forEach(FilterListHelper::removeFilter); FilterListHelper.addFilter(filter) }
        // Results are identified by route id or walk id depending on their class. They are then
        // sorted so that the assertions do not depend on list order.
        return Engine.instance.tellaliaDataController.getAllResults(dataType).filter { FilterHelper.checkFilter(dataType, it, bath) }
            .map { (it as? RouteInfo)?.getRouteId() ?: (it as WalkInfo).getWalkId() }.sorted()
    }

    @Test
    fun dateLengthAndFeatureRules() {
        signIn()
        assertEquals(listOf("1001", "1002", "2001", "2002"), passing(1))
        assertEquals(listOf("1001", "1002"), passing(1, "weekdays-3"))
        assertEquals(listOf("1001", "2001", "2002"), passing(1, "dateFrom-14 Mar 30", "dateTo-19 Mar 30"))
        assertEquals(listOf<String>(), passing(1, "sevenDays"))
        assertEquals(listOf("2001", "2002"), passing(1, "area10"))
        assertEquals(listOf("1002", "2001"), passing(1, "miles6-10"))
        assertEquals(listOf("2002"), passing(1, "hours0-2"))
        assertEquals(listOf("1003"), passing(2, "miles0-1", "hours0-1"))
        // Once walks_search is set to My Area, the same area10 filter no longer narrows the list,
        // and all four walks pass again.
        Prefs.putString("walks_search", "My Area")
        assertEquals(listOf("1001", "1002", "2001", "2002"), passing(1, "area10"))

        assertEquals(listOf("501", "502"), passing(0, "pta"))
        assertEquals(listOf("501"), passing(0, "circular", "linear"))
        assertEquals(listOf("502", "503"), passing(0, "linear"))
        assertEquals(listOf("501", "503"), passing(0, "surroundings-River / Canal"))
        assertEquals(listOf("502"), passing(0, "facilities-Parking", "facilities-Refreshments", "themes-Architecture"))
        // Every label the features page offers names a feature a route can have.
        Constants.WALKING_FILTER_FACILITIES_LIST.forEach { passing(0, "facilities-$it") }
        // The results of these calls are ignored, so the test passes as long as each call
        // completes without an exception.
        Constants.WALKING_FILTER_SURROUNDINGS_LIST.forEach { passing(0, "surroundings-$it") }
        Constants.WALKING_FILTER_THEMES_LIST.forEach { passing(0, "themes-$it") }
    }
}
