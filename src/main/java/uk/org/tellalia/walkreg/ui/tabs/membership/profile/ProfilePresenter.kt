/*
 * Copies the signed-in user from the engine into a ProfileModel on construction, or calls the
 * view's logout() when there is none. The display strings are then derived from that user.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.profile

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.User

class ProfilePresenter(private val view: ProfileContract.ProfileView) :
    ProfileContract.ProfilePresenter {

    private var model: ProfileContract.ProfileModel? = ProfileModel()

    init {
        val user = Engine.getInstance().authController.getUser()
        if (user != null && model != null) {
            model?.user = user
        } else {
            view.logout()
        }

    }

    /**
     * Throws when init found no user, because the model's user was never set.
     */
    override fun getUser(): User {
        return model?.user!!
    }

    /**
     * A blank first name leaves just the last name: "Ann" and "Lee" give "Ann Lee", while " " and
     * "Lee" give "Lee".
     */
    override fun getName(): String {
        return if (getUser().firstName.isNotBlank())
            "${getUser().firstName} ${getUser().lastName}"
        else
            getUser().lastName
    }

    override fun getEmail(): String {
        return getUser().email
    }

    override fun getGroup(): String {
        return Engine.getInstance().tellaliaDataController.getGroupsName(getUser().groupId)
    }

    /**
     * A null area description is shown as an empty string.
     */
    override fun getArea(): String {
        return Engine.getInstance().tellaliaDataController.getAreaDescription(getUser().areaId) ?: ""
    }
}
