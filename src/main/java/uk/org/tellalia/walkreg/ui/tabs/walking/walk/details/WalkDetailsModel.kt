/*
 * Plain storage for the walk-details presenter, holding the current walk, the fragment bundle, the
 * camera helper and whether the walk's register is unsubmitted.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details

import android.os.Bundle
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.CameraHelper

class WalkDetailsModel: WalkDetailsContract.WalkDetailsModel {
    /**
     * Because this is lateinit, reading it before setCameraHelper throws
     * UninitializedPropertyAccessException; the same holds for mWalk before setWalkInfo.
     */
    private lateinit var mCameraHelper : CameraHelper
    private var mBundle : Bundle? = null
    private lateinit var mWalk : WalkInfo
    /**
     * Only ever moves from false to true; nothing here resets it.
     */
    private var unsubmitted : Boolean = false


    override fun setCameraHelper(pCameraHelper : CameraHelper) {
        mCameraHelper = pCameraHelper
    }

    override fun getCameraHelper(): CameraHelper {
        return mCameraHelper
    }

    override fun setWalkInfo(pWalkInfo : WalkInfo) {
        mWalk = pWalkInfo
    }

    override fun getWalkInfo(): WalkInfo {
        return mWalk
    }

    override fun setBundle(pBundle : Bundle?) {
        mBundle = pBundle
    }

    override fun getBundle(): Bundle? {
        return mBundle
    }

    override fun setUnsubmitted() {
        unsubmitted = true
    }

    override fun getUnsubmittedFlag() : Boolean {
        return unsubmitted
    }
}
