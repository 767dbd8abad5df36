/*
 * Exercises the alarms around walk registers through Robolectric's AlarmManager and
 * NotificationManager shadows. Taking a register sets a reminder alarm aimed at
 * NotificationPublisher for the next 19:00, and firing it posts the "Register not submitted"
 * notification. An accepted upload clears the reminder, and a refused upload sets it again. A
 * daily DataRefresher alarm drops registers older than 48 hours. After a reboot, the Application's
 * onCreate together with BootReceiver schedules both alarms again. Most steps wait on Prefs or
 * alarm state, since results show up after the calls return.
 */
package uk.org.tellalia.walkreg.ui.components

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState.State
import uk.org.tellalia.walkreg.engine.comms.model.register.WalkRegister
import uk.org.tellalia.walkreg.engine.utils.Prefs

/** The background parts of walk registers: reminder, daily clean-up, reboot. */
class NotificationPublisherTest : AppTest() {
    /**
     * These are getters, so each use fetches the current application, service and controller.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    private val registers get() = Engine.instance.tellaliaDataController

    /**
     * Finds a scheduled alarm by the class named in its PendingIntent's component, and returns
     * null when no such alarm is set.
     */
    private fun alarm(receiver: Class<*>) = shadowOf(alarmManager).scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
    private fun reminder() = alarm(NotificationPublisher::class.java)
    /**
     * One manual guest is enough to make the walk's register unsubmitted and set the reminder.
     */
    private fun takeRegister(walkId: String) =
        registers.addWalkParticipant(walkId, WalkParticipant(firstName = "Sam", lastName = "Guest", isMember = false, method = WalkParticipant.Method.MANUAL))

    /** Uploads the register of walk 1001 as the register screen does. */
    private fun uploadRegister() {
        val walkers = registers.getWalkersToSubmit("1001")
        // The reminder must be gone before the upload starts. Without this wait, a later wait for
        // the reminder to return could be met by the old alarm.
        waitFor { reminder() == null }
        var answered = false
        // Both callbacks set answered, so the wait below ends whether the upload is accepted or
        // refused.
        registers.uploadWalkParticipants(WalkRegister("1001", "model", "1080x1920", "device", "15", "1.0", walkers, null, null), object : Callback<Void> {
            override fun onResponse(call: Call<Void>?, response: Response<Void>) { answered = true }
            override fun onFailure(call: Call<Void>?, t: Throwable?) { answered = true }
        })
        waitFor { answered }
    }

    @Test
    fun unsubmittedRegisterSetsTheEveningReminderWhichPostsItsNotificationUntilUploaded() {
        takeRegister("1001")
        waitFor { reminder() != null }
        val at = Calendar.getInstance().apply { timeInMillis = reminder()!!.triggerAtTime }
        // The trigger is 19:00 exactly and lies between one millisecond and one day ahead, which
        // covers test runs both before and after 19:00.
        assertEquals(listOf(19, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        assertTrue(at.timeInMillis - Date().time in 1..AlarmManager.INTERVAL_DAY)

        shadowOf(alarmManager).fireAlarm(reminder()!!)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        // The reminder is posted as notification id 1.
        assertEquals("Register not submitted", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE))

        uploadRegister()
        // The uploaded register is read back from uploads/register-001.json in the data directory
        // and must name walk 1001.
        assertTrue(File(data, "uploads/register-001.json").readText().contains("\"walkId\":\"1001\""))
        waitFor { Prefs.getString("WALK_REGISTER_STATES_KEY", "").contains("\"state\":\"1\"") }
        // After the saved state changes, the main looper is drained so that work posted there runs
        // before the reminder is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, reminder())
    }

    @Test
    fun failedUploadSetsTheReminderAgain() {
        val settings = File(data, "settings.json")
        // refuseUploads is switched on in settings.json before the register is taken. This test
        // expects the reminder to be set again after that upload.
        settings.writeText(settings.readText().replace("\"refuseUploads\": false", "\"refuseUploads\": true"))
        takeRegister("1001")
        waitFor { reminder() != null }
        uploadRegister()
        // This wait only means something because uploadRegister first waited for the reminder to
        // be cleared.
        waitFor { reminder() != null }
    }

    @Test
    fun dailyAlarmDropsRegistersOlderThan48Hours() {
        for ((walkId, hours) in listOf("1001" to 49, "1002" to 47)) {
            takeRegister(walkId)
            // lastUpdated is backdated on the live state object. At 49 hours, walk 1001 is past
            // the 48-hour limit, while 1002 stays within it at 47 hours.
            registers.getRegisterState(walkId).lastUpdated = Date(Date().time - hours * 3600_000L)
        }
        val daily = alarm(DataRefresher::class.java)!!
        // The clean-up alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval)
        shadowOf(alarmManager).fireAlarm(daily)

        // Waits until the saved states still hold 1002 but no longer hold 1001.
        waitFor { Prefs.getString("WALK_REGISTER_STATES_KEY", "").let { "1002" in it && "1001" !in it } }
        assertEquals(listOf(State.UNDEFINED, State.UNSUBMITTED), listOf("1001", "1002").map { registers.getRegisterState(it).state })
        // The dropped walk also loses its participant, leaving 0 for 1001 against 1 for 1002.
        assertEquals(listOf(0, 1), listOf("1001", "1002").map(registers::getWalkParticipantsNumber))
    }

    @Test
    fun bootBroadcastBringsTheAppUpAndItsStartSetsTheAlarmsAgain() {
        takeRegister("1001")
        waitFor { reminder() != null && Prefs.getString("WALK_REGISTER_STATES_KEY", "").contains("1001") }

        // A reboot drops every alarm; Android then starts the app's process for the receivers of
        // BOOT_COMPLETED, which runs the Application's start before the broadcast arrives.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Exactly one receiver, BootReceiver, is declared for BOOT_COMPLETED.
        assertEquals(listOf(BootReceiver::class.java.name), app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name })
        app.onCreate()
        app.sendBroadcast(boot)
        // Both the reminder and the daily alarm must be back after onCreate and the broadcast.
        waitFor { reminder() != null && alarm(DataRefresher::class.java) != null }
    }
}
