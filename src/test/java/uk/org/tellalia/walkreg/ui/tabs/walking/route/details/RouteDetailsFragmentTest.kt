/*
 * Checks a route's details screen, opened from a home card when the home page promotes routes. It
 * covers the fetched path on the map, the facility icons, images, summary, elevation chart, and
 * the PDF and directions links. The second test changes the password in settings.json so the
 * fetched path fails its digest check; the details still show, but the chart has no data.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.details

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.skydoves.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R

class RouteDetailsFragmentTest : AppTest() {

    @Test
    fun routeDetailsFetchThePathAndShowItsMapChartSectionsAndLinks() {
        setting("home_page_promote", "routes")
        deviceAt(51.4545, -2.5879)
        val main = signIn()
        tapHomeCard(main, "Mill Stream Circular")
        val screen = shownDetails<RouteDetailsFragment>(main).requireView()

        // Waits until the style has a third waypoint layer before reading the path source.
        val map = readyMap(screen.findViewById(R.id.route_details_map)) { it.style?.getLayer("wayPoints-layer-3") != null }
        val path = map.style!!.getSourceAs<GeoJsonSource>("path-source")!!.querySourceFeatures(null)[0].geometry() as LineString
        assertEquals(listOf(51.4545, 51.4580, 51.4611, 51.4660, 51.4630, 51.4545), path.coordinates().map { it.latitude() })

        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.route_details_parking, R.id.route_details_toilet, R.id.route_details_refreshments)
                .map { screen.findViewById<View>(it).visibility })
        // The counter shows the image count, which matches the pager's two items.
        assertEquals("2", screen.findViewById<TextView>(R.id.route_details_image_counter_title).text.toString())
        assertEquals(2, screen.findViewById<ViewPager2>(R.id.route_details_images).adapter!!.itemCount)

        val summary = screen.findViewById<ExpandableLayout>(R.id.route_details_summary)
        summary.parentLayout.performClick()
        assertTrue(summary.isExpanded)
        assertTrue(summary.secondLayout.findViewById<TextView>(R.id.summary_expandable_textview).text.endsWith("Route Creator: Riverside Walkers\n"))
        assertEquals("Bus 7 to Mill Lane; parking at the old mill.",
                screen.findViewById<TextView>(R.id.gettingthere_expandable_textview).text.toString())

        // Miles and feet from the path's elevation [metres along, metres high]
        val profile = screen.findViewById<LineChart>(R.id.profile_expandable_chart).data.getDataSetByIndex(0).let { it as LineDataSet }.values
        // Chart x is miles from metres along the path (×0.6213/1000), and y is feet from metres
        // high (÷0.3048). For example, 900 m along and 18.5 m high become 0.559 mi and 60.7 ft.
        // Both sides are formatted to 3 and 1 decimals, so float rounding does not fail the test.
        val expected = listOf(0.0 to 12.0, 900.0 to 18.5, 1800.0 to 31.0, 2700.0 to 24.5, 3600.0 to 15.0, 5100.0 to 12.0)
        assertEquals(expected.map { (d, h) -> "%.3f,%.1f".format(d * 0.6213 / 1000, h / 0.3048) }, profile.map { "%.3f,%.1f".format(it.x, it.y) })

        screen.findViewById<View>(R.id.route_details_pdf_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        // The PDF link ends with the route id, 501.
        assertEquals("http://127.0.0.1:8765/pdf/501", nextIntent(Intent.ACTION_VIEW).dataString)
        screen.findViewById<View>(R.id.mapListItemDetailsLocation).performClick()
        // Directions target the route's start point as the destination address.
        assertEquals("http://maps.google.com/maps?daddr=51.4545,-2.5879", nextIntent(Intent.ACTION_VIEW).dataString)
    }

    @Test
    fun aPathRefusedByTheDigestCheckLeavesTheDetailsWithoutPathOrChart() {
        // A different password makes the fetched path fail the digest check.
        data.resolve("settings.json").let { it.writeText(it.readText().replace("\"YOUR_PASSWORD\"", "\"another-password\"")) }
        setting("home_page_promote", "routes")
        deviceAt(51.4545, -2.5879)
        val main = signIn()
        tapHomeCard(main, "Mill Stream Circular")
        val screen = shownDetails<RouteDetailsFragment>(main).requireView()

        assertEquals("Mill Stream Circular", screen.findViewById<TextView>(R.id.mapListItemDetailsTitle).text.toString())
        // With the path refused, the chart gets no data, but the route title still shows.
        assertNull(screen.findViewById<LineChart>(R.id.profile_expandable_chart).data)
    }
}
