/*
 * Pairs a view that renders one message or shows an error with a presenter interface that declares
 * no methods.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages.details

import uk.org.tellalia.walkreg.engine.comms.model.contentful.Message

interface MessageDetailsContract {

  interface MessageDetailsView {
    fun loadLayout(contentfulMessage: Message)
    fun showErrorMessage(message: String)
  }

  interface MessageDetailsPresenter {}
}
