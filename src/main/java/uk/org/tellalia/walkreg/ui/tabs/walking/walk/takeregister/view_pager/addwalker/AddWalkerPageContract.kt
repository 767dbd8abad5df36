package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker

import androidx.fragment.app.FragmentActivity
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

/**
 * This specifies the contract between the view and the presenter.
 */
interface AddWalkerPageContract {

    //The view declaration. Implemented by the fragment. Lists the view functionality
    interface AddWalkerPageView {
        fun goBack()
        /**
         * visibility takes a View visibility constant such as View.VISIBLE or View.GONE.
         */
        fun showSpinner(visibility: Int)
        fun showErrorDialog(message: String)
        fun showCustomSelectionDialog()
    }


    //The presenter declaration. Implemented by the P class. Lists the presenter functionality
    interface AddWalkerPagePresenter {
        fun getCountVisibility(): Int
        fun getCountText(singularText: String, pluralText: String): String
        /**
         * auth0Scheme becomes the login callback scheme, used only when no stored access token is
         * still valid.
         */
        fun showSelectWalkerDialog(activity: FragmentActivity, auth0Scheme: String)
        fun getParticipants(): ArrayList<WalkParticipant>
        fun getWalkId(): String
    }
    // The Model declaration. Implemented by the M class. Lists the model functionality
    interface AddWalkerPageModel {
        /**
         * Empty until the presenter copies in the current walk's id.
         */
        var walkId: String
    }
}
