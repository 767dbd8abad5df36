/*
 * Checks the offers list under the More tab, its sort dialog, the offer details page, and the
 * barcode shown for an offer without a link. openOffers opens the list and waits until the adapter
 * holds three items and at least two rows are laid out. rows() pairs each row's offer text with
 * its expiry text. Two tests edit cms.json before sign-in to change one offer.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog

class OffersFragmentTest : AppTest() {

    private fun MainActivity.openOffers(): RecyclerView {
        findViewById<View>(R.id.bottombarMore).performClick()
        waitFor { findViewById<View>(R.id.tabMoreOffers) != null }
        findViewById<View>(R.id.tabMoreOffers).performClick()
        // The adapter has three items, but only rows that carry an offer text are compared, so two
        // laid-out rows are enough.
        waitFor { findViewById<RecyclerView>(R.id.offersList)?.let { it.adapter?.itemCount == 3 && it.childCount >= 2 } == true }
        return findViewById(R.id.offersList)
    }

    /**
     * mapNotNull skips children with no offerItemText, so rows() can be shorter than childCount.
     * The expiry is read from the offer text view's own parent.
     */
    private fun RecyclerView.rows() = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.offerItemText) }
        .map { it.text.toString() + " / " + (it.parent as View).findViewById<TextView>(R.id.offerItemExpiry).text }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsUnexpiredOffersSortedFromTheDialogAndAnOfferOpensWithItsLink() {
        val main = signIn()
        val list = main.openOffers()
        assertEquals(listOf("20% off trail socks / Expires  30 June", "Free map case / Available Now"), list.rows())

        main.findViewById<View>(R.id.offerSortButton).performClick()
        // requireView throws if the dialog fragment has no view yet.
        val dialog = shownDialog<CustomSelectionDialog>(main).requireView()
        val options = dialog.findViewById<RecyclerView>(R.id.dialogList)
        waitFor { options.childCount == 2 }
        // Option row 1 sorts by the value that sortFilterText then shows as "Expiry Date";
        // confirming it moves the offer available now ahead of the one with an expiry.
        options.getChildAt(1).performClick()
        dialog.findViewById<View>(R.id.dialogButton).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        waitFor { list.rows().firstOrNull()?.startsWith("Free map case") == true }
        assertEquals(listOf("Free map case / Available Now", "20% off trail socks / Expires  30 June"), list.rows())
        assertEquals("Expiry Date", main.text(R.id.sortFilterText))

        // After the sort, row 1 is the socks offer. It has a link, so the barcode container stays
        // hidden and the button starts a VIEW intent.
        list.getChildAt(1).performClick()
        waitFor { main.findViewById<View>(R.id.offerDetailsText) != null }
        assertEquals("20% off trail socks", main.text(R.id.offerDetailsText))
        assertEquals("Expires  30 June", main.text(R.id.offerDetailsExpiry))
        assertEquals("Members save 20% on walking socks.", main.text(R.id.offerDetailsAboutText))
        main.findViewById<View>(R.id.offerDetailsTermsContainer).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.offerDetailsTermsText).visibility)
        assertEquals("One use per member.", main.text(R.id.offerDetailsTermsText))
        waitFor { main.findViewById<ImageView>(R.id.offerDetailsImage).drawable != null && main.findViewById<ImageView>(R.id.offerDetailsLogo).drawable != null }
        assertEquals(View.GONE, main.findViewById<View>(R.id.offerDetailsBarCodeModeContainer).visibility)
        main.findViewById<View>(R.id.offerDetailsButton).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        assertEquals("https://shop.example/socks", nextIntent(Intent.ACTION_VIEW).dataString)
    }

    @Test
    fun newestFirstReadsAnAfternoonHour() {
        val cms = File(data, "cms.json")
        // Moves the map offer's createdAt to a later day at 12:30. The default order, newest
        // first, must then put it before the socks offer.
        cms.writeText(cms.readText().replace("\"offer-maps\", \"contentType\": \"offers\", \"createdAt\": \"2026-10-15T09:00:00.000Z\"",
            "\"offer-maps\", \"contentType\": \"offers\", \"createdAt\": \"2026-11-02T12:30:00.000Z\""))
        assertEquals(listOf("Free map case / Available Now", "20% off trail socks / Expires  30 June"), signIn().openOffers().rows())
    }

    @Test
    fun offerWithoutALinkShowsItsBarcode() {
        val cms = File(data, "cms.json")
        // Removing the socks offer's link key, with its trailing comma and space, keeps the JSON
        // valid and leaves an offer with no link. Its details then show a barcode instead of the
        // link button.
        cms.writeText(cms.readText().replace("\"link\": \"https://shop.example/socks\", ", ""))
        val main = signIn()
        // Under the default order, child 0 is the socks offer.
        main.openOffers().getChildAt(0).performClick()

        waitFor { main.findViewById<ImageView>(R.id.offerDetailsBarCodeImage)?.drawable != null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.offerDetailsBarCodeModeContainer).visibility)
        assertEquals("Show this code at the till", main.text(R.id.offerDetailsBarcodeTitle))
        assertEquals(View.GONE, main.findViewById<View>(R.id.offerDetailsButton).visibility)
    }
}
