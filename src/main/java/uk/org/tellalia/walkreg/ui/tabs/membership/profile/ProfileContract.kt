/*
 * Declares the view, presenter and model roles of the membership profile screen: the presenter
 * reads a User held by the model and may ask the view to log out.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.profile

import uk.org.tellalia.walkreg.engine.comms.model.User

interface ProfileContract {

    interface ProfileView {
        fun logout()
    }

    interface ProfilePresenter {
        fun getName(): String
        fun getEmail(): String
        fun getGroup(): String
        fun getArea(): String
        fun getUser(): User
    }
    interface ProfileModel {
        var user:User
    }
}
