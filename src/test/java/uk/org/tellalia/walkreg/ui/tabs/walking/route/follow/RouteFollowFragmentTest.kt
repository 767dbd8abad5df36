/*
 * Checks following a route from its details screen. The map draws the path and waypoints, and the
 * info panel steps between waypoints by arrow, by swipe or by a map tap. The location button
 * recentres on the device, and the layer dialog switches the base map. A second test trims the
 * route file to one waypoint and checks that both map screens centre on it. The title and the
 * TextSwitcher's description are read after each step.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.follow

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.components.MapLayerDialog
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment

class RouteFollowFragmentTest : AppTest() {

    /** A touch from [fromX] to [toX] across [view], quick enough to fling. */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        // Sends three events 20 ms apart at y=10: a down, a move halfway, and an up, 40 ms in all.
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to (fromX + toX) / 2, MotionEvent.ACTION_UP to toX).forEachIndexed { i, (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 10f, 0))
        }
    }

    /** The switcher's last text: Robolectric's ViewAnimator shadow keeps its own displayed index, so each new text lands in the real next view. */
    private fun shownText(switcher: TextSwitcher) = (switcher.nextView as TextView).text.trim()

    @Test
    fun followingARouteShowsItsPathAndMovesBetweenWaypoints() {
        setting("home_page_promote", "routes")
        deviceAt(51.45, -2.59)
        val main = signIn()
        tapHomeCard(main, "Mill Stream Circular")
        shownDetails<RouteDetailsFragment>(main).requireView().findViewById<View>(R.id.route_details_follow_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        val screen = shownDetails<RouteFollowFragment>(main).requireView()
        val mapView = screen.findViewById<MapView>(R.id.route_map_map)
        val title = screen.findViewById<TextView>(R.id.route_map_info_title)
        val description = screen.findViewById<TextSwitcher>(R.id.route_map_info_description)
        // The map counts as ready when its style has loaded and the panel shows the first
        // waypoint.
        val map = readyMap(mapView) { it.style != null && title.text.toString() == "Waypoint 1" }
        val style = map.style!!
        // This route has six path points and three waypoint features.
        assertEquals(6, (style.getSourceAs<GeoJsonSource>("path-source")!!.querySourceFeatures(null)[0].geometry() as LineString).coordinates().size)
        assertEquals(3, style.getSourceAs<GeoJsonSource>("wayPoint-source")!!.querySourceFeatures(null).size)
        assertEquals("From the car park take the path beside the mill stream.", shownText(description))

        val panel = screen.findViewById<View>(R.id.route_map_info_description_scrollview)
        val waypoints = mutableListOf<String>()
        // The right arrow goes from 1 to 2, a leftward swipe from 2 to 3, the left arrow from 3 to
        // 2, and a rightward swipe from 2 to 1. A tap near waypoint 3 then selects it.
        screen.findViewById<View>(R.id.route_map_arrow_right).performClick()
        waypoints += title.text.toString()
        swipe(panel, 280f, 30f)
        waypoints += title.text.toString()
        screen.findViewById<View>(R.id.route_map_arrow_left).performClick()
        waypoints += title.text.toString()
        swipe(panel, 30f, 280f)
        waypoints += title.text.toString()
        // The tap is 5 px right of and below waypoint 3's screen point, so selection must accept a
        // near miss.
        val near = map.projection.toScreenLocation(LatLng(51.4630, -2.5850))
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, near.x + 5, near.y + 5, 0))
        }
        waypoints += title.text.toString()
        assertEquals(listOf("Waypoint 2", "Waypoint 3", "Waypoint 2", "Waypoint 1", "Waypoint 3"), waypoints)
        assertEquals("Leave the woods by the stile and follow the field edge back to the mill.", shownText(description))

        screen.findViewById<View>(R.id.route_map_fab_user_location).performClick()
        // The user-location button centres the camera on the device position set by deviceAt;
        // positions are compared as printed text.
        assertEquals(LatLng(51.45, -2.59).toString(), map.cameraPosition.target.toString())

        screen.findViewById<View>(R.id.route_map_fab_map_view).performClick()
        val dialog = shownDialog<MapLayerDialog>(main).requireView()
        val rows = dialog.findViewById<RecyclerView>(R.id.mapLayerDialogList)
        waitFor { rows.childCount == 3 }
        (0 until 3).map(rows::getChildAt).first { it.findViewById<TextView>(R.id.dialogListItemLayerName).text.toString() == "OS Maps" }.performClick()
        dialog.findViewById<View>(R.id.mapLayerDialogFirstButton).performClick()
        assertEquals(listOf("none", "none", "visible"), listOf("satellite", "outdoors", "os-maps").map { style.getLayer(it)!!.visibility.value })
        // Exactly one line with the session entry may be logged after the whole run.
        assertEquals(1, data.resolve("usage_log.txt").readLines().count { " session user=1000001 " in it })
    }

    @Test
    fun aRouteWithOneWaypointIsCentredOnItInItsDetailsAndWhenFollowed() {
        val file = data.resolve("routes/501.geojson")
        // Drops the lines naming waypoints 2 and 3, then removes the comma left before the closing
        // bracket so the file stays valid JSON.
        file.writeText(file.readLines().filterNot { "\"name\": \"2\"" in it || "\"name\": \"3\"" in it }.joinToString("\n").replace("}},\n]}", "}}\n]}"))
        setting("home_page_promote", "routes")
        deviceAt(51.45, -2.59)
        val main = signIn()
        tapHomeCard(main, "Mill Stream Circular")
        val details = shownDetails<RouteDetailsFragment>(main).requireView()
        // With one waypoint, the first waypoint layer is the one to wait for.
        val detailsMap = readyMap(details.findViewById(R.id.route_details_map)) { it.style?.getLayer("wayPoints-layer-1") != null }
        // Both the details map and the follow map must centre on the single remaining waypoint.
        assertEquals(LatLng(51.4545, -2.5879).toString(), detailsMap.cameraPosition.target.toString())

        details.findViewById<View>(R.id.route_details_follow_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        val screen = shownDetails<RouteFollowFragment>(main).requireView()
        val map = readyMap(screen.findViewById(R.id.route_map_map)) { it.style != null && screen.findViewById<TextView>(R.id.route_map_info_title).text.toString() == "Waypoint 1" }
        assertEquals(LatLng(51.4545, -2.5879).toString(), map.cameraPosition.target.toString())
    }
}
