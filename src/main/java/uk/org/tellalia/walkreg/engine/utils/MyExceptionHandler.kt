/*
 * Handles an uncaught exception by logging it and scheduling a one-shot alarm that reopens
 * LaunchActivity in a fresh task about 100 ms later, then finishing the activity and ending the
 * process.
 */
package uk.org.tellalia.walkreg.engine.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity

class MyExceptionHandler(val activity: FragmentActivity) : Thread.UncaughtExceptionHandler {
    private val TAG = MyExceptionHandler::class.java.simpleName
        override fun uncaughtException(thread: Thread, ex: Throwable) {
            val intent = Intent(activity, LaunchActivity::class.java)
            intent.putExtra("crash", true)
            // Clearing the old task means the relaunch starts a new stack instead of returning to
            // the crashed screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(WalkLeadersApplication.instance.baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            val mgr = WalkLeadersApplication.instance.baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            Log.d(TAG, "uncaughtException: ex -> " + ex.cause + " / " + ex.message + " / " + ex)
            // Relaunch the app shortly after the process is killed
            mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = pendingIntent
            activity.finish()
            // Exiting kills the process, so the alarm must already be set by this point; the alarm
            // then starts the app anew.
            System.exit(2)
        }

}
