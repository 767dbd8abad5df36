/*
 * Robolectric tests of the walk details screen: the details text shown for a walk, the call or
 * text choice offered for the organiser's number, and the image gallery. Each test signs in, taps
 * a walk card on Home and reads the WalkDetailsFragment's view. Dialog buttons are pressed through
 * ShadowDialog, and the intents they fire are read back with nextIntent. The first test rewrites
 * walks.json before signing in, giving the organiser a number that also offers texting.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.utils.ImageViewerActivity

class WalkDetailsFragmentTest : AppTest() {

    /**
     * Reads a detail row through its inner walkDetailViewText; when the view has no such child,
     * the view itself is treated as the TextView.
     */
    private fun View.text(id: Int) = findViewById<View>(id).let { (it.findViewById<TextView>(R.id.walkDetailViewText) ?: it as TextView).text.toString() }

    @Test
    fun walkDetailsShowTheWalkContactTheOrganiserAndOpenItsImages() {
        // This must come before signIn so the app loads the changed number.
        data.resolve("walks.json").let { it.writeText(it.readText().replace("01170 000001", "07700 900001")) }
        val main = signIn()
        tapHomeCard(main, "Riverside Loop")
        val screen = shownDetails<WalkDetailsFragment>(main).requireView()

        assertEquals("Riverside Loop", screen.text(R.id.mapListItemDetailsTitle))
        assertEquals("Thu 14 Mar, 10am", screen.text(R.id.mapListItemDetailsDate))
        assertEquals("Easy", screen.text(R.id.mapListItemDetailsDifficulty))
        assertEquals("5.5 miles", screen.text(R.id.mapListItemDetailsDistance))
        assertEquals("2.5 hrs", screen.text(R.id.mapListItemDetailsTimeLenght))
        assertEquals("A flat walk along the river and back through the meadows.", screen.text(R.id.walkDetailsDescription))
        assertEquals("Follow the towpath upstream to the weir, cross the footbridge and return on the far bank & through the meadows.",
                screen.text(R.id.walkDetailsDescriptionLong))
        // A walk with images hides the map preview; the second test shows the reverse.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.mapListItemDetailsMapContainer).visibility)
        // One image counted here matches the single page the viewer opens with later.
        assertEquals("1", screen.text(R.id.walkDetailsImagesSize))

        screen.findViewById<View>(R.id.walk_details_call_container).performClick()
        // The positive button dials with a tel: URI; the negative button, pressed below, opens an
        // sms: URI for the same number.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        assertEquals("tel:07700 900001", nextIntent(Intent.ACTION_DIAL).dataString)
        screen.findViewById<View>(R.id.walk_details_call_container).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button2).performClick()
        assertEquals("sms:07700 900001", nextIntent(Intent.ACTION_VIEW).dataString)

        val images = screen.findViewById<RecyclerView>(R.id.walkDetailsImages)
        // Image rows are bound after layout, so this waits for one before clicking it.
        waitFor { images.childCount > 0 }
        images.getChildAt(0).performClick()
        val viewer = next(ImageViewerActivity::class.java).findViewById<ViewPager2>(R.id.imageViewerPager)
        assertEquals(1, viewer.adapter!!.itemCount)
    }

    @Test
    fun aWalkWithoutImagesShowsTheMapPreviewAndALandlineIsOnlyCalled() {
        val main = signIn()
        tapHomeCard(main, "Evening Stroll")
        val screen = shownDetails<WalkDetailsFragment>(main).requireView()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mapListItemDetailsMapContainer).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.walkDetailsImagesContainer).visibility)
        screen.findViewById<View>(R.id.walk_details_call_container).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // This number gets no negative button, so calling is the only choice offered.
        assertEquals(View.GONE, dialog.findViewById<View>(android.R.id.button2).visibility)
        dialog.findViewById<View>(android.R.id.button1).performClick()
        assertEquals("tel:01225 000003", nextIntent(Intent.ACTION_DIAL).dataString)
    }
}
