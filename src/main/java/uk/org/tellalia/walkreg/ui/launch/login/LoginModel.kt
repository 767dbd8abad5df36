/*
 * Holds a lateinit SecureCredentialsManager. Reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import com.auth0.android.authentication.storage.SecureCredentialsManager

class LoginModel : LoginContract.LoginActivityModel {
  override lateinit var credentialsManager: SecureCredentialsManager
}
