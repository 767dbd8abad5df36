package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

/**
 *  RegisterWalkerPresenter is the presenter for the RegisterWalkerPageFragment
 *
 *  It is responsible for managing the users data and initializing the RegisterWalkerModel and
 *  dealing with the view accordingly
 */
class RegisterWalkerPresenter(
    val view: RegisterWalkerContract.RegisterWalkerView
) : RegisterWalkerContract.RegisterWalkerPresenter {
    private var model: RegisterWalkerContract.RegisterWalkerModel? = RegisterWalkerModel()

    /**
     * This runs during construction, so the view is updated (or sent back) before the constructor
     * returns. If there is no current walk, the walk id and participants are never set.
     */
    init {
        val walk = Engine.instance.tellaliaDataController.getWalk()
        if (walk != null) {
            model?.setWalkId(walk.getFormattedWalkId())
            val walkParticipants = Engine.instance.tellaliaDataController.getWalkParticipants(walk.getFormattedWalkId())
            // -1 means no leader. It also results when indexOf cannot find the walk's leader among
            // the participants.
            var leaderPosition = -1
            if (walk.walkLeader != null && walkParticipants.isNotEmpty()) {
                leaderPosition = walkParticipants.indexOf(walk.walkLeader!!)
            }
            setLeaderPosition(leaderPosition)
            model?.setParticipants(walkParticipants)
            view.updateLayout(walkParticipants)
        } else
            view.goBack()
    }

    override fun setWalkLeader(leaderPosition: Int) {
        model?.setLeaderPosition(leaderPosition)
        // leaderPosition must be a valid index into the participants, or this throws.
        Engine.instance.tellaliaDataController.setWalkLeader(getWalkParticipants()[leaderPosition])
    }

    override fun removeWalker(walkerPosition: Int) {
        // The leader index is adjusted before the removal shifts the list. For example, with the
        // leader at 3, removing 1 moves the leader to 2. Removing a row after the leader leaves
        // the index unchanged.
        when {
            walkerPosition == getLeaderPosition() -> {
                // if its the leader that's being deleted then we set the position to none, user will have to select another
                setLeaderPosition(-1)
            }
            walkerPosition < getLeaderPosition() -> {
                // here we subtract 1 from the leaderPosition as the array is shifted by the removal
                setLeaderPosition(getLeaderPosition() - 1)
            }
        }
        // remove the walkParticipant from the list and delete it from the stored data
        val participant = getWalkParticipants()[walkerPosition]
        (getWalkParticipants()).removeAt(walkerPosition)
        Engine.instance.tellaliaDataController.deleteWalkParticipant(getWalkId(), participant)
    }

    override fun onFinalise() {
        if (getWalkParticipants().isEmpty()) {
            view.showErrorMessage("Please select a leader before continue")
        } else {
            // A non-empty list with no leader opens the leader selection dialog instead of
            // uploading.
            when {
                isLeaderSelected() -> {
                    // if there are no errors and the leader is set then move to the Uploading Activity
                    view.goToUploading()
                }
                else -> {
                    view.showSelectLeaderDialog()
                }
            }
        }
    }

    override fun getWalkParticipants(): ArrayList<WalkParticipant> {
        return model?.getParticipants()!!
    }

    override fun getWalkId(): String {
        return model?.getWalkId()!!
    }

    private fun setLeaderPosition(position: Int) {
        model?.setLeaderPosition(position)
    }

    override fun getLeaderPosition(): Int {
        return model?.getLeaderPosition()!!
    }

    /*
     This function checks that the leaderPosition has been set to something other than the -1 that
     is defaulted to and then returns whether or not the leader is selected
    */
    private fun isLeaderSelected(): Boolean {
        return getLeaderPosition() >= 0
    }
}
