/*
 * Holds the walk id, empty until the presenter sets it at construction.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker

class AddWalkerPageModel: AddWalkerPageContract.AddWalkerPageModel {
    override var walkId: String = ""
}
