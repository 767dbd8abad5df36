/*
 * Drives the messaging service directly under Robolectric. It checks that a later token overwrites
 * the stored one, and that a message carrying data and a notification body is logged without
 * posting a notification.
 */
package uk.org.tellalia.walkreg.engine.comms

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.engine.utils.Prefs

class MyFirebaseMessagingServiceTest : AppTest() {

    @Test
    fun keepsTheNewestDeviceTokenAndLogsAReceivedMessage() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("first-device-token")
        service.onNewToken("second-device-token")
        assertEquals("second-device-token", Prefs.getString("device_token", ""))

        // Keys under "gcm.n." and "from" belong to the message envelope, so the data map holds
        // only walkId; "gcm.n.e" set to "1" makes getNotification non-null with the given body.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            mapOf("from" to "walks-team", "walkId" to "1001", "gcm.n.e" to "1", "gcm.n.body" to "Walk 1001 starts later").forEach { (key, value) -> putString(key, value) }
        }))
        val logged = ShadowLog.getLogsForTag("MyFirebaseMessagingService").map { it.msg }
        assertTrue(logged.contains("Message data payload: {walkId=1001}"))
        assertTrue(logged.contains("Message Notification Body: Walk 1001 starts later"))
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The service only logs here, so no notification reaches the manager.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
