/*
 * Shows the messages tab as a vertical RecyclerView, fed by MessagesAdapter with the listed
 * messages from the engine's remote data controller, and adds swipe-to-delete. A swipe removes the
 * message through the adapter and then asks MainActivity to refresh its badges. The fragment is
 * the adapter's MessageListCallback, so a tapped row comes back here and opens the message details
 * screen through the activity's Navigator.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.tabs.messages.details.MessageDetailsFragment

class MessagesTabFragment : Fragment(), MessageListCallback {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_messages_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the fragment has no context, all setup is skipped, including the screen-view
        // analytics event.
        context?.let { context ->
            Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.MESSAGES), activity)
            requireView().findViewById<RecyclerView>(R.id.tabMessagesList).layoutManager = LinearLayoutManager(context)
            // The listed messages are read once here, when the view is created.
            requireView().findViewById<RecyclerView>(R.id.tabMessagesList).adapter =
                    MessagesAdapter(context, Engine.instance.remoteDataController.getListedMessages(), this)
            // Swiping a message removes it from the list
            val swipeHandler = object : SwipeToDeleteCallback(context) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // The adapter is looked up from the view at swipe time. updateBadges then runs
                    // after removeAt, once Prefs no longer holds the message.
                    val adapter = requireView().findViewById<RecyclerView>(R.id.tabMessagesList).adapter as MessagesAdapter
                    adapter.removeAt(viewHolder.adapterPosition)
                    (activity as MainActivity).updateBadges()
                }
            }
            val itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.tabMessagesList))
        }
    }

    override fun showMessageDetails(contentfulId: String) {
        // The event carries the id under messageId. If the activity is not a Navigator, the
        // details screen is not opened, but the event is still sent.
        Engine.instance.analyticsController.trackEvent(EventFactory.messageDetails(hashMapOf("messageId" to contentfulId)))
        (activity as? Navigator)?.switchDetailsFragment(MessageDetailsFragment.newInstance(contentfulId), R.anim.slide_in_left, R.anim.slide_in_left)
    }

}
