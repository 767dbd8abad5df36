/*
 * Defines the walking tab's presenter, model and view roles: the presenter turns clicks into page
 * and data-type state kept by the model, and asks the view to show a page, an error dialog,
 * loading or a search.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking

interface WalkingContract {
    interface WalkingPresenter {
        fun setPageShown(currentPage: Int)
        fun onTabClick(resId: Int)
        fun onBackClick()
        fun onAreaClick()
        fun onGroupClick()
        fun setDelta(value: Float)
        /**
         * A label such as "Routes" or "Led Walks" that the presenter sets from clicks.
         */
        var dataType: String
        fun getPebbleSelected(): Int
        fun getCurrentPage(): Int
        fun onLocationSearch()
        fun onSearch()
    }

    interface WalkingModel {
        fun setDeltaValue(value: Float)
        var currentPageShown: Int
        var dataType: String
    }

    interface WalkingView {
        fun search(searchQuery : String)
        fun showPage()
        fun showErrorDialog(title :String, message :String)
        fun setLoading(loading: Boolean)
    }
}
