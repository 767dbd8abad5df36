/*
 * Receives a broadcast and posts the Notification in its "NOTIFICATION" extra under the id in
 * "NOTIFICATION_ID".
 */
package uk.org.tellalia.walkreg.ui.components

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Posts the notification carried by the alarm's intent (TellaliaDataController.getNotificationIntent).
 */
class NotificationPublisher: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without that extra nothing is posted; without an id the notification uses 0, replacing
        // any other posted with 0.
        intent.getParcelableExtra<Notification>("NOTIFICATION")?.let {
            notificationManager.notify(intent.getIntExtra("NOTIFICATION_ID", 0), it)
        }
    }
}
