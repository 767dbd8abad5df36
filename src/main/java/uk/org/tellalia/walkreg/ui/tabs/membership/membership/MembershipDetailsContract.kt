/*
 * Defines the view, presenter and model roles for the membership details screen. The presenter
 * turns the model's user into display strings and a QR bitmap, and the view only needs a logout
 * hook.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.membership

import android.content.Context
import android.graphics.Bitmap

import uk.org.tellalia.walkreg.engine.comms.model.User

interface MembershipDetailsContract {

    interface MembershipDetailsView {
        fun logout()
    }

    interface MembershipDetailsPresenter {
        fun getUser() : User
        fun getName() : String
        fun getGroup() : String
        fun getArea() : String
        fun getRenewalDate() : String
        fun getQRCodeBitmap(context: Context) : Bitmap?
    }

    interface MembershipDetailsModel {
        fun getUser() : User
        fun setUser(pUser : User)
    }
}
