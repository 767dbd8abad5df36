/*
 * Holds the state for the register page: the walk id, the chosen leader's list position and the
 * participant list. The leader position starts at -1 until setLeaderPosition is called.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker.AddWalkerParentListener

class RegisterWalkerModel : RegisterWalkerContract.RegisterWalkerModel {
    private var mAddWalkerParentListener: AddWalkerParentListener? = null
    private var mParticipants : ArrayList<WalkParticipant> = java.util.ArrayList()
    private var mWalkId: String = ""
    private var mLeaderPosition : Int = -1

    override fun setWalkId(pWalkId: String) {
        mWalkId = pWalkId
    }

    override fun getWalkId() = mWalkId


    override fun setLeaderPosition(position: Int) {
        mLeaderPosition = position
    }

    override fun getLeaderPosition() = mLeaderPosition



    /**
     * The list reference is stored as given, so the caller and the model share the same list.
     */
    override fun setParticipants(pWalkParticipants: ArrayList<WalkParticipant>) {
        mParticipants = pWalkParticipants
    }

    /**
     * Always returns a list, either the empty one from construction or the last one set, even
     * though the contract allows null.
     */
    override fun getParticipants(): ArrayList<WalkParticipant> {
        return mParticipants
    }


}
