package uk.org.tellalia.walkreg

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LocalServer
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity
import uk.org.tellalia.walkreg.ui.tabs.walking.WalkingTabFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.map.MapFragment

/**
 * Runs the app under Robolectric against the local server of stubs/server, on a fresh copy of its
 * sample data in [data].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var data: File
    lateinit var server: LocalServer

    @Before
    fun startServer() {
        data = Files.createTempDirectory("walkreg-data").toFile()
        File("stubs/server/data").copyRecursively(data)
        server = LocalServer.start(data, 8765)
    }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
        // The next test's Application initialises Firebase again.
        FirebaseApp.clearInstancesForTest()
    }

    /** Lets the main looper and its clock run until [condition] holds, while background work goes on. */
    fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The map of [mapView], once [ready] holds for it. */
    fun readyMap(mapView: MapView, ready: (MapboxMap) -> Boolean): MapboxMap {
        var map: MapboxMap? = null
        mapView.getMapAsync { map = it }
        waitFor { map?.let(ready) == true }
        return map!!
    }

    /** Waits for the app to start an activity of [type] (passing over others, such as permission requests) and starts it. */
    fun <T : Activity> next(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitFor { generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Launches the app and signs in with the sample account by tapping Sign in, as after a first
     * run whose onboarding was done, and returns the main screen it opens.
     */
    fun signIn(): MainActivity {
        Prefs.putBoolean("onBoarding", false)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        next(LoginActivity::class.java).findViewById<View>(R.id.splashScreenButton).performClick()
        return next(MainActivity::class.java)
    }

    /** Gives the remote setting [key] the value [value] (as its default) before the app reads it. */
    fun setting(key: String, value: String) {
        val settings = FirebaseRemoteConfig.getInstance()
        val set = settings.setDefaultsAsync(settings.all.mapValues { it.value.asString() } + (key to value))
        waitFor { set.isComplete }
    }

    /** Puts the device at [latitude], [longitude], location permission granted. */
    fun deviceAt(latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** Taps the card titled [title] in the Home pager of [main], swiping on until it shows. */
    fun tapHomeCard(main: MainActivity, title: String) {
        val pager = main.findViewById<ViewPager>(R.id.homeTabWalks)
        var card: View? = null
        waitFor {
            card = (0 until pager.childCount).map(pager::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.mapListItemDetailsTitle)?.text?.toString() == title }
            if (card == null && pager.childCount > 0) pager.currentItem++
            card != null
        }
        card!!.findViewById<View>(R.id.mapListItemDetailsLayoutContainer).performClick()
    }

    /** Waits for the details area of [main] to show a [T] and returns it. */
    inline fun <reified T : Fragment> shownDetails(main: MainActivity): T {
        waitFor { (main.supportFragmentManager.findFragmentById(R.id.detailsContainer) as? T)?.view != null }
        return main.supportFragmentManager.findFragmentById(R.id.detailsContainer) as T
    }

    /** Waits for [main] to show a dialog of type [T] and returns it. */
    inline fun <reified T : DialogFragment> shownDialog(main: MainActivity): T {
        waitFor { main.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.first { it is T } as T
    }

    /** Waits for the app to start an intent with [action] (passing over others) and returns it. */
    fun nextIntent(action: String): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitFor { generateSequence { app.nextStartedActivity }.firstOrNull { it.action == action }?.also { intent = it } != null }
        return intent!!
    }

    /** Opens the Walks tab of [main] on the page of [tab] (its Routes, Led Walks or Events button) and returns the tab's view. */
    fun walksTab(main: MainActivity, tab: Int): View {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigator).selectedItemId = R.id.bottombarWalks
        waitFor { (main.supportFragmentManager.findFragmentByTag("ROOT_FRAGMENT") as? WalkingTabFragment)?.view != null }
        return main.supportFragmentManager.findFragmentByTag("ROOT_FRAGMENT")!!.requireView().apply { findViewById<View>(tab).performClick() }
    }

    /** On the Walks tab's view [tab], opens its search page and waits for it to fade in, as a user does. */
    fun openSearch(tab: View) {
        tab.findViewById<View>(R.id.tab_walking_container_search).performClick()
        waitFor { tab.findViewById<View>(R.id.page2).alpha == 1f }
    }

    /** Searches on the Walks tab's page of [tab], [how] doing the taps and typing, and waits for the results screen. */
    fun searchWalks(main: MainActivity, tab: Int, how: (View) -> Unit): MapFragment {
        how(walksTab(main, tab))
        waitFor { (main.supportFragmentManager.findFragmentByTag("ROOT_FRAGMENT") as? MapFragment)?.view?.findViewById<View>(R.id.loadingSpinner)?.visibility == View.GONE }
        return main.supportFragmentManager.findFragmentByTag("ROOT_FRAGMENT") as MapFragment
    }

    /** Shows the List of the results screen [map] and returns its titles, top to bottom (a tall screen shows them all). */
    fun resultTitles(map: MapFragment): List<String> {
        shadowOf(Looper.getMainLooper()).idle() // the list's pending map transactions land first, as between a user's taps
        map.requireView().findViewById<View>(R.id.fragmentMapToolbarListLayout).performClick()
        val list = map.requireView().findViewById<RecyclerView>(R.id.tabWalksList)
        waitFor { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.mapListItemDetailsTitle).text.toString() }
    }

    /** Waits for [started] (an activity the app started for a result) to finish and hands its result back to [caller], as Android does. */
    fun returnResult(started: Activity, caller: Activity) {
        waitFor { started.isFinishing }
        shadowOf(caller).receiveResult(started.intent, shadowOf(started).resultCode, shadowOf(started).resultIntent)
    }
}
