/*
 * Checks walk, event and route searches from the walking tab: text, group, area and near-me
 * searches, the map pins and list they produce, and the location permission flow. A Robolectric
 * shadow replaces Geocoder, so place lookups resolve only names listed in DeviceGeocoder.places,
 * and the shadow records each query for later checks. The local helpers type a query, read pin ids
 * from the map's marker source, tap a map point and grant permission requests.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.tabs.walking.map.MapFragment

/**
 * Runs on a 2000dp-tall screen; result lists are read from laid-out children, so the tall screen
 * fits more rows.
 */
@Config(shadows = [WalkingTabFragmentTest.DeviceGeocoder::class], qualifiers = "h2000dp")
class WalkingTabFragmentTest : AppTest() {

    /** Plays the device's geocoder service: it knows the places a test names, and keeps what it was asked. */
    @Implements(Geocoder::class)
    class DeviceGeocoder {
        /**
         * This is static state shared by every test in the JVM. asked is cleared before each test,
         * but places is only overwritten, so names added in one test remain in the next.
         */
        companion object {
            val places = HashMap<String, LatLng>()
            val asked = ArrayList<String>()
        }

        @Implementation
        fun getFromLocationName(name: String, max: Int): List<Address> {
            asked.add(name)
            return listOfNotNull(places[name]?.let { Address(Locale.UK).apply { latitude = it.latitude; longitude = it.longitude } })
        }
    }

    @Before
    fun places() {
        DeviceGeocoder.asked.clear()
        DeviceGeocoder.places["Bath UK"] = LatLng(51.3811, -2.3590)
    }

    @Test
    fun textSearchShowsRoutesOnTheMapAndInTheListNearestFirst() {
        val map = searchWalks(signIn(), R.id.tab_walking_tablayout_routes) { it.type("Bath") }

        assertEquals("Routes: Bath", map.requireView().findViewById<TextView>(R.id.fragmentMapToolbarTitle).text.toString())
        // Pin order matches the list order below: 503 is Canal Towpath and 501 is Mill Stream
        // Circular.
        assertEquals(listOf("503", "501", "502"), pins(map))
        // The tap lands on Canal Towpath's pin and opens its callout.
        tapPin(map, LatLng(51.3801, -2.359))
        assertEquals(View.VISIBLE, map.requireView().findViewById<View>(R.id.tabWalkMapCalloutContainer).visibility)
        assertEquals("Canal Towpath", map.requireView().findViewById<TextView>(R.id.tabWalkMapCalloutTitle).text.toString())
        assertEquals(listOf("Canal Towpath", "Mill Stream Circular", "Ridge and Beacon"), resultTitles(map))
    }

    @Test
    fun walksEventsGroupAreaAndNearMeSearches() {
        val main = signIn()
        assertEquals(listOf("2002", "2001", "1001", "1002"), pins(searchWalks(main, R.id.tab_walking_tablayout_walks) { it.type("Bath") }))
        assertEquals(listOf("1003"), pins(searchWalks(main, R.id.tab_walking_tablayout_events) { it.type("Bath") }))
        assertEquals(listOf("1001", "1002"), pins(searchWalks(main, R.id.tab_walking_tablayout_walks) { it.findViewById<View>(R.id.tab_walking_container_group_btn).performClick() }))
        assertEquals(listOf("1001", "2001", "2002", "1002"), pins(searchWalks(main, R.id.tab_walking_tablayout_walks) { it.findViewById<View>(R.id.tab_walking_container_area_btn).performClick() }))

        // With the device elsewhere, near-me orders the routes differently from the Bath search,
        // and the geocoder must never be asked for the user location.
        deviceAt(51.4702, -2.6201)
        val nearMe = searchWalks(main, R.id.tab_walking_tablayout_routes) { openSearch(it); it.findViewById<View>(R.id.tab_walking_container_search_userlocation).performClick() }
        assertEquals("Routes: Near Me", nearMe.requireView().findViewById<TextView>(R.id.fragmentMapToolbarTitle).text.toString())
        assertEquals(listOf("502", "501", "503"), pins(nearMe))
        assertFalse(DeviceGeocoder.asked.contains("User Location UK"))

        // An empty query runs no search and raises a toast instead.
        walksTab(main, R.id.tab_walking_tablayout_walks).type("")
        assertEquals("Please enter a valid search query to continue.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nearMeAsksForTheLocationAndSearchesOnceItIsGranted() {
        val main = signIn()
        answerPermissions(main) // the phone state request made at launch
        val map = searchWalks(main, R.id.tab_walking_tablayout_routes) {
            openSearch(it)
            it.findViewById<View>(R.id.tab_walking_container_search_userlocation).performClick()
            // The location is set after the tap but before the grant, so the search must run only
            // once the permission result arrives.
            deviceAt(51.4702, -2.6201)
            assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), answerPermissions(main))
        }
        assertEquals(listOf("502", "501", "503"), pins(map))
    }

    /** Grants the permissions [main] asks for in the system's dialog, as the user does, and returns them. */
    private fun answerPermissions(main: Activity): List<String> {
        // Pulls started-for-result intents until the permission request is reached. Earlier
        // intents are consumed and dropped, and first throws if no request is found.
        val asked = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Answers with every requested permission granted, in the extras from which the request's
        // result is read.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        return names.toList()
    }

    private fun View.type(text: String) {
        openSearch(this)
        findViewById<EditText>(R.id.page2_search).setText(text)
        findViewById<View>(R.id.page2_search_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
    }

    /**
     * Fails on the !! if the presenter, map or style is not ready. Each feature's walkId property
     * is its pin id.
     */
    private fun pins(map: MapFragment): List<String> =
        map.presenter!!.getMapboxMap()!!.style!!.getSourceAs<GeoJsonSource>("marker-source-id")!!.querySourceFeatures(null).map { it.getStringProperty("walkId") }

    private fun tapPin(map: MapFragment, at: LatLng) {
        val point = map.presenter!!.getMapboxMap()!!.projection.toScreenLocation(at)
        val mapView = map.requireView().findViewById<MapView>(R.id.tabWalksMap)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point and time make a tap, not a drag.
            mapView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, point.x, point.y, 0))
        }
    }
}
