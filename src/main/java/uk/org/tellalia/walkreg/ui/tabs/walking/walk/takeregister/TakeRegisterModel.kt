/*
 * Holds the walk info for the presenter; reading it before it is assigned throws.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

class TakeRegisterModel : TakeRegisterContract.AddWalkerModel {

    override lateinit var walkInfo: WalkInfo

}
