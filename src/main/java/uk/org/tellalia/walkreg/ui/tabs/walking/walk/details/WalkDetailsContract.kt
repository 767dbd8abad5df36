/*
 * Declares the view, presenter and model roles for the walk-details screen. The view only shows
 * the not-submitted banner or leaves the screen. The presenter turns the current walk into display
 * text, a map pin, and contact or camera actions. The model stores the walk, the bundle, the
 * camera helper and the unsubmitted flag.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details

import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.CameraHelper

interface WalkDetailsContract {
    interface WalkDetailsView {
        fun setNotSubmittedVisibility(visibility: Int)
        fun goBack()
    }

    interface WalkDetailsPresenter {

        fun getContactNumber() : String?
        fun contactBtnPressed(activity: FragmentActivity, contactName: String)
        fun getWalkId() : String
        fun getLatitude() : Double
        fun getLongitude() : Double
        fun getWalkDate() : String
        fun getWalkDescription(noDescription: String) : String
        fun containImages() : Boolean
        fun getWalkGroup() : String
        /**
         * Returns the given default label, extended with a participant count when there is one.
         */
        fun getRegisterText(registerButtonDefaultText: String) : String
        fun getFragmentBundle() : Bundle?
        fun getLocation() : LatLng
        fun displayPin(googleMap: GoogleMap, resources: Resources)
        /**
         * Returns an Android View visibility constant rather than a boolean.
         */
        fun getUnSubmittedVisibility() : Int
        fun goToCamera(activity: FragmentActivity)
        fun setHelper(pCameraHelper : CameraHelper)
        fun getWalk(): WalkInfo

    }

    interface WalkDetailsModel {
        fun setCameraHelper(pCameraHelper : CameraHelper)
        fun getCameraHelper() : CameraHelper
        fun setWalkInfo(pWalkInfo : WalkInfo)
        fun getWalkInfo() : WalkInfo
        fun setBundle(pBundle : Bundle?)
        fun getBundle() : Bundle?
        fun setUnsubmitted()
        fun getUnsubmittedFlag() : Boolean

    }
}
