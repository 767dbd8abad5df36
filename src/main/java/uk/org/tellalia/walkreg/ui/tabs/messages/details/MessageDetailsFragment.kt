/*
 * Displays a single message: its title, description, an image sized to the measured image view,
 * and an optional button that opens a link. When the view is created it logs a screen-view event,
 * then builds a presenter whose constructor immediately calls back either loadLayout or
 * showErrorMessage. The hardware back key, a toolbar tap and the error dialog's OK button all go
 * through onBackPressed to Navigator.navigateBack. newInstance stores the message id under
 * "contentfulId", the same key the presenter reads.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages.details

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.message_fragment.view.*
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Message
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

class MessageDetailsFragment : Fragment(), MessageDetailsContract.MessageDetailsView {

    /**
     * Set once in onViewCreated; the presenter does all its work in its constructor, so nothing
     * else is ever called on it.
     */
    private var presenter: MessageDetailsContract.MessageDetailsPresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.message_fragment, container, false)
        // Key events reach only the focused view, so the root must be focusable in touch mode and
        // hold focus for the listener below to receive the back key.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // If the event is a key-down event on the "back" button
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    // Returning true consumes the key-down, so the back key is not also handled
                    // elsewhere.
                    onBackPressed()
                    return true
                }
                return false
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        if (activity != null) {
            // The screen name comes from the stored "come_from_home" flag: when it is set, the
            // view is logged as a home featured item rather than as message details.
            if (Prefs.getBoolean("come_from_home", "false")) {
                Engine.instance.analyticsController.trackEvent(
                    EventFactory.viewScreen(ScreenName.HOME_FEATURED_ITEM),
                    activity
                )
            } else {
                Engine.instance.analyticsController.trackEvent(
                    EventFactory.viewScreen(ScreenName.MESSAGE_DETAILS),
                    activity
                )
            }
            // Runs only while attached to an activity; the presenter calls loadLayout or
            // showErrorMessage synchronously, which works here because the view already exists for
            // requireView.
            presenter = MessageDetailsPresenter(this, arguments)
        }
    }

    override fun loadLayout(contentfulMessage: Message) {

        (activity as MainActivity).updateBadges()

        requireView().toolbarTitle.text = resources.getString(R.string.back)
        requireView().toolbarContainer.setOnClickListener { onBackPressed() }

        requireView().messageTitle.text = contentfulMessage.title
        requireView().messageInfo.text = contentfulMessage.description

        // Load the image only once the view has been measured, so it can be requested at the right size
        val messageImage = requireView().messageImage
        // Global layout can fire several times; a pass where either dimension is still 0 is
        // skipped, and the first pass with both above 0 loads the image once and removes the
        // listener.
        messageImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (messageImage.measuredWidth > 0 && messageImage.measuredHeight > 0) {
                    val width = requireView().messageImage.measuredWidth
                    val height = requireView().messageImage.measuredHeight
                    val image = if (width > 0 && height > 0)
                        contentfulMessage.getImage(width, height)
                    else null
                    // A null or empty image reference from getImage hides the image view instead
                    // of leaving an empty gap.
                    if (image.isNullOrEmpty()) {
                        requireView().messageImage.visibility = View.GONE
                    } else {
                        requireView().messageImage.visibility = View.VISIBLE
                        ImageUtil.setImage(requireView().messageImage, image)
                    }
                    messageImage.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })

        val link = contentfulMessage.link
        // An empty link hides the button; otherwise the button shows linkTitle and opens the link.
        if (link.isEmpty()) {
            requireView().messageButton.visibility = View.GONE
        } else {
            requireView().messageButton.visibility = View.VISIBLE
            requireView().messageButton.text = contentfulMessage.linkTitle
            // Logs a messageButton event carrying the message's contentfulId before handing the
            // link to the host activity's browser launcher.
            requireView().messageButton.setOnClickListener {
                Engine.instance.analyticsController.trackEvent(
                    EventFactory.messageButton(
                        hashMapOf("messageId" to contentfulMessage.contentfulId)
                    )
                )
                (activity as Navigator).launchBrowser(link)
            }
        }
    }

    /**
     * Requires the host activity to implement Navigator, otherwise the cast throws.
     */
    private fun onBackPressed() {
        (activity as Navigator).navigateBack()
    }

    override fun showErrorMessage(message: String) {
        activity?.let {
            DialogUtil.showAlert(
                it, "Sorry!",
                message, "OK", "", true,
                object : AlertDialogCallback {
                    // The OK callback navigates back, leaving a details screen that has nothing to
                    // show.
                    override fun callback() {
                        onBackPressed()
                    }
                },
                null
            )
        }
    }

    companion object {
        fun newInstance(messageId: String): MessageDetailsFragment {
            val myFragment = MessageDetailsFragment()
            val bundle = Bundle()
            // This key must match the one MessageDetailsPresenter reads, or the lookup fails and
            // an error is shown.
            bundle.putString("contentfulId", messageId)
            myFragment.arguments = bundle
            return myFragment
        }
    }
}
