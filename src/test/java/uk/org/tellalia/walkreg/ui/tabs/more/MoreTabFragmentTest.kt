/*
 * Checks the More tab's entries. Help opens the Zendesk help centre activity, and Terms and
 * Privacy start VIEW intents for their pages. The version line must end with the device's OS
 * release, SDK level, manufacturer and model. The test waits only for the Help entry before
 * clicking all three.
 */
package uk.org.tellalia.walkreg.ui.tabs.more

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import zendesk.support.guide.HelpCenterActivity

class MoreTabFragmentTest : AppTest() {

    @Test
    fun helpTermsAndPrivacyOpenTheirPagesAndTheVersionShows() {
        val main = signIn()
        main.findViewById<View>(R.id.bottombarMore).performClick()
        waitFor { main.findViewById<View>(R.id.tabMoreHelp) != null }

        main.findViewById<View>(R.id.tabMoreHelp).performClick()
        // The help centre screen is identified by the text of the first child of its content view.
        assertEquals("Help Centre", (next(HelpCenterActivity::class.java).window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        main.findViewById<View>(R.id.tabMoreTerms).performClick()
        assertEquals("http://127.0.0.1:8765/pages/terms", nextIntent(Intent.ACTION_VIEW).dataString)
        main.findViewById<View>(R.id.tabMorePrivacyPolicy).performClick()
        assertEquals("http://127.0.0.1:8765/pages/privacy", nextIntent(Intent.ACTION_VIEW).dataString)

        val version = main.findViewById<TextView>(R.id.tabMoreVersion).text.toString()
        // endsWith leaves the app's own version prefix unchecked, and the message argument prints
        // the full text on failure.
        assertTrue(version, version.endsWith(":${Build.VERSION.RELEASE}(VANILLA_ICE_CREAM)sdk35: ${Build.MANUFACTURER} ${Build.MODEL}"))
    }
}
