/*
 * On construction, loads the current walk from the engine's data controller into a new model. If
 * no walk is returned, it asks the view to go back. It exposes the walk's formatted id to the
 * view.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

class TakeRegisterPresenter(val view: TakeRegisterContract.AddWalkerView) : TakeRegisterContract.AddWalkerPresenter {

    private var model: TakeRegisterContract.AddWalkerModel? = TakeRegisterModel()

    init {
        val walk = Engine.getInstance().tellaliaDataController.getWalk()
        // Without a walk (or model) to show, the view is sent back
        walk?.let {
            model?.let { m -> m.walkInfo = it }
        } ?: run {
            view.goBack()
        }
    }

    /**
     * Fails with an exception if the model is null or its walk info was never set.
     */
    private val walkInfo: WalkInfo
        get() = model?.walkInfo!!

    override val walkId: String
        get() = walkInfo.getFormattedWalkId()

}
