/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is stored under
 * "device_token" in Prefs, and incoming messages are only logged (sender, data payload,
 * notification body), with nothing shown to the user.
 */
package uk.org.tellalia.walkreg.engine.comms

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import uk.org.tellalia.walkreg.engine.utils.Prefs

class MyFirebaseMessagingService : FirebaseMessagingService() {
    val TAG = MyFirebaseMessagingService::class.java.simpleName

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken);
        // Stored so other code can read the current token back from Prefs under "device_token".
        Prefs.putString("device_token", newToken)
        Log.d(TAG, "MyFirebaseMessagingService.onNewToken: deviceId = $newToken")
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: Notification received from " + remoteMessage.from)

        // The data payload is logged only when it is non-empty, and the notification body only
        // when a notification is present.
        if (remoteMessage.getData().isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData())
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    private fun sendNotification(messageBody: String) {
    }
}
