/*
 * Shows the register page of the take-register pager: a list of the walk's participants, a
 * finalise button, and dialogs to set a leader or remove a walker. onViewCreated builds
 * RegisterWalkerPresenter, whose constructor reads the current walk and calls back into
 * updateLayout, or into goBack when there is no walk. Row taps arrive through
 * RegisterWalkerParent, and edits go through the presenter, which updates its model and the Engine
 * store before the list is rebuilt. Finalising either warns, asks for a leader, or starts
 * UploadingActivity, whose result records SUBMITTED or UNSUBMITTED for the walk.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.CustomDialogInterface
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.components.UploadingActivity
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker.AddWalkerParentListener
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class RegisterWalkerPageFragment : Fragment(), RegisterWalkerContract.RegisterWalkerView, TakeRegisterFragment.ViewPagerInterface, RegisterWalkerParent, CustomDialogInterface {

    /**
     * Null until onViewCreated, so leaderPosition and the dialog callbacks must not run before the
     * view exists; leaderPosition uses !! and would throw.
     */
    private var presenter: RegisterWalkerContract.RegisterWalkerPresenter? = null
    /**
     * Set by setParentListener or, for a restored page, in onViewCreated; reading it before either
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mAddWalkerParentListener: AddWalkerParentListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_walker_view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page the pager restores from saved state skips getItem, so it reports to the hosting
        // TakeRegisterFragment directly.
        if (!::mAddWalkerParentListener.isInitialized) (parentFragment as? AddWalkerParentListener)?.let { mAddWalkerParentListener = it }
        // The presenter's init calls updateLayout synchronously, while this field is still null;
        // updateLayout therefore must not touch presenter.
        presenter = RegisterWalkerPresenter(this)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.registerWalkerList)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val button: TellaliaButton = requireView().findViewById(R.id.registerWalkerButton)
        button.setOnClickListener(finaliseButtonListener)
    }

    /**
     * Empty input hides the list, shows the no-walkers text and disables finalise; otherwise the
     * reverse. A new adapter is always attached, even for an empty list.
     */
    override fun updateLayout(participants: ArrayList<WalkParticipant>) {
        if (participants.isEmpty()) {
            val recyclerView: RecyclerView = requireView().findViewById(R.id.registerWalkerList)
            recyclerView.visibility = View.GONE
            val noWalkers: TextView = requireView().findViewById(R.id.registerNoWalkers)
            noWalkers.visibility = View.VISIBLE
            val finaliseButton: TellaliaButton = requireView().findViewById(R.id.registerWalkerButton)
            finaliseButton.isEnabled = false
        } else {
            val recyclerView: RecyclerView = requireView().findViewById(R.id.registerWalkerList)
            recyclerView.visibility = View.VISIBLE
            val noWalkers: TextView = requireView().findViewById(R.id.registerNoWalkers)
            noWalkers.visibility = View.GONE
            val finaliseButton: TellaliaButton = requireView().findViewById(R.id.registerWalkerButton)
            finaliseButton.isEnabled = true
        }
        val recyclerView: RecyclerView = requireView().findViewById(R.id.registerWalkerList)
        val adapter = RegisterWalkerAdapter(participants, this)
        recyclerView.adapter = adapter
    }

    /**
     * Called when the presenter finds no current walk; pressing OK casts the host to MainActivity
     * and navigates back.
     */
    override fun goBack() {
        activity?.let {
            DialogUtil.showAlert(it, "Register Walker",
                "There was a problem retrieving the walk info, please try again", "OK", "", true, firstCallback = object: AlertDialogCallback {
                    override fun callback() {
                        (it as MainActivity).navigateBack()
                    }
                }, secondaryCallback = null)
        }
    }

    override fun goToUploading() {
        context?.let {
            // Request code 2 is the one onActivityResult checks for.
            startActivityForResult(UploadingActivity.newInstance(it, "register"), 2)
        }
    }

    override fun showErrorMessage(message: String) {
        activity?.let {
            // Uses the "Choose Leader" title for any message; the presenter sends one when the
            // participant list is empty.
            DialogUtil.showAlert(it, "Choose Leader", message, "OK", "", true)
        }
    }

    override fun showSelectLeaderDialog() {
        activity?.let {
            val selectionFragment = CustomSelectionDialog.newInstance("", 4)
            // The dialog reports back through dialogCallback, which starts the upload.
            selectionFragment.setCallback(this)
            selectionFragment.show(it.supportFragmentManager, "")
        }
    }

    fun setParentListener(fragmentListener: AddWalkerParentListener) {
        mAddWalkerParentListener = fragmentListener
    }

    override val leaderPosition: Int
        get() = presenter!!.getLeaderPosition()

    /**
     * Opened from a list row with its adapter position; the first button sets that walker as
     * leader, the second removes them.
     */
    override fun showSetLeaderRemoveDialog(holderPosition: Int) {
        DialogUtil.showAlert(activity, "Edit Walker", "Remove walker or set them as a Leader", "Set Leader",
            "Remove Walker", false, firstCallback = object : AlertDialogCallback {
                override fun callback() {
                    context?.let {
                        val button: TellaliaButton = requireView().findViewById(R.id.registerWalkerButton)
                        // Once a leader is chosen, the button shows the submit label.
                        button.setText(it.getString(R.string.register_walker_submit_button))
                        presenter?.setWalkLeader(holderPosition)

                        val recyclerView: RecyclerView = requireView().findViewById(R.id.registerWalkerList)
                        // The list is rebuilt from the presenter's own list so the new leader row
                        // is redrawn.
                        val adapter = RegisterWalkerAdapter(presenter?.getWalkParticipants()!!, this@RegisterWalkerPageFragment)
                        recyclerView.adapter = adapter
                    }
                }
            }, secondaryCallback = object : AlertDialogCallback {
                override fun callback() {
                    context?.let {
                        // Checked before removeWalker because removal resets or shifts the leader
                        // index. With the leader at 2, removing 2 restores the plain label and the
                        // leader becomes -1; removing 0 leaves the label and moves the leader to
                        // 1.
                        if (holderPosition == presenter?.getLeaderPosition()!!) {
                            val button: TellaliaButton =
                                requireView().findViewById(R.id.registerWalkerButton)
                            button.setText(it.getString(R.string.register_walker_button))
                        }
                        presenter?.removeWalker(holderPosition)

                        val recyclerView: RecyclerView = requireView().findViewById(R.id.registerWalkerList)
                        val adapter = RegisterWalkerAdapter(presenter?.getWalkParticipants()!!, this@RegisterWalkerPageFragment)
                        recyclerView.adapter = adapter
                        // Set by setParentListener, or in onViewCreated for a restored page.
                        mAddWalkerParentListener.updateTab(1)
                        // When the last walker is gone, show the empty state and refresh the
                        // activity's badges.
                        if (presenter?.getWalkParticipants().isNullOrEmpty()) {
                            updateLayout(ArrayList())
                            (activity as MainActivity).updateBadges()
                        }
                    }
                }
            })
    }

    /**
     * Called by the pager with its list; null is treated as an empty list.
     */
    override fun updateData(itemsSelected: ArrayList<WalkParticipant>?) {
        if (requireView().findViewById<RecyclerView>(R.id.registerWalkerList) != null) {
            updateLayout(itemsSelected ?: ArrayList(emptyList()))
        }
    }

    override fun getData(): ArrayList<WalkParticipant>? {
        // Returns the presenter's live list, or null before onViewCreated.
        return presenter?.getWalkParticipants()
    }

    /**
     * Every dialog type leads to the upload.
     */
    override fun dialogCallback(dialogType: Int) {
        goToUploading()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            // Any result other than RESULT_OK, including a cancel, shows the not-submitted banner,
            // swaps the button icon to refresh and stores UNSUBMITTED.
            if (resultCode != Activity.RESULT_OK) {
                val layout: LinearLayout = requireView().findViewById(R.id.registerWalkerNotSubmitted)
                layout.visibility = View.VISIBLE
                val icon = ContextCompat.getDrawable(context!!, R.drawable.refresh)
                icon?.let {
                    val button: TellaliaButton = requireView().findViewById(R.id.registerWalkerButton)
                    button.setIcon(it)
                }
                Engine.instance.tellaliaDataController.updateWalkRegisterState(presenter?.getWalkId()!!, WalkRegisterState(WalkRegisterState.State.UNSUBMITTED))
            } else {
                // On success the walk is stored as SUBMITTED and the details screen replaces this
                // one.
                Engine.instance.tellaliaDataController.updateWalkRegisterState(presenter?.getWalkId()!!, WalkRegisterState(WalkRegisterState.State.SUBMITTED))
                (activity as Navigator).switchDetailsFragment(WalkDetailsFragment(), R.anim.fade_in, R.anim.slide_out_right)
            }
            (activity as MainActivity).updateBadges()
        }
    }

    /**
     * Clicks while detached from an activity are ignored; otherwise the presenter decides between
     * an error, the leader dialog or uploading.
     */
    private val finaliseButtonListener = View.OnClickListener {
        if (activity != null) {
            presenter?.onFinalise()
        }
    }
}
