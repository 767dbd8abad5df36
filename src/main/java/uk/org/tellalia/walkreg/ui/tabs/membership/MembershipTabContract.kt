/*
 * Groups the membership tab's contracts: the model holds a credentials manager, the presenter
 * loads credentials, and the view rebuilds tabs or logs out.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership

import com.auth0.android.authentication.storage.SecureCredentialsManager

interface MembershipTabContract {

    interface MembershipModel {
        var credentialsManager: SecureCredentialsManager
    }

    interface MembershipPresenter {
        fun setCredentials()
    }

    interface MembershipView {
        fun updateLayout()
        fun logout()
    }

}
