/*
 * Snaps the device's sensor tilt to the nearest right angle on each callback, and reading
 * rememberedNormalOrientation copies that latest value into a remembered one before returning it.
 * Callbacks only arrive while the listener is enabled.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.content.Context
import android.hardware.SensorManager
import android.view.OrientationEventListener

class CameraOrientationListener(context: Context) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
    private var mCurrentNormalizedOrientation = 0
    private var mRememberedNormalOrientation = 0
    /**
     * Reading this has a side effect: every read overwrites the remembered value with the current
     * one, so two reads can differ.
     */
    val rememberedNormalOrientation: Int
        get() {
            rememberOrientation()
            return mRememberedNormalOrientation
        }

    override fun onOrientationChanged(orientation: Int) {
        if (orientation != ORIENTATION_UNKNOWN) {
            mCurrentNormalizedOrientation = normalize(orientation)
        }
    }

    /**
     * Quarters are centred on 0, 90, 180 and 270, so 45 gives 0, 46 gives 90, 300 gives 270 and
     * 350 gives 0.
     */
    private fun normalize(degrees: Int): Int {
        if (degrees > 315 || degrees <= 45) {
            return 0
        }
        when (degrees) {
            in 46..135 -> return 90
            in 136..225 -> return 180
            in 226..315 -> return 270
            else -> throw RuntimeException("The physics as we know them are no more. Watch out for anomalies.")
        }
    }

    private fun rememberOrientation() {
        mRememberedNormalOrientation = mCurrentNormalizedOrientation
    }
}
