/*
 * Refreshes the signed-in user's stored credentials for the membership tab and updates the view
 * from the result. setCredentials gets a credentials manager from the engine's auth controller,
 * bound to the fragment's context, and fetches credentials asynchronously. If an ID token is
 * present, it saves the credentials, updates the user, stores any refresh token and redraws the
 * layout; otherwise it logs out.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership

import android.util.Log

import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.utils.Prefs

class MembershipTabPresenter(private val view : MembershipTabFragment) : MembershipTabContract.MembershipPresenter {

    private val TAG : String = javaClass.simpleName
    private var model : MembershipTabContract.MembershipModel = MembershipTabModel()

    override fun setCredentials() {
        // view.context!! throws if the fragment has no context, so this must be called while the
        // fragment is attached.
        Engine.getInstance().authController.getAuth0credentialsManager(view.context!!).apply {
            getCredentials(object : BaseCallback<Credentials, CredentialsManagerException> {

                override fun onSuccess(credentials: Credentials) {
                    Log.d(TAG,"MembershipDetailsFragment.getCredentials.onSuccess: Updating User Data")
                    val idToken = credentials.idToken
                    if (idToken != null) {
                        // this@apply is the credentials manager, not the callback object.
                        this@apply.saveCredentials(credentials)
                        Engine.getInstance().authController.updateUser(idToken)
                        // With no refresh token, the preference keeps whatever value it held
                        // before.
                        credentials.refreshToken?.apply {
                            Prefs.putString("zendesk_token", this) //Save the refreshToken
                        }
                        view.updateLayout()
                    } else {
                        // A response without an ID token is handled the same way as a failed
                        // fetch.
                        view.logout()
                    }
                }

                override fun onFailure(error: CredentialsManagerException) {
                    Log.d(TAG,"MembershipDetailsFragment.getCredentials.onFailure: There was a problem retrieving the update user data error -> $error")
                    view.logout()
                }
            })
        }
    }
}
