/*
 * Lets list rows read the leader index and open a row's edit dialog.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker

interface RegisterWalkerParent {
    val leaderPosition: Int
    fun showSetLeaderRemoveDialog(holderPosition: Int)
}
