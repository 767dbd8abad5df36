/*
 * Login screen that either resumes a stored session or runs Auth0 web login, then routes to
 * onboarding or the main screen. onCreate creates a LoginPresenter and logs the screen view. If
 * the presenter reports valid credentials, it starts login on a worker thread. The presenter then
 * calls back through the view methods to set text, show loading or errors, and navigate. Each view
 * method posts its changes with runOnUiThread, so it can be called from any thread. goToNextScreen
 * records that the first launch has passed.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials

import kotlinx.android.synthetic.main.activity_splash.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.MyExceptionHandler
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.launch.onboarding.OnBoardingActivity
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class LoginActivity : AppCompatActivity(), LoginContract.LoginActivityView {
  var presenter: LoginContract.LoginActivityPresenter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    presenter = LoginPresenter(this)
    Engine.getInstance().analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.LOGIN), this)

    // This replaces the process-wide default handler, so it applies to uncaught exceptions on
    // every thread, not only this activity's.
    Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

    // Without valid stored credentials nothing starts here, and login waits for the button wired
    // up in setLayout.
    if (presenter!!.hasValidCredentials()) {
      Thread { startLoginProcess() }.start()
    }

    if (Build.VERSION.SDK_INT > 22) {
      // Runtime permission prompts exist only from API 23, hence the check for a level above 22.
      // The request code is 2.
      requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 2)
    }

    // The empty callback ignores location results. It only starts the updates.
    MapViewHelper.startLocationUpdates(this) {}

    Glide.with(this).load(R.raw.map).into(splashProgressBar)

  }

  // Start Login process
  private fun startLoginProcess() {
    // Runs on a background thread: the views change on the UI thread.
    showLoadingScreen()
    // The safe call does nothing if the presenter is null.
    presenter?.getCredentials()
  }

  override fun setLoadingText(text: String) {
    runOnUiThread {
      loading_tv.text = text
    }
  }

  // Click straight through to Auth0
  override fun setLayout() {
    splashScreenButton.typeface = Typeface.DEFAULT_BOLD
    splashScreenButton.setOnClickListener {
      // The web login is started from a worker thread. The views are hidden first by posting to
      // the UI thread.
      Thread {
        runOnUiThread {
          splashProgressBar.visibility = View.GONE
          loading_tv.visibility = View.GONE
        }

        val parameters = HashMap<String, String>()
        // The first-launch flag is sent as an extra authorize parameter. It reads "true" until
        // goToNextScreen stores "false".
        parameters["ramblersappfirstlaunch"] = Prefs.getString("TellaliaFirstLaunch", "true")

        // offline_access is the OpenID Connect scope that asks for a refresh token as well as the
        // ID and access tokens.
        WebAuthProvider.login(Auth0(applicationContext))
            .withScheme(getString(R.string.com_auth0_scheme))
            .withParameters(parameters)
            .withScope("openid profile read:current_user offline_access")
            .start(this@LoginActivity, object : com.auth0.android.callback.Callback<Credentials, AuthenticationException> {
              override fun onFailure(error: AuthenticationException) {
                // The user sees a generic message, while the real exception goes only to the log
                // and to the presenter.
                showError("There was a problem getting your data, please log in again")
                Log.e("ERROR", "onFailure: $error")
                presenter?.failureLogin(error)
              }

              override fun onSuccess(credentials: Credentials) {
                // The loading view is shown before the presenter processes the credentials, so the
                // user sees progress during that work.
                showLoadingScreen()
                presenter?.successLogin(credentials)
              }
            })
      }
          .start()
    }
  }

  fun showSignInScreen() {
    runOnUiThread {
      splashSignInButton.visibility = View.VISIBLE
    }
  }

  override fun showLoadingScreen() {
    runOnUiThread {
      splashProgressBar.visibility = View.VISIBLE
      splashSignInButton.visibility = View.GONE
      loading_tv.visibility = View.VISIBLE
    }
  }

  override fun showError(errorMessage: String) {
    runOnUiThread {
      splashProgressBar.visibility = View.GONE
      loading_tv.visibility = View.GONE
      DialogUtil.showAlert(this,
          "Login Page",
          errorMessage,
          "OK",
          "",
          false,
          object : AlertDialogCallback {
            override fun callback() {
              // Closing the error dialog brings the sign-in button back so the user can try again.
              showSignInScreen()
            }
          },
          null)
    }
  }

  override fun goToNextScreen() {
    // The flag is written before navigating, so the next Auth0 login sends "false".
    Prefs.putString("TellaliaFirstLaunch", "false")
    // Onboarding is shown unless the onBoarding preference has been changed from its default of
    // "true".
    val goToNextScreen = if (Prefs.getBoolean("onBoarding", "true")) {
      Intent(this, OnBoardingActivity::class.java)
    } else {
      Intent(this, MainActivity::class.java)
    }
    goToNextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(goToNextScreen)
    finish()
  }
}
