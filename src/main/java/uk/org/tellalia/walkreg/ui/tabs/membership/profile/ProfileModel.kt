/*
 * Holds the presenter's User; reading user before it is set throws, because mUser is lateinit.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.profile

import uk.org.tellalia.walkreg.engine.comms.model.User

class ProfileModel : ProfileContract.ProfileModel {

    private lateinit var mUser: User

    override var user: User
        get() = mUser
        set(user) {
            mUser = user
        }
}
