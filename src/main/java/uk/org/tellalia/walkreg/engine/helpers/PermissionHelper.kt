/*
 * Answers whether the app still has to ask for notification policy access, location access, or
 * either. The checks run only on API levels above LOLLIPOP_MR1, where runtime permissions apply;
 * on older versions every method returns true. Location counts as granted only when both fine and
 * coarse location are granted.
 */
package uk.org.tellalia.walkreg.engine.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

class PermissionHelper {

    /**
     * True when notification policy access or either location permission is missing.
     */
    fun permissionRequired(context: Context): Boolean {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            val notificationsPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY
            )

            // A missing notification policy permission is required; otherwise the location
            // permissions decide.
            if (notificationsPermission != PackageManager.PERMISSION_GRANTED) {
                return true
            }

            val locationFinePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val locationCoarsePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            return if (locationFinePermission == PackageManager.PERMISSION_GRANTED && locationCoarsePermission == PackageManager.PERMISSION_GRANTED) {
                false
            } else {
                true
            }

        } else {
            return true
        }
    }

    /**
     * On newer versions, returns false only when ACCESS_NOTIFICATION_POLICY is granted.
     */
    fun notificationsPermissionRequired(context: Context): Boolean {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            val notificationsPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY
            )

            if (notificationsPermission == PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Applies the same location test as the second half of permissionRequired, ignoring
     * notification access.
     */
    fun locationPermissionsRequired(context: Context): Boolean {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            val locationCoarsePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            val locationFinePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            return if (locationCoarsePermission == PackageManager.PERMISSION_GRANTED && locationFinePermission == PackageManager.PERMISSION_GRANTED) {
                false
            } else {
                true
            }

        } else {
            return true
        }
    }
}
