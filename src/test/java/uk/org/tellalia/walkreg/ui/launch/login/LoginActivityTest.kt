/*
 * Signs in through the launch and sign-in screens, using fixture JSON files in data that are
 * edited first to steer the outcome. A successful sign-in loads the user's name, area, walks and
 * routes, then opens onboarding. A later launch reaches the main screen with the sign-in button
 * hidden. A refused account, and a token lacking the DRUUIID entry, each show their own error
 * dialog. In both cases the user stays signed out on the sign-in screen and no screen is started.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import android.view.View
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.onboarding.OnBoardingActivity

class LoginActivityTest : AppTest() {

    @Test
    fun signInLoadsTheAccountsDataOpensOnboardingAndTheNextLaunchSignsInAlone() {
        // The account is of group BK03, whose area has one walk.
        val signin = File(data, "signin.json")
        signin.writeText(signin.readText().replace("\"GroupCode\": \"AV01\"", "\"GroupCode\": \"BK03\""))
        val walks = JSONArray(File(data, "walks.json").readText())
        // The new walk copies the first walk's fields but takes id 3001 and group BK03. Copying
        // through toString makes it a separate object, so the original entry is unchanged.
        walks.put(JSONObject(walks.getJSONObject(0).toString()).put("@WalkID", 3001).put("@Group_Code", "BK03"))
        // Written back before the launch, so sign-in loads the edited list.
        File(data, "walks.json").writeText(walks.toString())
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Tapping the screen button starts the sign-in that reads the edited files.
        next(LoginActivity::class.java).findViewById<View>(R.id.splashScreenButton).performClick()
        val onboarding = next(OnBoardingActivity::class.java)

        val engine = Engine.instance
        assertEquals("Ann Walker", engine.authController.getUserName())
        assertEquals("Brookdale Area", engine.tellaliaDataController.getAreaDescription("BK"))
        assertEquals(listOf("3001"), engine.tellaliaDataController.getAllWalks().map { it.getWalkId() })
        assertEquals(3, engine.tellaliaDataController.getAllRoutes().size)

        // Skipping onboarding leads straight to the main screen.
        onboarding.findViewById<View>(R.id.onBoardingSkipBtn).performClick()
        next(MainActivity::class.java)

        // A second launch uses the stored sign-in. The sign-in button is GONE and the main screen
        // opens without any tap.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val login = next(LoginActivity::class.java)
        assertEquals(View.GONE, login.findViewById<View>(R.id.splashSignInButton).visibility)
        next(MainActivity::class.java)
    }

    @Test
    fun refusedAccountAndTokenWithoutAClaimShowTheirErrorAndStayOnSignIn() {
        val signin = File(data, "signin.json")
        val sample = signin.readText()
        // refuse is set to true in signin.json, and the expected result is the generic data error.
        signin.writeText(sample.replace("\"refuse\": false", "\"refuse\": true"))
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val login = next(LoginActivity::class.java)

        login.findViewById<View>(R.id.splashScreenButton).performClick()
        assertEquals("There was a problem getting your data, please log in again", errorShown())

        // Restores the sample minus the DRUUIID entry, dropping its trailing comma too so the JSON
        // stays valid.
        signin.writeText(sample.replace("\"DRUUIID\": \"1000001\",", ""))
        login.findViewById<View>(R.id.splashScreenButton).performClick()
        // Only the ending is checked: the message must close by quoting code DWISSUE (2).
        assertTrue(errorShown().endsWith("quoting code DWISSUE (2)."))

        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.splashSignInButton).visibility)
        assertFalse(login.isFinishing)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every started intent and requires that none names a component class, so neither
        // failure opened another screen.
        assertTrue(generateSequence { app.nextStartedActivity }.none { it.component?.className != null })
        assertNull(Engine.instance.authController.getUser())
    }

    /** Waits for the sign-in screen's error dialog, taps its OK and returns its message. */
    private fun errorShown(): String {
        // Resetting first drops the previous dialog, so the wait cannot return the dialog from an
        // earlier attempt.
        ShadowDialog.reset()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // Waits for the dialog to close so the next tap lands on the sign-in screen.
        waitFor { !dialog.isShowing }
        return message
    }
}
