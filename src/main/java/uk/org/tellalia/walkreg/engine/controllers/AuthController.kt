/*
 * Reads and changes the signed-in user held by a SessionDataManager and derives values from that
 * user. login and updateUser both pass their string to setUser, and logout calls reset. The user
 * getters read sessionDataManager.user again on each call, so their results follow whatever the
 * session holds at that moment. Most of them return null when no user is stored, but getRainNumber
 * and getDruuiid return a fixed string instead. The class also builds an Auth0
 * SecureCredentialsManager for a given Context.
 */
package uk.org.tellalia.walkreg.engine.controllers

import android.content.Context
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import uk.org.tellalia.walkreg.engine.SessionDataManager
import uk.org.tellalia.walkreg.engine.comms.model.User
import uk.org.tellalia.walkreg.engine.comms.model.register.Registrar

class AuthController(val sessionDataManager: SessionDataManager){

    fun login(userData: String){
        sessionDataManager.setUser(userData)
    }

    fun logout(){
        sessionDataManager.reset()
    }

    /**
     * Makes the same call as login; the idToken string goes to setUser unchanged.
     */
    fun updateUser(idToken: String){
        sessionDataManager.setUser(idToken)
    }

    fun getUser(): User? = sessionDataManager.user

    /**
     * Null when no user is stored. A built registrar is always a member.
     */
    fun getRegistrar(): Registrar? {
        sessionDataManager.user?.let {
            return Registrar(
                RAIN = getRainNumber(),
                membershipNo = it.membershipNo,
                firstName = it.firstName,
                lastName = it.lastName,
                areaId = it.areaId,
                groupId = it.groupId,
                isMember = true,
                emailAddress = it.email
            )
        }
        return null
    }

    fun getExpiryDate(): Long? {
        sessionDataManager.user?.let {
            // Returns the expiry as timeInMillis, or null when the user has no expiry date.
            return if (it.expiryDate!= null) it.expiryDate!!.timeInMillis else null
        }
        return null
    }

    fun getRainNumber(): String {
        // Without a stored user this returns the fixed string "0000000", never null.
        return if(sessionDataManager.user == null) "0000000" else sessionDataManager.user!!.rainNumber.toString()
    }

    fun getDruuiid(): String {
        // Falls back to the same fixed string as getRainNumber when no user is stored.
        return if(sessionDataManager.user == null) "0000000" else sessionDataManager.user!!.druuiid
    }

    fun getUserName(): String? {
        sessionDataManager.user?.let { user ->
            return when {
                // A blank first name gives the last name with the membership number, e.g. lastName
                // Lee and membershipNo 42 gives "Lee (42)". A blank last name gives the first name
                // alone.
                user.firstName.isBlank() -> user.lastName + " (" + user.membershipNo + ")"
                user.lastName.isBlank() -> user.firstName
                else -> "${user.firstName} ${user.lastName}"
            }
        }
        return null
    }

    fun getUserGroupId(): String? {
        sessionDataManager.user?.let { return it.groupId
        } ?: return null
    }

    fun getUserAreaId(): String? {
        // The area comes from the group id, not from user.areaId: a group id of at least four
        // characters gives its first two, e.g. "AB12" gives "AB", and shorter ids give null.
        getUserGroupId()?.let { return if(it.length >= 4) it.substring(0, 2) else null
        } ?: return null
    }

    fun setUserAccessToken(accessToken: String) {
        // Without a stored user the token is not kept anywhere.
        sessionDataManager.user?.apply {
            this.accessToken = accessToken
        }
    }

    fun getAuth0credentialsManager(context: Context): SecureCredentialsManager {
        // A new manager is built on each call, with Auth0 settings and SharedPreferencesStorage
        // taken from the given context.
        return SecureCredentialsManager(
            context,
            AuthenticationAPIClient(Auth0(context)),
            SharedPreferencesStorage(context)
        )
    }
}
