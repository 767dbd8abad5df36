/*
 * Checks the home tab of the signed-in main screen. Its featured pager shows walks, or routes when
 * home_page_promote is routes. A featured grid holds a message and an offer. A banner appears for
 * a register left unsubmitted, and a rate-app prompt comes up on a later visit. Setting a device
 * position changes the pager's order. Tapping a card must open the matching details fragment. Each
 * test leaves home for the messages tab and comes back to make the home tab rebuild under new
 * settings or state.
 */
package uk.org.tellalia.walkreg.ui.tabs.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.tabs.messages.details.MessageDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.more.offers.OfferDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment

class HomeTabFragmentTest : AppTest() {

    /** The titles of the featured pager's pages, swiping to each in turn. */
    private fun MainActivity.pagerTitles(): List<String> {
        // Each page is first made current without animation and then taken from the adapter.
        // instantiateItem returns the fragment already held for that position, so its view is
        // there to read.
        val pager = findViewById<ViewPager>(R.id.homeTabWalks)
        return (0 until pager.adapter!!.count).map { i ->
            pager.setCurrentItem(i, false)
            waitFor { true }
            val page = (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, i) as Fragment
            page.requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).text.toString()
        }.also { pager.setCurrentItem(0, false) }
    }

    private fun Fragment.title() = requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).text.toString()

    private fun MainActivity.tab(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun ledWalksPagerShowsTheGroupsWalksThenOtherUpcomingOnesAndOpensAWalk() {
        val main = signIn()

        // With no position set, these four titles come in this fixed order.
        assertEquals(listOf("Riverside Loop", "Hilltop Ridge Walk", "Valley Villages", "Evening Stroll"), main.pagerTitles())
        tapHomeCard(main, "Valley Villages")
        assertEquals("Valley Villages", shownDetails<WalkDetailsFragment>(main).title())
    }

    @Test
    fun routesPagerShowsTheNearestRoutesOrTheSavedOnesAndOpensARouteWithItsPath() {
        setting("home_page_promote", "routes")
        // This position near Bath decides which routes count as nearest.
        deviceAt(51.38, -2.36)
        val main = signIn()

        assertEquals("Tellalia Routes", main.findViewById<TextView>(R.id.homeTabTitle).text)
        assertEquals(listOf("Canal Towpath", "Mill Stream Circular", "Ridge and Beacon"), main.pagerTitles())
        tapHomeCard(main, "Canal Towpath")
        assertEquals("Canal Towpath", shownDetails<RouteDetailsFragment>(main).title())
        // Opening the route loads its path features, and the first of them belongs to route 503.
        assertEquals("503", Engine.instance.tellaliaDataController.getRoutePathFeatures()!!.first().routeId)

        // Once a route is saved, the pager shows the saved routes.
        val details = shownDetails<RouteDetailsFragment>(main).requireView()
        details.findViewById<View>(R.id.route_details_save_btn).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        // Waits for the saved message, which means the route has been stored.
        waitFor { details.findViewById<TextView>(R.id.tv_download_percentage).text.toString() == "Route added to Saved Routes" }
        details.findViewById<View>(R.id.route_details_back_btn).performClick()
        main.tab(R.id.bottombarMessages)
        // Leaving home and coming back rebuilds it, which is what switches the title to My Saved
        // Routes.
        main.tab(R.id.bottombarHome)
        waitFor { main.findViewById<TextView>(R.id.homeTabTitle)?.text == "My Saved Routes" }
        // Only the one saved route is listed, replacing the nearest routes.
        assertEquals(listOf("Canal Towpath"), main.pagerTitles())
    }

    @Test
    fun withAPositionTheWalksPagerShowsTheNearestUpcomingWalksAndARefusedPathStillOpensTheRoute() {
        deviceAt(51.3811, -2.36)
        // One value in settings.json is changed before sign-in. The route details must still open
        // under that setting.
        File(data, "settings.json").writeText(File(data, "settings.json").readText().replace("\"YOUR_PASSWORD\"", "\"changed\""))
        val main = signIn()
        // With a position set, the same walks come in a different order from the one shown without
        // a position.
        assertEquals(listOf("Evening Stroll", "Valley Villages", "Riverside Loop", "Hilltop Ridge Walk"), main.pagerTitles())

        setting("home_page_promote", "routes")
        main.tab(R.id.bottombarMessages)
        main.tab(R.id.bottombarHome)
        // Waits for the rebuilt home tab to pick up the routes setting.
        waitFor { main.findViewById<TextView>(R.id.homeTabTitle)?.text == "Tellalia Routes" }
        tapHomeCard(main, "Canal Towpath")
        assertEquals("Canal Towpath", shownDetails<RouteDetailsFragment>(main).title())
    }

    @Test
    fun featuredItemsOpenTheMessageOrTheOffer() {
        val main = signIn()
        val grid = main.findViewById<RecyclerView>(R.id.homeTabFeaturedList)

        // Grid children are read in layout order: the message first, then the offer.
        val titles = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.homeFeaturedItemTitle).text.toString() }
        assertEquals(listOf("Welcome to the walk leaders' app", "20% off trail socks"), titles)
        grid.getChildAt(0).performClick()
        assertEquals("Welcome to the walk leaders' app", shownDetails<MessageDetailsFragment>(main).requireView().findViewById<TextView>(R.id.messageTitle).text)
        // Back closes the message details. Waiting for detailsContainer to empty keeps the second
        // tap from landing while those details are still shown.
        main.onBackPressed()
        waitFor { main.supportFragmentManager.findFragmentById(R.id.detailsContainer) == null }
        grid.getChildAt(1).performClick()
        assertEquals("20% off trail socks", shownDetails<OfferDetailsFragment>(main).requireView().findViewById<TextView>(R.id.offerDetailsText).text)
    }

    @Test
    fun unsubmittedRegisterShowsTheBannerWhichOpensThatRegister() {
        val main = signIn()
        assertEquals(View.GONE, main.findViewById<View>(R.id.homeTabNotSubmitted).visibility)

        // A register whose upload failed.
        Engine.instance.tellaliaDataController.updateWalkRegisterState("1002", WalkRegisterState(WalkRegisterState.State.FAILED))
        main.tab(R.id.bottombarMessages)
        main.tab(R.id.bottombarHome)
        waitFor { main.findViewById<View>(R.id.homeTabNotSubmitted)?.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.homeTabNotSubmitted).performClick()
        shownDetails<TakeRegisterFragment>(main)
        // The banner opens that walk's register by making walk 1002 the controller's current walk.
        assertEquals("1002", Engine.instance.tellaliaDataController.getWalk()!!.getWalkId())
    }

    @Test
    fun rateAppPromptComesOnTheFifthVisitAndOpensTheStore() {
        val main = signIn()
        // Three returns to home show no prompt, and the fourth return brings it up.
        repeat(3) {
            main.tab(R.id.bottombarMessages)
            main.tab(R.id.bottombarHome)
            waitFor { true }
            assertNull(ShadowDialog.getLatestDialog())
        }
        main.tab(R.id.bottombarMessages)
        main.tab(R.id.bottombarHome)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("We hope you're enjoying the Tellalia app. If you are, please give us 5 stars on the Google Play Store!",
            dialog.findViewById<TextView>(android.R.id.message).text)
        dialog.findViewById<TextView>(android.R.id.button1).performClick()
        // The positive button leaves for the store with an ACTION_VIEW market intent.
        assertEquals("market://details?id=uk.org.tellalia.walkreg", nextIntent(Intent.ACTION_VIEW).dataString)
    }
}
