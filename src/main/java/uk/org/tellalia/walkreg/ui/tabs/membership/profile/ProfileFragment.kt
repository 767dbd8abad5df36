/*
 * Shows the signed-in member's name, email, group and area. It also lets the member open the
 * update-details and terms pages, log out, and choose miles or kilometres. onCreateView builds the
 * ProfilePresenter, which may call logout() on this fragment at once when no user is signed in.
 * onViewCreated then wires the listeners and fills the text fields. The two unit checkboxes work
 * as a pair: each listener clears the other through deselectOther, checks itself, bolds its label
 * and stores the choice under "set_to_miles". The progress shown on view creation is hidden by the
 * delayed unit restore or by onDetach.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.profile

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class ProfileFragment : Fragment(), ProfileContract.ProfileView {

    private var presenter: ProfileContract.ProfilePresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The presenter is built before the layout is inflated, so its signed-in-user check, and
        // any logout() call back into this fragment, happen here.
        presenter = ProfilePresenter(this)
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All wiring runs only while an activity is attached, and that activity is cast to
        // MainActivity.
        activity?.let {
            (it as MainActivity).showProgressDialog()
            requireView().findViewById<TellaliaButton>(R.id.updateUserButton)
                .setOnClickListener(updateUserListener)
            requireView().findViewById<TextView>(R.id.profileLogOut).setOnClickListener(logOutListener)
            requireView().findViewById<TextView>(R.id.profileTerms).setOnClickListener(termsListener)

            // Tapping anywhere in the row forwards a click to its checkbox, so the row and the box
            // share one listener.
            requireView().findViewById<RelativeLayout>(R.id.profileMilesContainer).setOnClickListener {
                requireView().findViewById<AppCompatCheckBox>(R.id.profile_miles_checkbox).performClick()
            }
            requireView().findViewById<AppCompatCheckBox>(R.id.profile_miles_checkbox)
                .setOnClickListener(milesListener)

            requireView().findViewById<RelativeLayout>(R.id.profileKmContainer).setOnClickListener {
                requireView().findViewById<AppCompatCheckBox>(R.id.profile_km_checkbox).performClick()
            }
            requireView().findViewById<AppCompatCheckBox>(R.id.profile_km_checkbox)
                .setOnClickListener(kmListener)

            // Restore the saved distance unit after a short delay; the view may be gone by then
            Handler().postDelayed({
                // getView() is used rather than requireView() so nothing throws if the view was
                // destroyed during the delay; in that case the progress is left for onDetach to
                // hide.
                if (getView()?.findViewById<View>(R.id.profile_miles_checkbox) != null) {
                    // performClick runs milesListener or kmListener, so restoring the stored unit
                    // also sets the paired checkbox state, the bold label and the preference.
                    if (Prefs.getBoolean("set_to_miles", "true")) {
                        requireView().findViewById<AppCompatCheckBox>(R.id.profile_miles_checkbox).performClick()
                    } else {
                        requireView().findViewById<AppCompatCheckBox>(R.id.profile_km_checkbox).performClick()
                    }
                    (it as MainActivity).hideProgressBar()
                }
            }, 2000)

            // With no signed-in user the presenter has asked to log out and holds no user to show.
            if (Engine.getInstance().authController.getUser() != null) {
                requireView().findViewById<TextView>(R.id.profileName).text = presenter?.getName()
                requireView().findViewById<TextView>(R.id.profileEmail).text = presenter?.getEmail()
                requireView().findViewById<TextView>(R.id.profileGroup).text = presenter?.getGroup()
                requireView().findViewById<TextView>(R.id.profileArea).text = presenter?.getArea()
            }
        }
    }

    /**
     * Hides the progress started in onViewCreated, covering the case where the delayed restore
     * found no view.
     */
    override fun onDetach() {
        super.onDetach()
        activity?.let{
            (it as MainActivity).hideProgressBar()
        }
    }

    /**
     * Records a membership-update event carrying the rain number, then opens the URL stored in
     * remote config under "update_details_url".
     */
    private val updateUserListener = View.OnClickListener {
        Engine.getInstance().analyticsController.trackEvent(
            EventFactory.membershipUpdate(
                hashMapOf(
                    Pair(
                        "rainNumber",
                        Engine.getInstance().authController.getRainNumber()
                    )
                )
            )
        )
        (activity as Navigator).launchBrowser(
            Engine.getInstance().remoteDataController
                .getRemoteConfigParameter("update_details_url")
        )
    }

    private val logOutListener = View.OnClickListener {
        showLogoutAlert()
    }

    /**
     * Records a terms event, then opens the URL stored in remote config under "terms_url".
     */
    private val termsListener = View.OnClickListener {
        Engine.getInstance().analyticsController.trackEvent(EventFactory.membershipTerms())
        (activity as MainActivity).launchBrowser(
            Engine.getInstance().remoteDataController
                .getRemoteConfigParameter("terms_url")
        )
    }

    /**
     * Order matters: the paired box is cleared first and this box is then forced on. A second tap
     * on an already checked box therefore keeps it checked instead of toggling it off.
     */
    private val milesListener = View.OnClickListener {
        val checkBox = it as CheckBox
        deselectOther(checkBox)

        checkBox.isChecked = true
        requireView().findViewById<TextView>(R.id.profile_miles_text).setTypeface(null, Typeface.BOLD)
        Prefs.putBoolean("set_to_miles", true)
    }

    /**
     * Mirrors milesListener for kilometres and stores false under "set_to_miles".
     */
    private val kmListener = View.OnClickListener {
        val checkBox = it as CheckBox
        deselectOther(checkBox)

        checkBox.isChecked = true
        requireView().findViewById<TextView>(R.id.profile_km_text).setTypeface(null, Typeface.BOLD)
        Prefs.putBoolean("set_to_miles", false)
    }

    /**
     * Matches by identity against the two checkboxes in this view and unbolds the other box's
     * label; any other box changes nothing.
     */
    private fun deselectOther(selectedCheckbox: CheckBox) {
        if (selectedCheckbox === requireView().findViewById<AppCompatCheckBox>(R.id.profile_miles_checkbox)) {
            val checkbox = requireView().findViewById<AppCompatCheckBox>(R.id.profile_km_checkbox)
            checkbox.isChecked = false
            requireView().findViewById<TextView>(R.id.profile_km_text).setTypeface(null, Typeface.NORMAL)
        } else if (selectedCheckbox === requireView().findViewById<AppCompatCheckBox>(R.id.profile_km_checkbox)) {
            val checkbox = requireView().findViewById<AppCompatCheckBox>(R.id.profile_miles_checkbox)
            checkbox.isChecked = false
            requireView().findViewById<TextView>(R.id.profile_miles_text).setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Yes records a logout event and hands logout to the Navigator activity, while No only closes
     * the dialog; context!! throws if the fragment has no context.
     */
    private fun showLogoutAlert() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this.context!!)
        builder.setTitle("Tellalia")
        builder.setMessage("Are you sure you want to log out?")
        builder.setPositiveButton(
            "Yes"
        ) { _, _ ->
            Engine.getInstance().analyticsController.trackEvent(EventFactory.logout(), null)
            (activity as Navigator).logOutUser()
        }
        builder.setNegativeButton(
            "No"
        ) { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Called by the presenter when no signed-in user exists; the OK callback logs the user out
     * through the Navigator activity.
     */
    override fun logout() {
        DialogUtil.showAlert(
            activity,
            "Profile Details Page",
            "There was a problem getting your data, please log in again",
            "OK",
            "",
            false,
            object : AlertDialogCallback {
                override fun callback() {
                    (activity as Navigator).logOutUser()
                }
            },
            null
        )
    }
}
