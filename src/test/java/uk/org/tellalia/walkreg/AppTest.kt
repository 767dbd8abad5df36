package uk.org.tellalia.walkreg

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.firebase.FirebaseApp
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LocalServer
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity

/**
 * Runs the app under Robolectric against the local server of stubs/server, on a fresh copy of its
 * sample data in [data].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var data: File
    private lateinit var server: LocalServer

    @Before
    fun startServer() {
        data = Files.createTempDirectory("walkreg-data").toFile()
        File("stubs/server/data").copyRecursively(data)
        server = LocalServer.start(data, 8765)
    }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
        // The next test's Application initialises Firebase again.
        FirebaseApp.clearInstancesForTest()
    }

    /** Lets the main looper and its clock run until [condition] holds, while background work goes on. */
    fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Waits for the app to start an activity of [type] (passing over others, such as permission requests) and starts it. */
    fun <T : Activity> next(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitFor { generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Launches the app and signs in with the sample account by tapping Sign in, as after a first
     * run whose onboarding was done, and returns the main screen it opens.
     */
    fun signIn(): MainActivity {
        Prefs.putBoolean("onBoarding", false)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        next(LoginActivity::class.java).findViewById<View>(R.id.splashScreenButton).performClick()
        return next(MainActivity::class.java)
    }
}
