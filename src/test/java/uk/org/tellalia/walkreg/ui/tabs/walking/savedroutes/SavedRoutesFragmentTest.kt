/*
 * Robolectric tests of saving routes: each route is saved from its details screen and then checked
 * in three places. Those places are the saved-routes list, the download lines in the usage log
 * under data, and the offline map regions that Mapbox's OfflineManager holds. The helpers either
 * idle the main looper or poll it with waitFor before reading anything, because the download, the
 * list layout and the region listing all finish asynchronously. The first test restarts the app
 * with no active network and opens a saved path, then removes a route. The second deletes a saved
 * route's path file and checks that the progress bar still clears.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment

class SavedRoutesFragmentTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the route titled [title] from the Home pager and saves it, waiting for its map to be reported complete. */
    private fun MainActivity.saveRoute(title: String): View {
        tapHomeCard(this, title)
        val screen = shownDetails<RouteDetailsFragment>(this).requireView()
        // The save control hands its clicks to its ramblerButtonBackground child, so the click
        // goes to that child rather than to the button view.
        screen.findViewById<View>(R.id.route_details_save_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        // The map download is asynchronous, so this waits for the finished message; returning
        // earlier would leave the list and region checks racing the save.
        waitFor { screen.findViewById<TextView>(R.id.tv_download_percentage).text.toString() == "Route added to Saved Routes" }
        return screen
    }

    /**
     * Idles the main looper so pending fragment and adapter work runs, then waits until the
     * RecyclerView has laid out; only then do its children match its rows, top row first, attached
     * rows only.
     */
    private fun rows(main: MainActivity): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = shownDetails<SavedRoutesFragment>(main).requireView().findViewById<RecyclerView>(R.id.savedRoutesList)
        waitFor { !list.isLayoutRequested }
        return (0 until list.childCount).map(list::getChildAt)
    }

    private fun titles(main: MainActivity) = rows(main).map { it.findViewById<TextView>(R.id.mapListItemDetailsTitle).text.toString() }

    /** The route ids of the offline map regions, as their metadata names them. */
    private fun regions(): List<String> {
        // The callback fills this in on the main looper that waitFor drives; null means no answer
        // yet, and an onError call leaves it null, so the wait below is never met.
        var regions: Array<out OfflineRegion>? = null
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>) { regions = offlineRegions }
            override fun onError(error: String) {}
        })
        waitFor { regions != null }
        // Takes the first quoted value after a colon in the metadata bytes; metadata reading
        // {"id":"502"} would give 502.
        return regions!!.map { String(it.metadata).substringAfter(":\"").substringBefore("\"") }
    }

    @Test
    fun savedRoutesAreLoggedListedKeptOverARestartOpenedOfflineAndRemoved() {
        // Makes the Home pager show route cards, which saveRoute taps by title.
        setting("home_page_promote", "routes")
        deviceAt(51.4545, -2.5879)
        var main = signIn()
        // Back returns to Home for the next save; the second save taps the downloading view
        // instead, which opens the saved-routes list that titles() reads.
        main.saveRoute("Ridge and Beacon").findViewById<View>(R.id.route_details_back_btn).performClick()
        main.saveRoute("Mill Stream Circular").findViewById<View>(R.id.li_downloading_view).performClick()

        assertEquals(listOf("Mill Stream Circular", "Ridge and Beacon"), titles(main))
        // Keeps this user's download lines and takes the id after route=, so a line "... download
        // user=1000001 route=502 ..." gives 502; the log follows save order, while the list shows
        // the newer save first.
        assertEquals(listOf("502", "501"), data.resolve("usage_log.txt").readLines().filter { " download user=1000001 " in it }
                .map { it.substringAfter("route=").substringBefore(" ") })
        assertEquals(listOf("502", "501"), regions())

        // Restart: the files written, the app starts afresh and signs in with its stored credentials
        waitFor { listOf("saved_routes.json", "saved_routes_path.json").all { "Mill Stream Circular" in File(app.filesDir, it).readText() } }
        main.finish()
        // Re-runs Application.onCreate so app-wide state is rebuilt from the stored files, as on a
        // cold start.
        app.onCreate()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        next(LoginActivity::class.java)
        main = next(MainActivity::class.java)
        // With no active network, the relaunched app has only what it saved on the device to show
        // the list and the path.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.findViewById<View>(R.id.bottombarWalks).performClick()
        // The walking tab's content is added after the click, so its saved-routes button must be
        // waited for.
        waitFor { main.findViewById<View>(R.id.tab_walking_savewalks_btn) != null }
        main.findViewById<View>(R.id.tab_walking_savewalks_btn).performClick()
        assertEquals(listOf("Mill Stream Circular", "Ridge and Beacon"), titles(main))

        rows(main)[0].performClick()
        // Waits until the map style carries path-source; a style still loading has no source to
        // query.
        val map = readyMap(shownDetails<RouteDetailsFragment>(main).requireView().findViewById(R.id.route_details_map)) { it.style?.getSource("path-source") != null }
        val path = map.style!!.getSourceAs<GeoJsonSource>("path-source")!!.querySourceFeatures(null)[0].geometry() as LineString
        assertEquals(6, path.coordinates().size)

        main.onBackPressed()
        // Removes the top row, Mill Stream Circular (id 501), which asks for confirmation; button1
        // is the dialog's positive button.
        rows(main)[0].findViewById<View>(R.id.mapListItemRemove).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        assertEquals(listOf("Ridge and Beacon"), titles(main))
        // Removal also deletes the route's offline region, leaving only 502.
        assertEquals(listOf("502"), regions())
    }

    @Test
    fun aSavedRouteWhosePathCantBeFetchedLeavesNoProgressShown() {
        setting("home_page_promote", "routes")
        deviceAt(51.4545, -2.5879)
        val main = signIn()
        main.saveRoute("Mill Stream Circular").findViewById<View>(R.id.li_downloading_view).performClick()
        // Deletes the saved route's path file, so opening the route makes the path load fail.
        data.resolve("routes/501.geojson").delete()
        rows(main)[0].performClick()
        // Only the end state is checked: the spinner must end up GONE even though the path could
        // not be read.
        waitFor { main.findViewById<View>(R.id.mainProgressBar).visibility == View.GONE }
    }
}
