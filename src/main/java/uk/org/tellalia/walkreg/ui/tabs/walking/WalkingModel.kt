/*
 * Keeps walking tab state in memory: the page index starts at 0, the data type starts as "Routes",
 * and delta is stored.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking

class WalkingModel : WalkingContract.WalkingModel {
    private var currentPage = 0
    private var delta = 0f
    override var dataType = "Routes"

    override fun setDeltaValue(value: Float) {
        delta = value
    }

    override var currentPageShown: Int
        get() = currentPage
        set(page) {
            currentPage = page
        }

}
