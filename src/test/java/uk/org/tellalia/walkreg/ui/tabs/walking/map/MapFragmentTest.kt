/*
 * Checks the walking map's filter screen, sort dialog and base-map layer dialog on near-me
 * searches from a fixed device location. filter() opens the WalkingFilter activity, lets the test
 * change it, applies it, and passes its result back to the main activity through receiveResult.
 * The sort test runs six options through one loop and then switches the visible map layer. The
 * usage log must show the session line.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jaygoo.widget.RangeSeekBar
import com.skydoves.expandablelayout.ExpandableLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.components.MapLayerDialog
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.WalkingFilter

@Config(qualifiers = "h2000dp")
class MapFragmentTest : AppTest() {

    @Test
    fun filterPagesNarrowTheResults() {
        deviceAt(51.3811, -2.3590)
        val main = signIn()
        val walks = nearMe(main, R.id.tab_walking_tablayout_walks)
        // This is the near-me order from the device position set above.
        assertEquals(listOf("Evening Stroll", "Valley Villages", "Riverside Loop", "Hilltop Ridge Walk"), resultTitles(walks))

        filter(main, walks) {
            val days = view<RecyclerView>(it, R.id.walking_filter_datePage_weekdays_list)
            waitFor { days.childCount == 7 }
            // Picks the fourth weekday row (index 3), then switches to page 1 to limit the length
            // to 0–6 miles.
            days.getChildAt(3).performClick()
            it.findViewById<TabLayout>(R.id.walking_filter_tabLayout).getTabAt(1)!!.select()
            view<RangeSeekBar>(it, R.id.filter_length_page_miles).setProgress(0f, 6f)
        }
        assertEquals(listOf("Riverside Loop"), resultTitles(walks))
        // The badge counts the two filters applied: one day and one length range.
        assertEquals("2", walks.requireView().findViewById<TextView>(R.id.fragmentMapToolbarFilterBadge).text.toString())

        val routes = nearMe(main, R.id.tab_walking_tablayout_routes)
        filter(main, routes) {
            it.findViewById<TabLayout>(R.id.walking_filter_tabLayout).getTabAt(1)!!.select()
            // Expanding the facilities section lays out its list in the second layout, and the
            // third facility is then chosen.
            val facilities = view<ExpandableLayout>(it, R.id.filter_facilities_container).apply { parentLayout.performClick() }.secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list)
            waitFor { facilities.childCount == 3 }
            facilities.getChildAt(2).performClick()
        }
        assertEquals(listOf("Ridge and Beacon"), resultTitles(routes))
    }

    @Test
    fun sortReordersTheListAndTheLayerDialogSwitchesTheBaseMap() {
        deviceAt(51.3811, -2.3590)
        val main = signIn()
        val walks = nearMe(main, R.id.tab_walking_tablayout_walks)
        resultTitles(walks)
        // Each pair gives a sort option's label and the title order it must produce. Grade and
        // Shortest Length give the same order as Duration for these four walks.
        for ((option, order) in listOf(
            "Date" to listOf("Riverside Loop", "Valley Villages", "Evening Stroll", "Hilltop Ridge Walk"),
            "Duration" to listOf("Evening Stroll", "Riverside Loop", "Valley Villages", "Hilltop Ridge Walk"),
            "Grade" to listOf("Evening Stroll", "Riverside Loop", "Valley Villages", "Hilltop Ridge Walk"),
            "Longest Length" to listOf("Hilltop Ridge Walk", "Valley Villages", "Riverside Loop", "Evening Stroll"),
            "Shortest Length" to listOf("Evening Stroll", "Riverside Loop", "Valley Villages", "Hilltop Ridge Walk"),
            "Nearest to Me" to listOf("Evening Stroll", "Valley Villages", "Riverside Loop", "Hilltop Ridge Walk"))) {
            walks.requireView().findViewById<View>(R.id.fragmentMapToolbarSortContainer).performClick()
            val dialog = shownDialog<CustomSelectionDialog>(main)
            val rows = dialog.requireView().findViewById<RecyclerView>(R.id.dialogList)
            waitFor { rows.childCount == 6 }
            (0 until rows.childCount).map(rows::getChildAt).first { it.findViewById<TextView>(R.id.dialogListItemText).text == option }.performClick()
            dialog.requireView().findViewById<View>(R.id.dialogButton).findViewById<View>(R.id.ramblerButtonBackground).performClick()
            // The option label is the assertion message, so a failure names the sort that broke.
            assertEquals(option, order, resultTitles(walks))
        }

        val style = walks.presenter!!.getMapboxMap()!!.style!!
        // Before any choice, only the outdoors layer is visible.
        assertEquals(listOf("none", "visible", "none"), listOf("satellite", "outdoors", "os-maps").map { style.getLayer(it)!!.visibility.value })
        walks.requireView().findViewById<View>(R.id.fab_map_view).performClick()
        val layers = shownDialog<MapLayerDialog>(main)
        val rows = layers.requireView().findViewById<RecyclerView>(R.id.mapLayerDialogList)
        waitFor { rows.childCount == 3 }
        // Row 2 is picked, and after confirming, only os-maps is visible.
        rows.getChildAt(2).performClick()
        layers.requireView().findViewById<View>(R.id.mapLayerDialogFirstButton).performClick()
        assertEquals(listOf("none", "none", "visible"), listOf("satellite", "outdoors", "os-maps").map { style.getLayer(it)!!.visibility.value })
        assertTrue(File(data, "usage_log.txt").readText().contains("session user=1000001"))
    }

    private fun nearMe(main: MainActivity, tab: Int) =
        searchWalks(main, tab) { openSearch(it); it.findViewById<View>(R.id.tab_walking_container_search_userlocation).performClick() }

    /** Opens the filter screen from [map], lets [choose] work on it, applies it and hands its result back. */
    private fun filter(main: MainActivity, map: MapFragment, choose: (WalkingFilter) -> Unit) {
        map.requireView().findViewById<View>(R.id.fragmentMapToolbarFilterBtn).performClick()
        val screen = next(WalkingFilter::class.java)
        choose(screen)
        screen.findViewById<View>(R.id.walking_filter_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        // Applying must finish the filter screen; its result code and intent are then delivered to
        // main as an activity result.
        assertTrue(screen.isFinishing)
        shadowOf(main).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun <T : View> view(screen: Activity, id: Int): T {
        // isShown requires the view to be attached and visible with all ancestors visible, so
        // pages selected by tab are ready before use.
        waitFor { screen.findViewById<T>(id)?.isShown == true }
        return screen.findViewById(id)
    }
}
