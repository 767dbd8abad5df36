/*
 * Turns the signed-in user into display strings and a QR image for the details fragment. On
 * construction it copies the auth controller's current user into its model, or calls view.logout()
 * when there is none. Every getter reads that copy through getUser, which throws if no user was
 * stored. Group and area names come from the data controller.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.membership

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.User
import uk.org.tellalia.walkreg.ui.utils.DateUtils

class MembershipDetailsPresenter(private val view : MembershipDetailsContract.MembershipDetailsView) : MembershipDetailsContract.MembershipDetailsPresenter {

    private val TAG : String = javaClass.simpleName
    private var model : MembershipDetailsContract.MembershipDetailsModel? = MembershipDetailsModel()

    init {
        Engine.getInstance().authController.getUser()?.let {
            model?.setUser(it)
        } ?: view.logout()
    }

    override fun getUser(): User {
        return model?.getUser()!!
    }

    override fun getName(): String {
        // For example, "Ann" and "Lee" give "Ann Lee".
        return getUser().firstName +" "+ getUser().lastName
    }

    override fun getGroup(): String {
        return Engine.getInstance().tellaliaDataController.getGroupsName(getUser().groupId)
    }

    override fun getArea(): String {
        // A missing area description gives an empty string rather than null.
        return Engine.getInstance().tellaliaDataController.getAreaDescription(getUser().areaId) ?: ""
    }

    override fun getRenewalDate(): String{
        // With no expiry date the text falls back to "Renewal Date N/A".
        return getUser().expiryDate?.let {
            "Renewal Date ${DateUtils.expiryDateProfileFormat.format(it.time)}"
        } ?: "Renewal Date N/A"
    }

    override fun getQRCodeBitmap(context: Context): Bitmap? {
        // When User.getQRCODE yields null, generation is skipped and the method returns null.
        User.getQRCODE(getUser())?.apply {
            Log.d(TAG, "MembershipDetailsFragment.generateQRCode: Code-> $this")

            val generator = QRCodeGenerator.newInstance(context)
                .setContent(this)
                .setErrorCorrectionLevel(ErrorCorrectionLevel.Q)
                .setMargin(2)
                // Returning from inside apply makes the code string's bitmap the result.
                return generator.qrCode
        }
        return null
    }
}
