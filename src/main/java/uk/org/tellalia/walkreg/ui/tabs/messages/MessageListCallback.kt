/*
 * Lets the message list hand a tapped message's id to its host.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages

interface MessageListCallback {
    fun showMessageDetails(contentfulId: String)
}
