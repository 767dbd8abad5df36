/*
 * Declares three nested interfaces: a model holding mutable WalkInfo, a view that can go back, and
 * a presenter exposing a nullable walk id.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

interface TakeRegisterContract {

    interface AddWalkerModel {
        var walkInfo: WalkInfo
    }

    interface AddWalkerView {
        fun goBack()
    }

    interface AddWalkerPresenter {
         val walkId: String?
    }
}
