/*
 * Holds one walk in a lateinit field; setting null throws, as does reading before any set.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homeitem

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

class HomeItemModel : HomeItemContract.HomeItemModel {

    private lateinit var walk: WalkInfo;

    override var walkObject: WalkInfo?
        set(pWalk) {
            walk = pWalk!!
        }
        get() {
            return walk
        }

}
