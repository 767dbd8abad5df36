/*
 * Shows the signed-in member's card details. onCreateView builds the presenter, whose constructor
 * may call logout() before the layout exists. onViewCreated then returns early when no user is
 * signed in; otherwise it fills the name, card, group, area and renewal texts, sets the QR image
 * and wires up the wallet button.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership.membership

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class MembershipDetailsFragment : Fragment(), MembershipDetailsContract.MembershipDetailsView{

    private var presenter : MembershipDetailsContract.MembershipDetailsPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        // A new presenter is built on every view creation and reads the current user at that
        // moment.
        presenter = MembershipDetailsPresenter(this)
        return inflater.inflate(R.layout.membership_fragment, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.apply {
            // With no signed-in user the presenter has asked to log out and holds no user to show.
            if (Engine.getInstance().authController.getUser() == null) return
            // The !! relies on the null check above, since the presenter's model was filled from
            // the same auth controller user.
            val user = presenter?.getUser()!!
            // getName joins first and last name with a space, so a blank first name "" with last
            // name "Smith" would show " Smith"; this branch shows just "Smith".
            if (user.firstName.isNotBlank()){
                requireView().findViewById<TextView>(R.id.memDetailsName).text = presenter?.getName()
            } else {
                requireView().findViewById<TextView>(R.id.memDetailsName).text = user.lastName
            }
            requireView().findViewById<TextView>(R.id.memDetailsCard).text = user.membershipNo
            requireView().findViewById<TextView>(R.id.memDetailsGroup).text = presenter?.getGroup()
            requireView().findViewById<TextView>(R.id.memDetailsAreas).text = presenter?.getArea()
            requireView().findViewById<TextView>(R.id.memDetailsRenewal).text = presenter?.getRenewalDate()
            // getQRCodeBitmap can return null, which leaves the ImageView with no image.
            requireView().findViewById<ImageView>(R.id.memDetailsQRCode).setImageBitmap(presenter?.getQRCodeBitmap(this))
            requireView().findViewById<TellaliaButton>(R.id.memDetailsWallet).setOnClickListener(walletListener)
        }
    }

    override fun logout(){
        // The hosting activity must implement Navigator, or the cast in the callback throws.
        DialogUtil.showAlert(this.activity, "Membership Details Page", "There was a problem getting your data, please log in again", "OK", "", false,
            object : AlertDialogCallback {
                override fun callback() {
                    (activity as Navigator).logOutUser()
                }
            }, null
        )
    }
    private val walletListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // The context guard stops the toast from being shown once the fragment is detached.
            context?.let { DialogUtil.showToast(it, "Adding NOTHING to your wallet...", Toast.LENGTH_SHORT) }
        }
    }
}
