/*
 * Declares a single callback, showMessage, which takes an integer walk id.
 */
package uk.org.tellalia.walkreg.ui.tabs.home

interface NotSubmittedCallback {
    fun showMessage(walkId: Int)
}
