/*
 * Declares the model, view and presenter roles for the register page. The model holds the walk id,
 * leader position and participant list. The presenter reads them and changes them for the leader,
 * removal and finalise actions. The view renders the list and shows errors, the leader dialog and
 * navigation.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

interface RegisterWalkerContract {
    interface RegisterWalkerModel {
        fun setWalkId(pWalkId: String)
        fun getWalkId(): String
        fun setLeaderPosition(position: Int)
        fun getLeaderPosition(): Int
        fun setParticipants(pWalkParticipants: ArrayList<WalkParticipant>)
        fun getParticipants(): ArrayList<WalkParticipant>?

    }

    interface RegisterWalkerView {
        fun updateLayout(participants: ArrayList<WalkParticipant>)
        fun showErrorMessage(message: String)
        fun goBack()
        fun showSelectLeaderDialog()
        fun goToUploading()

    }

    interface RegisterWalkerPresenter {
        fun getWalkParticipants(): java.util.ArrayList<WalkParticipant>
        fun getWalkId(): String
        fun setWalkLeader(leaderPosition: Int)
        fun getLeaderPosition(): Int
        fun onFinalise()
        fun removeWalker(walkerPosition: Int)
    }
}
