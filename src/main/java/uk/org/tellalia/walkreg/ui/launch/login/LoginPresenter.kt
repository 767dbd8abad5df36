/*
 * Drives the login screen by fetching the stored Auth0 credentials and checking that the ID token
 * carries the three required claims. On success it saves the credentials, logs the user in to the
 * engine, loads groups and starts a walks download for the user's group area, which
 * RetrieveDataObserver then continues. On failure it clears the credentials, logs out and, on most
 * paths, shows an error with a short code. The init block must run first, since every credentials
 * call goes through the manager it installs on the model.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import android.app.Dialog
import android.util.Log

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.jwt.JWT
import com.auth0.android.result.Credentials

import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.utils.Prefs

class LoginPresenter(internal val view: LoginContract.LoginActivityView) : LoginContract.LoginActivityPresenter {
    internal val TAG = LoginPresenter::class.java.canonicalName
    internal val context = WalkLeadersApplication.instance.applicationContext

    /**
     * Nullable, and every use is null-safe, so with no model or manager the credential calls do
     * nothing.
     */
    private var model: LoginContract.LoginActivityModel? = LoginModel()

    init {
        model?.credentialsManager = Engine.instance.authController.getAuth0credentialsManager(context)
        view.setLayout()
    }

    override fun hasValidCredentials(): Boolean {
        // Returns false when either the model or its credentials manager is null.
        return model?.credentialsManager?.hasValidCredentials() ?: false
    }

    fun showLoginError(code: String) {
        view.showError("Sorry we were unable to log you in due to an issue with your account. Please contact membership@walks.example for help, quoting code DWISSUE ($code).")
    }

    /**
     * Returns the code of the first missing or blank claim, checked in order: "2", then "1", then
     * "0", or null when all three claims are present; the let block yields Unit when the value is
     * non-blank, so the elvis branch fires only on null.
     */
    fun checkToken(token: String): String? {
        val jwt = JWT(token)

        // Check the DruUID claim
        jwt.getClaim("http://tellalia.co.uk/DRUUIID").asString()?.let { v -> if (v.isNullOrBlank()) return "2" } ?: return "2"

        // Check the membershipNumber claim
        jwt.getClaim("http://tellalia.co.uk/MembershipNumber").asString()?.let { v -> if (v.isNullOrBlank()) return "1" } ?: return "1"

        // Check the RAIN claim
        jwt.getClaim("http://tellalia.co.uk/RAIN").asString()?.let { v -> if (v.isNullOrBlank()) return "0" } ?: return "0"

        return null
    }

    override fun getCredentials() {
        view.setLoadingText("Logging you in..")

        // Both outcomes arrive through this callback, and each one either proceeds to retrieveData
        // or shows an error code.
        model?.credentialsManager?.getCredentials(object : BaseCallback<Credentials, CredentialsManagerException> {
            override fun onSuccess(credentials: Credentials) {
                Log.d(TAG, "logByAuth0.onSuccess: credentials received")

                credentials.idToken?.let { idToken ->
                    checkToken(idToken)?.let { c ->
                        showLoginError(c)
                        // Non-local return from onSuccess, so a token that fails the checks is
                        // never saved and no login happens.
                        return
                    }

                    // The credentials are saved only after checkToken has passed.
                    model?.credentialsManager?.saveCredentials(credentials)

                    credentials.refreshToken?.let { Prefs.putString("zendesk_token", it) }

                    // Login must run before loadGroups, and the group id is read only after both
                    // have run.
                    Engine.instance.authController.login(idToken)
                    Engine.instance.tellaliaDataController.loadGroups()
                    if (Engine.instance.authController.getUserGroupId().isNullOrBlank()) {
                        // A user with no group id is treated as not logged in: the credentials are
                        // cleared and code "1" is shown.
                        model?.credentialsManager?.clearCredentials()
                        Engine.instance.authController.logout()
                        showLoginError("1")
                    } else {
                        // The non-blank check above guarantees that the group id is not null at
                        // this point.
                        retrieveData(credentials, Engine.instance.authController.getUserGroupId()!!)
                        credentials.accessToken?.let {
                            Engine.instance.authController.setUserAccessToken(it)
                        }
                    }
                } ?: run {
                    // Reached only when the credentials have no ID token.
                    model?.credentialsManager?.clearCredentials()
                    Engine.instance.authController.logout()
                    showLoginError("2")
                }
            }

            override fun onFailure(error: CredentialsManagerException) {
                Log.d(TAG, "logByAuth0.onFailure: e.description = " + error.message)

                model?.credentialsManager?.clearCredentials()
                Engine.instance.authController.logout()
                showLoginError("3")
            }
        })
    }

    /**
     * Unlike getCredentials, there is no group-id check here: a null id becomes "", and
     * retrieveData turns that into empty area codes. The access token is stored later by
     * RetrieveDataRoutesObserver.
     */
    override fun successLogin(credentials: Credentials) {
        credentials.idToken?.let { idToken ->

            checkToken(idToken)?.let { c ->
                showLoginError(c)
                return
            }

            model?.credentialsManager?.saveCredentials(credentials)

            credentials.refreshToken?.let { Prefs.putString("zendesk_token", it) }

            Engine.instance.authController.login(idToken)
            Engine.instance.tellaliaDataController.loadGroups()

            // The analytics event is posted to the UI thread through ThreadUtils.
            ThreadUtils.runOnUiThread(TrackLoginRunnable)

            retrieveData(credentials, Engine.instance.authController.getUserGroupId() ?: "")
        } ?: run {
            model?.credentialsManager?.clearCredentials()
            Engine.instance.authController.logout()
            showLoginError("8")
        }
    }


    /**
     * Clears state like onFailure above but shows no error message.
     */
    override fun failureLogin(exception: AuthenticationException) {
        Log.d(TAG, "logByAuth0.onFailure: e.description = " + exception.description)

        model?.credentialsManager?.clearCredentials()
        Engine.instance.authController.logout()
    }

    override fun failureDialogLogin(dialog: Dialog) {
        Log.d(TAG, "logByAuth0.onFailure: this is the method with a dialog as a parameter")

        model?.credentialsManager?.clearCredentials()
        Engine.instance.authController.logout()
    }

    private fun retrieveData(credentials: Credentials, groupArea: String) {
        view.setLoadingText("Refreshing Led Walks..")
        // The first four characters split into two-character codes: "AB12" gives "AB" and "12",
        // and "AB12X" gives the same. "AB1" or "" gives empty codes for both.
        val areaCode = if (groupArea.length < 4) "" else groupArea.substring(0, 2)
        val subAreaCode = if (groupArea.length < 4) "" else groupArea.substring(2, 4)
        Engine.instance.tellaliaDataController.getAllWalksRemotely(areaCode, subAreaCode)
                .subscribe(RetrieveDataObserver(this, credentials))
    }
}
