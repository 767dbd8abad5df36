/*
 * MVP contract for login. The activity view drives the visible state and navigation. The presenter
 * fetches and checks credentials and handles Auth0 login results and dialogs. The model exposes a
 * SecureCredentialsManager.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import android.app.Dialog

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.result.Credentials

interface LoginContract {
  interface LoginActivityView {
    fun setLayout()
    fun setLoadingText(text: String)
    fun showError(errorMessage: String)
    fun showLoadingScreen()
    fun goToNextScreen()
  }

  interface LoginActivityPresenter {
    fun getCredentials()
    fun successLogin(credentials: Credentials)
    fun failureLogin(exception: AuthenticationException)
    fun hasValidCredentials(): Boolean
    fun failureDialogLogin(dialog: Dialog)
  }

  interface LoginActivityModel {
    var credentialsManager: SecureCredentialsManager
  }
}
