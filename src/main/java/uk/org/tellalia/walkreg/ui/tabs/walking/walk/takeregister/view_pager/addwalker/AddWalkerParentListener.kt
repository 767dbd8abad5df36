/*
 * Callbacks that the add-walker pages use to reach their parent screen.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker

interface AddWalkerParentListener {
    fun updateTab(selectedTab: Int)
    fun coverScreen(show: Boolean)
}
