/*
 * Robolectric tests of taking a walk's register: walkers are added from the group's list, by
 * scanning a member card's QR code and by hand, then the register is finalised with a leader and
 * uploaded. The register lives in the engine's data controller and is read back for walk 1001
 * through register() and getWalkParticipants. Files under data shape the outcome: a refuseUploads
 * flag in settings.json makes uploads fail, and a successful upload is written to
 * uploads/register-001.json. The helpers find fragments, pager pages and dialogs by polling,
 * because these are added asynchronously. openRegister runs first in each flow because it sets the
 * device id that the upload carries.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister

import android.Manifest
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant.Method
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState.State
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.components.UploadingActivity
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.manually.AddWalkerManuallyFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker.RegisterWalkerPageFragment

class TakeRegisterFragmentTest : AppTest() {
    private val tdc get() = Engine.instance.tellaliaDataController
    /**
     * Each participant as "first last METHOD", in the order the controller returns them; a walker
     * picked from the list reads "First Last LIST".
     */
    private fun register() = tdc.getWalkParticipants("1001").map { "${it.firstName} ${it.lastName} ${it.method}" }

    @Test
    fun groupListAddsAndRemovesWalkers() {
        val main = signIn()
        val take = openRegister(main)
        tap(take.requireView(), R.id.addWalkerSelectWalkerButton)
        val dialog = dialog(main)
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.dialogList)
        // The group's list comes from the test server, with four walkers in the order shown.
        assertEquals(listOf("Ann Walker", "Bob Hill", "Cara Stile", "Dev Fell"), texts(list, R.id.dialogListItemText))
        // Picks the second walker once and the third twice; the second tap deselects the third, so
        // only one walker ends up added, as the count below shows.
        listOf("Bob Hill", "Cara Stile", "Cara Stile").forEach { row(list, R.id.dialogListItemText, it).performClick() }
        // The list's search field, cleared with its X, keeps no search.
        val search = dialog.requireView().findViewById<EditText>(R.id.searchInputField)
        search.requestFocus()
        search.setText("Da")
        dialog.requireView().findViewById<View>(R.id.searchXButton).performClick()
        // Clearing with X must also empty the stored walks_search pref, so later lists open
        // unfiltered.
        assertEquals("", Prefs.getString("walks_search", ""))
        tap(dialog.requireView(), R.id.dialogButton)

        // The dialog leaves the fragment manager asynchronously after its button, so the count is
        // read only once it has gone.
        waitFor { !dialog.isAdded }
        assertEquals("You have 1 walker on this walk", take.requireView().findViewById<TextView>(R.id.addWalkerCount).text.toString())
        // Method LIST records that the walker came from the group's list.
        assertEquals(listOf("Bob Hill LIST"), register())

        // With the group's list out of reach, the list still opens with the walkers on the walk.
        server.stop()
        tap(take.requireView(), R.id.addWalkerSelectWalkerButton)
        assertEquals(listOf("Ann Walker", "Bob Hill"), texts(dialog(main).requireView().findViewById(R.id.dialogList), R.id.dialogListItemText))
    }

    @Test
    fun scannedMemberCardIsAddedAndAMalformedCodeRefused() {
        val main = signIn()
        val take = openRegister(main)
        // Granting camera permission first lets the scan button open the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        tap(take.requireView(), R.id.addWalkerScanButton)
        val scanner = next(QRScannerActivity::class.java)
        // A code with only two ^-separated fields is refused; answer() presses OK and returns the
        // alert's message.
        scanner.handleResult(Result("5678901^54321", null, null, BarcodeFormat.QR_CODE))
        assertEquals("Please try scanning another code", answer(android.R.id.button1))
        // Six ^-separated fields map in order to membership number, rain number, first name, last
        // name, group id and expiry date, as the assertion below lists.
        scanner.handleResult(Result("5678901^54321^Eve^Moor^AV02^02-31", null, null, BarcodeFormat.QR_CODE))
        tap(scanner.window.decorView, R.id.scannerButton)
        // Hands the scanner's result back to the main activity, which adds the walker.
        returnResult(scanner, main)

        assertEquals("You have 1 walker on this walk", take.requireView().findViewById<TextView>(R.id.addWalkerCount).text.toString())
        // single() also proves that the refused code added nobody.
        val eve = tdc.getWalkParticipants("1001").single()
        assertEquals(listOf("Eve", "Moor", "5678901", "54321", "AV02", "02-31", Method.SCAN), listOf(eve.firstName, eve.lastName, eve.membershipNo, eve.rainNumber, eve.groupId, eve.strExpiryDate, eve.method))
    }

    @Test
    fun memberAndGuestAddedByHandWithTheFormsChecks() {
        val main = signIn()
        tap(openRegister(main).requireView(), R.id.addWalkerManuallyButton)
        var form = shownDetails<AddWalkerManuallyFragment>(main)
        val member = page(form, 0)
        type(member, R.id.addWalkerManuallyLastNameField, "Lane")
        type(member, R.id.addWalkerManuallyPostCodeField, "BS1 4AA")
        // Last name and postcode are not enough; the first name is required too.
        assertFalse(canAdd(form))
        type(member, R.id.addWalkerManuallyFirstNameField, "Mo")
        assertTrue(canAdd(form))
        // A postcode made only of digits, such as 12345, fails the check and disables Add again.
        type(member, R.id.addWalkerManuallyPostCodeField, "12345")
        assertFalse(canAdd(form))
        // Lower case is accepted; the final assertion shows it stored as BS1 4AA.
        type(member, R.id.addWalkerManuallyPostCodeField, "bs1 4aa")
        tap(form.requireView(), R.id.addWalkerManuallyViewPagerButton)

        // Adding returns to the register screen, so the form is opened again for the guest.
        tap(shownDetails<TakeRegisterFragment>(main).requireView(), R.id.addWalkerManuallyButton)
        form = shownDetails(main)
        form.requireView().findViewById<ViewPager>(R.id.addWalkerManuallyViewPager).currentItem = 1
        val guest = page(form, 1)
        listOf(R.id.addWalkerManuallyFirstNameField to "Kim", R.id.addWalkerManuallyLastNameField to "Guest", R.id.addWalkerManuallyPostCodeField to "BA1 1AA",
            R.id.addWalkerManuallyEmailField to "kim@example").forEach { type(guest, it.first, it.second) }
        // With every field filled in, the email kim@example still keeps Add disabled.
        assertFalse(canAdd(form))
        listOf(R.id.addWalkerManuallyPostCodeField, R.id.addWalkerManuallyEmailField).forEach {
            // Postcode and email take the plain text input class, so letters can be typed into
            // both.
            assertEquals(InputType.TYPE_CLASS_TEXT, guest.findViewById<View>(it).findViewById<EditText>(R.id.formFieldContent).inputType and InputType.TYPE_MASK_CLASS)
        }
        type(guest, R.id.addWalkerManuallyEmailField, "kim@example.org")
        // The checkbox sets marketing opt-in, which the final assertion shows as
        // isOptedInForMarketing true for the guest.
        guest.findViewById<View>(R.id.addWalkerManuallyCheckBox).performClick()
        tap(form.requireView(), R.id.addWalkerManuallyViewPagerButton)

        shownDetails<TakeRegisterFragment>(main)
        // The member has no email, hence the double space; isMember is true only for the walker
        // added on the Member page.
        assertEquals(listOf("Mo Lane BS1 4AA  true false MANUAL", "Kim Guest BA1 1AA kim@example.org false true MANUAL"),
            tdc.getWalkParticipants("1001").map { "${it.firstName} ${it.lastName} ${it.postCode} ${it.email} ${it.isMember} ${it.isOptedInForMarketing} ${it.method}" })
    }

    @Test
    fun registerSetsTheLeaderRemovesOneAndFinaliseUploadsIt() {
        val main = signIn()
        // Walkers are put straight into the controller, without going through the add screens.
        listOf(walker("Bob", "Hill", Method.LIST), walker("Eve", "Moor", Method.SCAN), walker("Kim", "Guest", Method.MANUAL)).forEach { tdc.addWalkParticipant("1001", it) }
        val page = registerPage(openRegister(main))
        val list = page.requireView().findViewById<RecyclerView>(R.id.registerWalkerList)
        assertEquals(listOf("Bob Hill", "Eve Moor", "Kim Guest"), texts(list, R.id.addWalkerText))
        // Tapping a row opens an alert: button1 here makes this walker the leader, and button2 on
        // the next row removes that walker.
        row(list, R.id.addWalkerText, "Eve Moor").performClick()
        answer(android.R.id.button1)
        row(list, R.id.addWalkerText, "Kim Guest").performClick()
        answer(android.R.id.button2)
        // Removal updates the list asynchronously, so this polls until the removed row is gone.
        waitFor { texts(list, R.id.addWalkerText) == listOf("Bob Hill", "Eve Moor") }
        assertEquals(View.VISIBLE, row(list, R.id.addWalkerText, "Eve Moor").findViewById<View>(R.id.addWalkerLeftIcon).visibility)
        tap(page.requireView(), R.id.registerWalkerButton)
        // Finalise goes through UploadingActivity; returning its result to main completes the
        // flow.
        returnResult(next(UploadingActivity::class.java), main)

        val sent = JsonParser.parseString(File(data, "uploads/register-001.json").readText()).asJsonObject
        // deviceId is the ANDROID_ID set in openRegister.
        assertEquals("1001 a1b2c3d4", sent["walkId"].asString + " " + sent["deviceId"].asString)
        // Methods are sent in lower case; the removed walker is absent, and the leader is still
        // listed as a participant.
        assertEquals(listOf("Bob list", "Eve scan"), sent["walkParticipants"].asJsonArray.map { it.asJsonObject["firstName"].asString + " " + it.asJsonObject["method"].asString })
        assertEquals("Moor", sent["walkLeader"].asJsonObject["lastName"].asString)
        assertEquals("1234567", sent["registrar"].asJsonObject["membershipNo"].asString)
        assertEquals(State.SUBMITTED, tdc.getRegisterState("1001").state)
        // After submission, the details screen hides its not-submitted notice.
        assertEquals(View.GONE, shownDetails<WalkDetailsFragment>(main).requireView().findViewById<View>(R.id.mapListItemDetailsNotSubmitted).visibility)
    }

    @Test
    fun refusedUploadLeavesTheWalkNotSubmittedAndARetrySucceeds() {
        val main = signIn()
        tdc.addWalkParticipant("1001", walker("Bob", "Hill", Method.LIST))
        val settings = File(data, "settings.json")
        // Turns on refuseUploads in settings.json so the next upload fails.
        settings.writeText(settings.readText().replace("\"refuseUploads\": false", "\"refuseUploads\": true"))
        val page = registerPage(openRegister(main))

        finaliseChoosingLeader(main, page, "Bob Hill")
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.registerWalkerNotSubmitted).visibility)
        // Either state is accepted after a refused upload.
        assertTrue(tdc.getRegisterState("1001").state in listOf(State.UNSUBMITTED, State.FAILED))
        // Returns the id of a walk still waiting to be submitted; after the retry below it returns
        // null.
        assertEquals("1001", tdc.areThereNotSubmittedWalks())
        // A refused upload leaves no uploads folder.
        assertFalse(File(data, "uploads").exists())

        settings.writeText(settings.readText().replace("\"refuseUploads\": true", "\"refuseUploads\": false"))
        finaliseChoosingLeader(main, page, "Bob Hill")
        assertEquals(State.SUBMITTED, tdc.getRegisterState("1001").state)
        assertEquals(null, tdc.areThereNotSubmittedWalks())
        assertEquals("Bob", JsonParser.parseString(File(data, "uploads/register-001.json").readText()).asJsonObject["walkLeader"].asJsonObject["firstName"].asString)
    }

    /** Taps Finalise with no leader set, stars [leader] in the leader list and confirms, then waits for the upload's outcome. */
    private fun finaliseChoosingLeader(main: MainActivity, page: Fragment, leader: String) {
        // With no leader set, Finalise opens a selection dialog of walkers instead of uploading at
        // once.
        tap(page.requireView(), R.id.registerWalkerButton)
        val dialog = dialog(main)
        row(dialog.requireView().findViewById(R.id.dialogList), R.id.dialogListItemWalker, leader).performClick()
        tap(dialog.requireView(), R.id.dialogButton)
        returnResult(next(UploadingActivity::class.java), main)
    }

    /**
     * Builds numbers from the first name's length, so a three-letter name gives rain number 87653
     * and membership number 2345673; only MANUAL walkers are non-members.
     */
    private fun walker(first: String, last: String, method: Method) =
        WalkParticipant(rainNumber = "8765${first.length}", membershipNo = "234567${first.length}", firstName = first, lastName = last, isMember = method != Method.MANUAL, method = method)

    /** From the main screen: the Home pager's first led walk, its details, then its Register button; the device has its id. */
    private fun openRegister(main: MainActivity): TakeRegisterFragment {
        // Sets the device's ANDROID_ID, which the upload sends as deviceId.
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        tapHomeCard(main, "Riverside Loop")
        tap(shownDetails<WalkDetailsFragment>(main).requireView(), R.id.walkDetailsRegister)
        return shownDetails(main)
    }

    /** Swipes the register pager to its second page and returns it. */
    private fun registerPage(take: TakeRegisterFragment): Fragment {
        // Setting currentItem only starts the page change; the page's fragment view is created
        // later, hence the wait.
        take.requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).currentItem = 1
        waitFor { take.childFragmentManager.fragments.any { it is RegisterWalkerPageFragment && it.view != null } }
        return take.childFragmentManager.fragments.first { it is RegisterWalkerPageFragment }
    }

    /** The Member (0) or Guest (1) page of the add-by-hand form. */
    private fun page(form: Fragment, type: Int): View {
        // Pages are told apart by their FRAGMENT_TYPE argument; the wait also requires a view
        // because requireView throws without one.
        waitFor { form.childFragmentManager.fragments.any { it.arguments?.getInt("FRAGMENT_TYPE") == type && it.view != null } }
        return form.childFragmentManager.fragments.first { it.arguments?.getInt("FRAGMENT_TYPE") == type }.requireView()
    }

    private fun type(page: View, field: Int, text: String) = page.findViewById<View>(field).findViewById<EditText>(R.id.formFieldContent).setText(text)

    /**
     * Add's enabled state is read from the button's background child, the view that takes its
     * clicks.
     */
    private fun canAdd(form: Fragment) = form.requireView().findViewById<View>(R.id.addWalkerManuallyViewPagerButton).findViewById<View>(R.id.ramblerButtonBackground).isEnabled

    /** Taps the TellaliaButton [id] in [root] (it hands its clicks to its background). */
    private fun tap(root: View, id: Int) = root.findViewById<View>(id).findViewById<View>(R.id.ramblerButtonBackground).performClick()

    private fun dialog(main: MainActivity): CustomSelectionDialog {
        // Waits for both the dialog and at least one bound row, so callers can read rows straight
        // away.
        waitFor { main.supportFragmentManager.fragments.any { it is CustomSelectionDialog && (it.view?.findViewById<RecyclerView>(R.id.dialogList)?.childCount ?: 0) > 0 } }
        return main.supportFragmentManager.fragments.first { it is CustomSelectionDialog } as CustomSelectionDialog
    }

    /** Taps [button] of the alert shown and returns its message. */
    private fun answer(button: Int): String {
        // getLatestDialog may return null or an earlier dialog already dismissed, so this waits
        // for one that is showing.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().run { findViewById<View>(button).performClick(); findViewById<TextView>(android.R.id.message).text.toString() }
    }

    private fun texts(list: RecyclerView, text: Int): List<String> {
        waitFor { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(text).text.toString() }
    }

    /**
     * Searches only attached rows; first() throws NoSuchElementException when no row's text
     * matches.
     */
    private fun row(list: RecyclerView, text: Int, name: String): View = (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(text).text.toString() == name }
}
