/*
 * Drives the signed-in main screen. Tapping each bottom-bar item must place its tab fragment in
 * the main container. Logging out from the More tab must clear the user and the stored credentials
 * and return to sign-in with its button visible. A second test reads the bar's badges: the
 * messages item is badged at sign-in, and the walks item is badged only while a register is
 * unsubmitted.
 */
package uk.org.tellalia.walkreg.ui

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity
import uk.org.tellalia.walkreg.ui.tabs.home.HomeTabFragment
import uk.org.tellalia.walkreg.ui.tabs.membership.MembershipTabFragment
import uk.org.tellalia.walkreg.ui.tabs.messages.MessagesTabFragment
import uk.org.tellalia.walkreg.ui.tabs.more.MoreTabFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.WalkingTabFragment

class MainActivityTest : AppTest() {

    @Test
    fun bottomBarOpensEachTabAndLogOutReturnsToSignIn() {
        val main = signIn()
        // Pairs of bar item and the fragment class it must load. More comes last, so its log-out
        // button is on screen once the loop ends.
        val tabs = listOf(R.id.bottombarMessages to MessagesTabFragment::class.java, R.id.bottombarMembership to MembershipTabFragment::class.java,
                R.id.bottombarWalks to WalkingTabFragment::class.java, R.id.bottombarHome to HomeTabFragment::class.java,
                R.id.bottombarMore to MoreTabFragment::class.java)
        for ((item, tab) in tabs) {
            main.findViewById<View>(item).performClick()
            // Waits for both the right fragment class and a created view, because the swap has not
            // finished when the click returns.
            waitFor { main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)?.let { tab.isInstance(it) && it.view != null } == true }
        }

        main.findViewById<View>(R.id.tabMoreLogOut).performClick()
        // android.R.id.button1 is the confirm dialog's positive button, which carries out the
        // log-out.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        val login = next(LoginActivity::class.java)
        assertTrue(main.isFinishing)
        assertNull(Engine.instance.authController.getUser())
        assertFalse(Engine.instance.authController.getAuth0credentialsManager(main).hasValidCredentials())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.splashSignInButton).visibility)
    }

    @Test
    fun badgesFlagUnreadMessagesAndUnsubmittedRegisters() {
        val main = signIn()
        // An item counts as badged when it holds more than two child views.
        fun badged(item: Int) = main.findViewById<ViewGroup>(item).childCount > 2
        assertTrue(badged(R.id.bottombarMessages))
        assertFalse(badged(R.id.bottombarWalks))

        val registers = Engine.instance.tellaliaDataController
        // A guest added to walk 1001 leaves that register unsubmitted.
        registers.addWalkParticipant("1001", WalkParticipant(firstName = "Sam", lastName = "Guest", isMember = false, method = WalkParticipant.Method.MANUAL))
        // Badges are refreshed by calling updateBadges after each register change before they are
        // read.
        main.updateBadges()
        assertTrue(badged(R.id.bottombarWalks))

        // Once the register is marked SUBMITTED, the walks badge goes away on the next refresh.
        registers.updateWalkRegisterState("1001", WalkRegisterState(WalkRegisterState.State.SUBMITTED))
        main.updateBadges()
        assertFalse(badged(R.id.bottombarWalks))
    }
}
