/*
 * Shows one page of the register pager that adds walkers to the current walk in three ways: a
 * selection dialog reached through the presenter's login check, a QR scanner whose result list is
 * read back from Prefs, and a manual-entry screen. onViewCreated creates the presenter before
 * anything refreshes the count sentence. After a dialog or scan add, the page refreshes its count,
 * moves the parent to tab 0 and asks MainActivity to update badges.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.CustomDialogInterface
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.QRScannerActivity
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.manually.AddWalkerManuallyFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class AddWalkerPageFragment : Fragment(), AddWalkerPageContract.AddWalkerPageView,
                              TakeRegisterFragment.ViewPagerInterface,
                              CustomDialogInterface {

    /**
     * Null until onViewCreated creates it; setParticipantsCountSentence and the scan loop
     * dereference it with !!, so neither may run before then.
     */
    private var presenter: AddWalkerPageContract.AddWalkerPagePresenter? = null
    /**
     * Set through setParentListener, or in onViewCreated from the hosting TakeRegisterFragment when
     * the pager restores this page without getItem.
     */
    private lateinit var mParentListener: AddWalkerParentListener


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_add_walker_view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps a listener already given through setParentListener, else takes the parent fragment
        // if it implements AddWalkerParentListener; if neither applies, the scan and dialog paths
        // throw on first use.
        if (!::mParentListener.isInitialized) (parentFragment as? AddWalkerParentListener)?.let { mParentListener = it }
        val ctx = context ?: return

        // The presenter's init reads the current walk and may call goBack before this line
        // returns.
        presenter = AddWalkerPagePresenter(this)

        setParticipantsCountSentence(ctx)
        requireView().findViewById<TellaliaButton>(R.id.addWalkerSelectWalkerButton)
            .setOnClickListener(selectListener)

        requireView().findViewById<TellaliaButton>(R.id.addWalkerScanButton)
            .setOnClickListener(scanCardButton)

        requireView().findViewById<TellaliaButton>(R.id.addWalkerManuallyButton)
            .setOnClickListener(manuallyAddedButton)

    }

    /**
     * Both values follow the presenter's live participant count: with 0 the sentence is hidden,
     * with 1 it shows the singular string, with 3 the plural string formatted with 3.
     */
    private fun setParticipantsCountSentence(ctx: Context) {
        requireView().findViewById<TextView>(R.id.addWalkerCount).visibility =
            presenter?.getCountVisibility()!!
        requireView().findViewById<TextView>(R.id.addWalkerCount).text =
            presenter?.getCountText(
                ctx.getString(R.string.add_walker_participant_count),
                ctx.getString(R.string.add_walker_participants_count)
            )
    }

    override fun showSpinner(visibility: Int) {
        activity?.let { activity ->
            activity.findViewById<RelativeLayout>(R.id.addWalkerLoadingContainer).visibility = visibility
        }
    }

    override fun showCustomSelectionDialog() {
        val fragment = CustomSelectionDialog.newInstance(
            "",
            3
        )
        // Registering this fragment as the callback routes the dialog's result into
        // dialogCallback.
        fragment.setCallback(this)
        fragment.show(activity!!.supportFragmentManager, "")
    }

    override fun showErrorDialog(message: String) {
        activity?.let { activity ->
            DialogUtil.showAlert(
                activity,
                "Add Walker",
                message,
                "OK",
                "",
                false
            )
        }
    }

    override fun goBack() {
        // The cast assumes the host is MainActivity and throws ClassCastException otherwise.
        activity?.let { activity ->
            (activity as MainActivity).navigateBack()
        }
    }

    fun setParentListener(fragmentListener: AddWalkerParentListener) {
        mParentListener = fragmentListener
    }

    /**
     * ViewPagerInterface
     */
    override fun getData(): ArrayList<WalkParticipant>? {
        // Returns null until the presenter exists; after that each call reads the walk's
        // participants afresh from the data controller.
        return presenter?.getParticipants()
    }

    /**
     * The passed list is not used; the sentence reads the count back through the presenter.
     */
    override fun updateData(itemsSelected: ArrayList<WalkParticipant>?) {
        // Only the participants count sentence needs refreshing here
        context?.let { ctx ->
            setParticipantsCountSentence(ctx)
        }
    }

    /**
     * CustomDialogInterface
     */
    override fun dialogCallback(dialogType: Int) {
        // Runs when the selection dialog reports back; it also hides the spinner that the
        // presenter's login success showed, and uses the application context only to load strings.
        activity?.let { activity ->
            mParentListener.updateTab(0)
            setParticipantsCountSentence(activity.applicationContext)
            showSpinner(View.GONE)
            (activity as MainActivity).updateBadges()
        }
    }

    private val selectListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The presenter decides whether a stored token lets the dialog open now or a web login
            // must come first.
            activity?.let { activity ->
                presenter?.showSelectWalkerDialog(activity, getString(R.string.com_auth0_scheme))
            }
        }
    }

    private val scanCardButton = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Covers the screen while the scanner runs; onActivityResult uncovers it when request
            // code 1 comes back.
            mParentListener.coverScreen(true)
            val barCodeIntent = Intent(context, QRScannerActivity::class.java)
            startActivityForResult(barCodeIntent, 1)
        }
    }

    private val manuallyAddedButton = object : View.OnClickListener {
        override fun onClick(view: View) {
            (activity as? Navigator)?.switchDetailsFragment(
                AddWalkerManuallyFragment(),
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Neither resultCode nor data is read; the scanned list comes from the scan_result
        // preference.
        if (requestCode == 1) {
            context?.let { ctx ->
                mParentListener.coverScreen(false)
                // A missing key gives an empty string, for which Gson returns null, so the loop
                // below is skipped.
                val jsonString = Prefs.getString("scan_result", "")
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<WalkParticipant>>() {
                }.type
                val walkParticipants: ArrayList<WalkParticipant>? =
                    gson.fromJson(jsonString, listType)

                walkParticipants?.let { participantList ->
                    for (participant in participantList) {
                        // Each participant is added under the presenter's walk id with its own
                        // analytics event, so 3 scanned walkers give 3 adds and 3 events.
                        val walkId = presenter?.getWalkId()!!
                        Engine.getInstance().tellaliaDataController
                            .addWalkParticipant(walkId, participant)
                        Engine.getInstance().analyticsController.trackEvent(
                            EventFactory.addScannedMember(
                                hashMapOf("walkId" to walkId)
                            )
                        )
                    }
                }
                // Removing the key stops a later scanner return from adding the same list again.
                Prefs.remove("scan_result")
                mParentListener.updateTab(0)
                setParticipantsCountSentence(ctx)
                (activity as MainActivity).updateBadges()
            }
        }
    }
}
