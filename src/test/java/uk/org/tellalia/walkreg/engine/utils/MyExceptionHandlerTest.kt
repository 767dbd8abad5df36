/*
 * Calls the app's default uncaught-exception handler after the launch screen has handed over to
 * sign-in. It then checks three effects: the handler finishes the open activity, schedules an RTC
 * alarm to start LaunchActivity with a true crash extra, and asks to exit with status 2.
 */
package uk.org.tellalia.walkreg.engine.utils

import android.app.AlarmManager
import android.content.Intent
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity

class MyExceptionHandlerTest : AppTest() {

    @Test
    fun crashSchedulesTheLaunchScreenAgainThenEndsTheProcess() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val login = next(LoginActivity::class.java)
        // The non-null assertion requires the app's start-up to have installed a default handler
        // by this point.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!

        // The handler ends the process with System.exit: a security manager turns that call into
        // an exception here, so the test's JVM lives on.
        val exits = mutableListOf<Int>()
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check is allowed, so only exit calls are intercepted while
            // this manager is set.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status")
            }
        })
        try {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
        } catch (expected: SecurityException) {
        } finally {
            // Cleared in finally so that later tests run without exits being blocked.
            System.setSecurityManager(null)
        }

        // Exactly one exit was attempted, and its status was 2.
        assertEquals(listOf(2), exits)
        assertTrue(login.isFinishing)
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // single fails if there is no activity alarm or more than one, so the relaunch must be
        // scheduled exactly once.
        val relaunch = alarms.scheduledAlarms.single { shadowOf(it.operation).isActivityIntent }
        assertEquals(AlarmManager.RTC, relaunch.type)
        val intent: Intent = shadowOf(relaunch.operation).savedIntent
        assertEquals(LaunchActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("crash", false))
    }
}
