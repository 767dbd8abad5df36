/*
 * Looks up one message by the id in the fragment arguments during construction, then either passes
 * its id to updateMessageList and has the view render it, or asks the view to show an error.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages.details

import android.os.Bundle
import uk.org.tellalia.walkreg.engine.Engine

class MessageDetailsPresenter(
    val view: MessageDetailsContract.MessageDetailsView,
    val arguments: Bundle?
) : MessageDetailsContract.MessageDetailsPresenter {

    init {
        // A missing bundle and an unknown id both produce the same error message.
        if (arguments != null) {
            val id = arguments.getString("contentfulId")
            val contentfulMessage = Engine.instance.remoteDataController.getMessage(id)

            if (contentfulMessage != null){
                Engine.instance.remoteDataController.updateMessageList(contentfulMessage.contentfulId)
                view.loadLayout(contentfulMessage)
            } else {
                view.showErrorMessage( " There was a problem loading the message, please try again later" )
            }
        } else {
            view.showErrorMessage( " There was a problem loading the message, please try again later" )
        }
    }
}
