/*
 * Starts LaunchActivity under Robolectric in two cases. With the default settings, the splash
 * loads remote content, hands over to LoginActivity and finishes itself. With remote config's
 * minimum_app_version set to 99, it shows an update dialog instead, and that dialog's positive
 * button opens the Play Store listing and finishes the splash.
 */
package uk.org.tellalia.walkreg.ui.launch

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity

class LaunchActivityTest : AppTest() {

    @Test
    fun splashLoadsSettingsAndContentThenOpensSignIn() {
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        next(LoginActivity::class.java)
        assertTrue(splash.isFinishing)
        // Listed messages are present once sign-in opens, so the content load happens during the
        // splash.
        assertTrue(Engine.instance.remoteDataController.getListedMessages().isNotEmpty())
    }

    @Test
    fun newerMinimumVersionAsksForTheUpdateAndLeavesForTheStore() {
        val settings = FirebaseRemoteConfig.getInstance()
        // Every current value is copied as a string and only minimum_app_version is overridden, so
        // the other settings keep their values.
        val newer = settings.setDefaultsAsync(settings.all.mapValues { it.value.asString() } + ("minimum_app_version" to "99"))
        // The splash must not start before the new defaults are in place.
        waitFor { newer.isComplete }
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(android.R.id.button1).performClick()

        var store: Intent? = null
        // Captures the first started intent as soon as one appears.
        waitFor { shadowOf(splash).nextStartedActivity?.also { store = it } != null }
        assertEquals(Intent.ACTION_VIEW, store!!.action)
        assertEquals("market://details?id=uk.org.tellalia.walkreg", store!!.dataString)
        assertTrue(splash.isFinishing)
    }
}
