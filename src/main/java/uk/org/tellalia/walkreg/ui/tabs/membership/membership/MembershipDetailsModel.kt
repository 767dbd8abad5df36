/*
 * Holds the user shown on the details screen; getUser throws a NullPointerException if setUser was
 * never called.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.membership

import uk.org.tellalia.walkreg.engine.comms.model.User

class MembershipDetailsModel : MembershipDetailsContract.MembershipDetailsModel {

    private var mUser : User? = null

    override fun getUser(): User {
        return mUser!!
    }

    override fun setUser(pUser: User) {
        mUser = pUser
    }
}
