/*
 * Backs the walk-details screen. On creation the presenter takes the current walk from the
 * engine's data controller and stores it with the fragment bundle in a WalkDetailsModel, and each
 * getter then reads that stored walk. It also checks the walk's register state, flags unsubmitted
 * or failed registers for the view, and sends the view back when the walk or its state is missing.
 * The remaining methods format walk fields for display, place the map pin, open the dialer or
 * messaging app for the contact, and launch the camera through a helper that setHelper must supply
 * first.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.CameraHelper
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.utils.DateUtils
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class WalkDetailsPresenter(val view: WalkDetailsContract.WalkDetailsView, val bundle: Bundle?) : WalkDetailsContract.WalkDetailsPresenter {

    private var model: WalkDetailsContract.WalkDetailsModel? = WalkDetailsModel()

    init {

        Engine.getInstance().tellaliaDataController.getWalk()?.let { walk ->
            model?.setWalkInfo(walk)
            model?.setBundle(bundle)


            var registerState = Engine.getInstance().tellaliaDataController.getRegisterState(walk.getWalkId())

            registerState?.let {
                // Both UNSUBMITTED and FAILED count as not submitted. The banner is shown now, and
                // the flag is kept so getUnSubmittedVisibility gives the same answer later.
                if (registerState!!.state == WalkRegisterState.State.UNSUBMITTED || registerState!!.state == WalkRegisterState.State.FAILED) {
                    view.setNotSubmittedVisibility(View.VISIBLE)
                    model?.setUnsubmitted()
                }
            } ?: run {
                view.goBack()
            }
        } ?: run {
            // With no current walk the model's walk stays unset, so getWalk and every getter built
            // on it would throw UninitializedPropertyAccessException.
            view.goBack()
        }


    }

    override fun contactBtnPressed(activity: FragmentActivity, contactName: String) {
        // Nothing happens when the walk has no contact number.
        getContactNumber()?.let { contactNumber ->
            val text = if (contactNumber.startsWith("07")) "Text" else ""
            DialogUtil.showAlert(
                activity,
                "Contact",
                "How would you like to contact $contactName?",
                "Call",
                text,
                false,
                object : AlertDialogCallback {
                    override fun callback() {
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call.
                        val intent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse("tel:${contactNumber}")
                        }
                        activity.startActivity(intent)
                    }
                },
                object : AlertDialogCallback {
                    override fun callback() {
                        val smsIntent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("sms:${contactNumber}")
                        }
                        activity.startActivity(smsIntent)
                    }
                })
        }
    }

    override fun getWalk() : WalkInfo {
        return model!!.getWalkInfo()
    }

    override fun getWalkId(): String {
        return getWalk().getWalkId()
    }

    override fun getLatitude(): Double {
        return getWalk().getLatitude()
    }

    override fun getLongitude(): Double {
        return getWalk().getLongitude()
    }

    override fun getWalkDate(): String {
        return DateUtils.getWalkDetailsFormattedDateString(getWalk().getDate())
    }

    override fun getWalkDescription(noDescription: String): String {
        var description: String = noDescription
        // TextUtils.isEmpty is true for null as well as "", so a missing description also yields
        // the supplied fallback; otherwise the HTML is converted to text.
        if (!TextUtils.isEmpty(getWalk().description)) {
            description = "${ResponseParser.fromHtmlToString(getWalk().description)}"
        }
        return description
    }

    override fun containImages(): Boolean {
        return getWalk().containsImages()
    }

    override fun getWalkGroup(): String {
       // The group name is looked up from the walk's group code and prefixed with "Group: ".
       return    "Group: ${Engine.getInstance().tellaliaDataController.getGroupsName(getWalk().groupCode)}"

    }

    override fun getRegisterText(registerButtonDefaultText: String): String {
        val registerNumber = Engine.getInstance().tellaliaDataController.getWalkParticipantsNumber(getWalk().getWalkId())

        // With a default of "Register" and 3 participants this gives "Register (3)"; zero gives
        // just "Register".
        return if ( registerNumber > 0) {
            "$registerButtonDefaultText ($registerNumber)"
        } else {
            registerButtonDefaultText
        }
    }

    override fun goToCamera(activity: FragmentActivity) {
        // Requires setHelper to have been called first, otherwise reading the lateinit camera
        // helper throws.
        model!!.getCameraHelper().launchActivity(activity)
    }

    override fun getLocation(): LatLng {
        return getWalk().location.let {
            LatLng(it.latitude, it.longitude)
        }
    }

    override fun displayPin(googleMap: GoogleMap, resources: Resources)  {
        val location = getLocation()
        MapViewHelper.displayMarker(
                resources,
                location,
                getWalkId(),
                googleMap,
            R.drawable.map_pin_walks
        )
    }

    override fun getUnSubmittedVisibility() : Int {
        return if(model!!.getUnsubmittedFlag()) View.VISIBLE else View.GONE
    }

    override fun setHelper(pCameraHelper : CameraHelper) {
        model?.setCameraHelper(pCameraHelper)
    }

    override fun getContactNumber() : String? {
        return getWalk().contactNumber
    }

    override fun getFragmentBundle() : Bundle? {
        return model?.getBundle()
    }
}
