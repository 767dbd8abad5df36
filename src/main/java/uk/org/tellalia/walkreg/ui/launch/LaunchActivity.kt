/*
 * Splash screen that hides the sign-in button, creates a LaunchPresenter around itself and then
 * either forces an app update or moves on to login. retrieveRemoteConfig asks the Engine's remote
 * data controller for data keyed by the app's version name, with this activity as the callback.
 * goToNextScreen then asks the presenter whether an update is required. If one is, it shows the
 * remote update message. If not, it opens LoginActivity.
 */
package uk.org.tellalia.walkreg.ui.launch

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.controllers.RemoteDataController
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class LaunchActivity : AppCompatActivity(), LaunchContract.LaunchView, RemoteDataController.ContentfulCallback {
  private var presenter: LaunchContract.LaunchPresenter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    val layout: LinearLayout = findViewById(R.id.splashSignInButton)
    // LoginActivity uses the same activity_splash layout, so this button is hidden here while the
    // splash runs.
    layout.visibility = View.GONE
    presenter = LaunchPresenter(this)
  }

  override fun retrieveRemoteConfig() {
    Engine.getInstance().remoteDataController.retrieveRemoteData(RemoteDataController.getVersionName(this), this)
  }

  override fun goToNextScreen() {
    // The !! throws if this runs before onCreate has assigned the presenter.
    if (presenter!!.isAppUpdateRequired(this)) {
      val message = Engine.getInstance().remoteDataController.getRemoteConfigParameter("force_update_message")
      // The dialog text comes from the remote config parameter force_update_message, and its
      // callback is forceUpdateDialogCallback.
      DialogUtil.showAlert(this, "Update Required", message, "UPDATE NOW", "", true, forceUpdateDialogCallback, null)
    } else {
      val loginIntent = Intent(applicationContext, LoginActivity::class.java)
      // CLEAR_TOP with REORDER_TO_FRONT reuses a LoginActivity already on the stack, and finish
      // drops the splash so Back cannot return to it.
      loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      startActivity(loginIntent)
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
      finish()
    }
  }

  override fun showErrorMessage(message: String) {
    DialogUtil.showAlert(this, "Sorry!", message, "OK", "", true)
  }

  private val forceUpdateDialogCallback: AlertDialogCallback = object : AlertDialogCallback {
    override fun callback() {
      // Tries the market: scheme first. If no app can handle it, the google_play_url value from
      // remote config is opened instead. Either way the activity finishes afterwards.
      val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
      try {
        startActivity(goToMarket)
      } catch (e: ActivityNotFoundException) {
        val myAppLinkToMarket = Engine.getInstance().remoteDataController.getRemoteConfigParameter("google_play_url")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(myAppLinkToMarket)))
      }
      finish()
    }
  }
}
