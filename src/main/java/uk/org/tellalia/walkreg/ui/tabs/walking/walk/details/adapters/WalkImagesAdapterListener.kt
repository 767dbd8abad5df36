/*
 * Callbacks the images adapter uses to open viewers and check whether a position is visible.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.adapters

interface WalkImagesAdapterListener {

    fun goToImageViewer()

    fun fullScreenMap(comesFromPager: Boolean)

    fun isItemVisible(position: Int): Boolean
}
