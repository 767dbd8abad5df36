package uk.org.tellalia.walkreg

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import uk.org.tellalia.walkreg.ui.launch.LaunchActivity
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity

/**
 * The README's start: Robolectric plays the device. It launches the launcher activity on the local
 * server's sample data and prints the screen it reaches.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val screen = next(LoginActivity::class.java)
        println("Reached ${screen.javaClass.simpleName}:")
        texts(screen.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
