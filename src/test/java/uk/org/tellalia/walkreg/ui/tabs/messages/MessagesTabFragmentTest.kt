/*
 * Checks the messages tab: the bottom-bar badge, the list order, swipe-to-delete, reading a
 * message and following its link, and a renewal reminder that appears only near the membership's
 * expiry. The list is read from laid-out RecyclerView rows, so each assertion first waits for the
 * child count it expects. The second test rewrites the sign-in fixture before sign-in so that the
 * expiry falls twenty days ahead.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.MainActivity

class MessagesTabFragmentTest : AppTest() {

    /**
     * Treats the bottom-bar item as badged when it holds more than two children.
     */
    private fun MainActivity.messagesBadged() = (findViewById<ViewGroup>(R.id.bottombarMessages)).childCount > 2

    /**
     * Only laid-out rows are read, so the result matches the list only once every row is on
     * screen.
     */
    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.messListItemTitle).text.toString() }

    @Test
    fun listShowsNewestFirstSwipeDeletesAndReadingClearsTheBadge() {
        val main = signIn()
        assertEquals(true, main.messagesBadged())
        main.findViewById<View>(R.id.bottombarMessages).performClick()
        waitFor { main.findViewById<RecyclerView>(R.id.tabMessagesList)?.childCount == 2 }
        val list = main.findViewById<RecyclerView>(R.id.tabMessagesList)
        assertEquals(listOf("Path closed at the weir", "Welcome to the walk leaders' app"), list.titles())
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.messListItemBadge).visibility)

        // The user's swipe ends in the ItemTouchHelper's callback.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        // ItemTouchHelper attaches itself as the list's item decoration, and its callback is read
        // by reflection from the private mCallback field. Calling onSwiped at position 0 removes
        // the newest message, as a left swipe would.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        waitFor { list.childCount == 1 }
        assertEquals(listOf("Welcome to the walk leaders' app"), list.titles())

        list.getChildAt(0).performClick()
        waitFor { main.findViewById<TextView>(R.id.messageTitle) != null }
        assertEquals("Welcome to the walk leaders' app", main.findViewById<TextView>(R.id.messageTitle).text)
        assertEquals("Take your registers here and upload them after each walk.", main.findViewById<TextView>(R.id.messageInfo).text)
        waitFor { main.findViewById<ImageView>(R.id.messageImage).drawable != null }
        // After the message is opened, the bottom-bar badge must be gone.
        assertEquals(false, main.messagesBadged())
        val link = main.findViewById<TextView>(R.id.messageButton)
        assertEquals("Leaders' pages", link.text)
        link.performClick()
        assertEquals("https://walks.example/leaders", nextIntent(Intent.ACTION_VIEW).dataString)

        // Back on the list, the swiped message stays gone and the read one has no badge.
        main.onBackPressed()
        waitFor { main.findViewById<RecyclerView>(R.id.tabMessagesList)?.childCount == 1 }
        assertEquals(View.GONE, main.findViewById<RecyclerView>(R.id.tabMessagesList).getChildAt(0).findViewById<View>(R.id.messListItemBadge).visibility)
    }

    @Test
    fun renewalMessageIsListedOnlyWithinThirtyDaysOfTheMembershipsExpiry() {
        val signin = File(data, "signin.json")
        // Twenty days ahead is inside the 30-day window, so "Time to renew" is listed third, after
        // the two regular messages. The date format must match the dd-MM-yyyy text it replaces.
        val soon = LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        signin.writeText(signin.readText().replace("31-12-2030", soon))
        val main = signIn()
        main.findViewById<View>(R.id.bottombarMessages).performClick()

        waitFor { main.findViewById<RecyclerView>(R.id.tabMessagesList)?.childCount == 3 }
        assertEquals("Time to renew", main.findViewById<RecyclerView>(R.id.tabMessagesList).titles()[2])
    }
}
