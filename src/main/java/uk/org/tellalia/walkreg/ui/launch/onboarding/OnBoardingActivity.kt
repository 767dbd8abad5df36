/*
 * Launch activity that either shows the onboarding pager or goes straight to MainActivity,
 * depending on two flags in Prefs. If comes_from_more is set, it is cleared and the pager is
 * shown. Otherwise the onBoarding flag decides. OnBoardingFragment hands control back through
 * showMainActivity, which marks onboarding as done and finishes this activity.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.MyExceptionHandler
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity

class OnBoardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment_container)

        MapViewHelper.startLocationUpdates(this) { /* Not used */ }

        // Register exception handler..
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

        // The comes_from_more flag is cleared before the pager is added, so it forces the pager
        // only once, and later launches fall back to the onBoarding flag.
        if (Prefs.getBoolean("comes_from_more","false")) {
            Prefs.putBoolean("comes_from_more", false)
            supportFragmentManager.beginTransaction()
                    .add(R.id.launch_fragment_container, OnBoardingFragment())
                    .commit()
        } else {
            showOnBoarding()
        }
    }

    private fun showOnBoarding(){
        if (Prefs.getBoolean("onBoarding", "true")) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.launch_fragment_container, OnBoardingFragment())
                    .commit()
        } else {
            showMainActivity()
        }
    }

    /**
     * Clearing onBoarding means the next launch skips the pager. finish() removes this activity,
     * so Back does not return to it.
     */
    fun showMainActivity() {
        Prefs.putBoolean("onBoarding", false)
        val mainActivity = Intent(this@OnBoardingActivity, MainActivity::class.java)
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(mainActivity)
        finish()
    }
}
