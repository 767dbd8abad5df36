/*
 * Checks the membership tab of a signed-in main screen through Robolectric: the card page with its
 * QR code, the profile page with its distance unit, links and log-out, and the sign-in prompt on
 * expired credentials. Each test signs in through the shared AppTest base and opens the tab from
 * the bottom bar. openMembership waits for a view of each page, so either page can be read
 * straight after it returns. Links are checked by the next VIEW intent started, not by opening
 * them.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity

class MembershipTabFragmentTest : AppTest() {

    /**
     * Throws if no view with that id is in the activity's current hierarchy.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.openMembership() {
        findViewById<View>(R.id.bottombarMembership).performClick()
        waitFor { findViewById<View>(R.id.memDetailsName) != null && findViewById<View>(R.id.profileName) != null }
    }

    @Test
    fun cardShowsTheMemberAndAQrCodeOfTheirCard() {
        val main = signIn()
        main.openMembership()

        assertEquals("Ann Walker", main.text(R.id.memDetailsName))
        assertEquals("1234567", main.text(R.id.memDetailsCard))
        assertEquals("Riverside Walkers", main.text(R.id.memDetailsGroup))
        assertEquals("Avonside Area", main.text(R.id.memDetailsAreas))
        assertEquals("Renewal Date 12-30", main.text(R.id.memDetailsRenewal))
        val qr = (main.findViewById<ImageView>(R.id.memDetailsQRCode).drawable as BitmapDrawable).bitmap
        // Copies the QR bitmap's pixels row by row, with the stride equal to the width, so ZXing
        // can binarise and decode them; the test checks the encoded text, not the image.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        // Fields are joined by ^, and the card number and renewal value match the text fields
        // asserted above.
        assertEquals("1234567^98765^Ann^Walker^AV01^12-30", decoded.text)
    }

    @Test
    fun profileShowsTheMemberKeepsTheUnitOpensLinksAndLogsOut() {
        val main = signIn()
        main.openMembership()
        main.findViewById<TabLayout>(R.id.memTabLayout).getTabAt(1)!!.select()

        assertEquals("Ann Walker", main.text(R.id.profileName))
        assertEquals("ann.walker@example.org", main.text(R.id.profileEmail))
        assertEquals("Riverside Walkers", main.text(R.id.profileGroup))
        assertEquals("Avonside Area", main.text(R.id.profileArea))
        waitFor { main.findViewById<CheckBox>(R.id.profile_miles_checkbox).isChecked }
        // Tapping the km row, not its checkbox, switches the unit, and the miles box must clear at
        // once.
        main.findViewById<View>(R.id.profileKmContainer).performClick()
        assertEquals(false, main.findViewById<CheckBox>(R.id.profile_miles_checkbox).isChecked)

        // Coming back to the profile, the chosen unit is kept.
        main.findViewById<View>(R.id.bottombarHome).performClick()
        main.openMembership()
        // The wait gives the reopened page time to restore the stored unit.
        waitFor { main.findViewById<CheckBox>(R.id.profile_km_checkbox).isChecked }
        assertEquals(false, main.findViewById<CheckBox>(R.id.profile_miles_checkbox).isChecked)

        main.findViewById<View>(R.id.updateUserButton).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        assertEquals("http://127.0.0.1:8765/pages/update-details", nextIntent(Intent.ACTION_VIEW).dataString)
        main.findViewById<View>(R.id.profileTerms).performClick()
        assertEquals("http://127.0.0.1:8765/pages/terms", nextIntent(Intent.ACTION_VIEW).dataString)

        main.findViewById<View>(R.id.profileLogOut).performClick()
        // button1 is the confirm dialog's positive button; pressing it must start LoginActivity
        // and finish the main screen.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        next(LoginActivity::class.java)
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiredCredentialsAskTheMemberToSignInAgain() {
        // A lifetime of 0 seconds makes each token expired as soon as it is issued. The replace
        // needs this exact text; if nothing matches, the file is written back unchanged and the
        // dialog wait below fails.
        File(data, "settings.json").writeText(File(data, "settings.json").readText().replace("\"tokenLifetimeSeconds\": 86400", "\"tokenLifetimeSeconds\": 0"))
        val main = signIn()
        main.findViewById<View>(R.id.bottombarMembership).performClick()

        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("There was a problem getting your data, please log in again",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        next(LoginActivity::class.java)
    }
}
