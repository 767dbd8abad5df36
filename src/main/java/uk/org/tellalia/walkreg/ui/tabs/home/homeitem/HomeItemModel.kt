package uk.org.tellalia.walkreg.ui.tabs.home.homeitem

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

class HomeItemModel : HomeItemContract.HomeItemModel {

    /**
     * Reading the walk before setWalkObject throws UninitializedPropertyAccessException.
     */
    private lateinit var walk: WalkInfo;

    override fun setWalkObject(pWalk: WalkInfo) {
        walk = pWalk
    }

    override fun getWalkObject(): WalkInfo {
        return walk
    }

}
