/*
 * Follows first-run onboarding from sign-in. The right arrow steps through the pager's five pages,
 * whose titles must match the five string resources in order. The done button then opens the main
 * screen. The More tab's using item starts onboarding again at the first page, and skip returns to
 * the main screen. pageTitle finds the page on show by matching each child fragment's position
 * argument to the pager's current item.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity

class OnBoardingActivityTest : AppTest() {

    @Test
    fun firstRunShowsFivePagesDoneOpensTheMainScreenAndMoreReplaysThem() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        next(LoginActivity::class.java).findViewById<View>(R.id.splashScreenButton).performClick()
        val onboarding = next(OnBoardingActivity::class.java)

        val titles = (0..4).map { page ->
            if (page > 0) onboarding.findViewById<View>(R.id.onBoardingRightArrow).performClick()
            pageTitle(onboarding)
        }
        val pages = listOf(R.string.onboarding_page0_title, R.string.onboarding_page1_title, R.string.onboarding_page2_title,
                R.string.onboarding_page3_title, R.string.onboarding_page4_title)
        assertEquals(pages.map(onboarding::getString), titles)
        // Waits for the done button to become fully opaque before tapping it.
        waitFor { onboarding.findViewById<View>(R.id.onBoardingButton).alpha == 1f }
        onboarding.findViewById<View>(R.id.onBoardingButton).performClick()
        val main = next(MainActivity::class.java)

        main.findViewById<View>(R.id.bottombarMore).performClick()
        // The More tab's view only exists some time after the tab click, so its item is waited
        // for.
        waitFor { main.findViewById<View>(R.id.tabMoreUsing) != null }
        main.findViewById<View>(R.id.tabMoreUsing).performClick()
        val replay = next(OnBoardingActivity::class.java)
        assertEquals(onboarding.getString(R.string.onboarding_page0_title), pageTitle(replay))
        replay.findViewById<View>(R.id.onBoardingSkipBtn).performClick()
        next(MainActivity::class.java)
    }

    /** The title of the page the pager shows. */
    private fun pageTitle(activity: OnBoardingActivity): String {
        val pager = activity.findViewById<ViewPager>(R.id.onBoardingViewPager)
        var title: TextView? = null
        waitFor {
            // Pages are child fragments of the fragment in launch_fragment_container, not
            // fragments of the activity.
            val pages = activity.supportFragmentManager.findFragmentById(R.id.launch_fragment_container)?.childFragmentManager?.fragments
            // The pager can also hold pages beside the current one, so a page is picked by its
            // position argument rather than by being first in the list.
            val page = pages?.firstOrNull { it.arguments?.getInt("position") == pager.currentItem }
            title = page?.view?.findViewById(R.id.onBoardingPageIconTitle)
            title != null
        }
        return title!!.text.toString()
    }
}
