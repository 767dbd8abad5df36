/*
 * Holds the credentials manager for the membership tab; reading it before assignment throws.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership

import com.auth0.android.authentication.storage.SecureCredentialsManager

class MembershipTabModel : MembershipTabContract.MembershipModel {
    override lateinit var credentialsManager: SecureCredentialsManager
}
