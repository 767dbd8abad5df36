/*
 * Pager page contract: updateData takes a selection string, getData returns one.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager

interface ViewPagerInterface {
    fun updateData(itemsSelected: String?)
    fun getData(): String
}
