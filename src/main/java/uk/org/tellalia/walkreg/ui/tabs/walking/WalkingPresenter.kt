/*
 * Handles walking tab input: tab clicks set the page and data type in a WalkingModel this
 * presenter owns, while area, group, location and search-button actions run a search. Before a
 * search, remote config may show an alert for the page's type and may block it. The search then
 * logs an analytics event from the stored walks_search choice. When online, it clears the earlier
 * location, option and filters before passing the query to the view. Prefs carries the search
 * choice and the selected tab between calls.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs

class WalkingPresenter(val view: WalkingContract.WalkingView) : WalkingContract.WalkingPresenter {

    private var model: WalkingContract.WalkingModel = WalkingModel()

    init {
        // Each new presenter starts by dropping the saved walking filter list from Prefs.
        Prefs.remove("walking_filter_list")
    }

    override fun onTabClick(resId: Int) {
        // -1 means "no page change": back and search actions leave it, so only the three tabs
        // update the page, the saved pebble index and the view.
        var showPage = -1
        when (resId) {
            R.id.tab_walking_tablayout_routes -> {
                showPage = 0
                dataType = "Routes"
            }
            R.id.tab_walking_tablayout_walks -> {
                showPage = 1
                dataType = "Led Walks"
            }
            // Back buttons keep the current page and only restore its data type: page 0 gives
            // "Routes", any other page gives "Led Walks".
            R.id.tab_walking_back_btn, R.id.page2_back_btn -> {
                if (getCurrentPage() != 0) {
                    dataType = "Led Walks"
                } else {
                    dataType = "Routes"
                }
            }
            R.id.tab_walking_tablayout_events -> {
                showPage = 2
                dataType = "Led Walks"
            }
            R.id.tab_walking_container_search_userlocation -> {
                Prefs.putString("walks_search", "User Location")
                onSearch()
            }
            R.id.page2_search_btn -> onSearch()
        }
        if (showPage >= 0) {
            setPageShown(showPage)
            Prefs.putInt("walkingTab_pebble_selected", showPage)
            view.showPage()
        }
    }

    override fun onBackClick() {
        dataType = if(getCurrentPage() != 0) "Led Walks" else  "Routes"
        view.showPage()
    }

    override fun onAreaClick() {
        dataType = "Area"
        Prefs.putString("walks_search", "My Area")
        onSearch()
    }

    override fun onGroupClick() {
        dataType = "Groups"
        Prefs.putString("walks_search", "My Group")
        onSearch()
    }

    override fun onLocationSearch() {
        Prefs.putString("walks_search", "User Location")
        onSearch()
    }

    override fun onSearch() {
        // Maps the page index to the name used in analytics and remote-config keys; any index
        // other than 1 or 2, including 0, counts as routes.
        val searchType = when (getCurrentPage()) {
            1 -> "led walks"
            2 -> "events"
            else -> "routes"
        }

        // A true result from the alert check stops the search entirely, with no analytics and no
        // view call.
        if (!checkAlertDialogs(searchType)) {

            // The last value stored under walks_search becomes the query; values other than the
            // three known choices are logged as a free-text search option.
            val searchOption = Prefs.getString("walks_search", "")

            val engine = Engine.instance
            when (searchOption) {
                "My Area" -> engine.analyticsController.trackEvent(EventFactory.walkingMyArea(hashMapOf("type" to searchType)))
                "My Group" -> engine.analyticsController.trackEvent(EventFactory.walkingMyGroup(hashMapOf("type" to searchType)))
                "User Location" -> engine.analyticsController.trackEvent(EventFactory.walkingCurrentLocation(hashMapOf("type" to searchType)))
                else -> engine.analyticsController.trackEvent(EventFactory.walkSearchOption(hashMapOf("type" to searchType, "searchQuery" to searchOption)))
            }

            val context = WalkLeadersApplication.getInstance().applicationContext

            if (!WalkLeadersApplication.isOnline(context)) {
                view.showErrorDialog("Hold Up", "You need to be online to use this feature, please check your connection and try again")
            } else {
                // The previous search location, selected option and filters are reset so the
                // view's search begins without earlier choices.
                engine.tellaliaDataController.searchLocation = null

                Prefs.remove("option_selected")
                FilterListHelper.resetFilters()

                view.search(searchOption)
            }
        }
    }

    /**
     * Returns true only when both the type's alert flag and its disable flag equal "true". The
     * dialog appears whenever the alert flag is "true", even if the search then goes ahead.
     * Example: for led walks it reads led_walks_alert, led_walks_alert_title, led_walks_alert_copy
     * and led_walks_disable.
     */
    private fun checkAlertDialogs(searchType: String): Boolean {
        val searchName = if(searchType == "led walks") "led_walks" else searchType

        val remoteDataController = Engine.instance.remoteDataController

        val showAlert = remoteDataController.getRemoteConfigParameter("${searchName}_alert")

        if("true" == showAlert){
            val title = remoteDataController.getRemoteConfigParameter("${searchName}_alert_title")

            val message = remoteDataController.getRemoteConfigParameter("${searchName}_alert_copy")

            view.showErrorDialog(title, message)

            val showOnly =remoteDataController.getRemoteConfigParameter("${searchName}_disable")

            return showOnly == "true"
        }
        return false
    }

    override fun setDelta(value: Float) {
        model.setDeltaValue(value)
    }

    override var dataType: String
        get() = model.dataType
        set(type) {
            model.dataType = type
        }

    override fun getCurrentPage(): Int {
        return model.currentPageShown
    }

    override fun setPageShown(currentPage: Int) {
        model.currentPageShown = currentPage
    }

    override fun getPebbleSelected(): Int {
        // Returns the tab index that onTabClick last saved in Prefs, not the model's current page.
        return Prefs.getInt("walkingTab_pebble_selected", "0")
    }
}
