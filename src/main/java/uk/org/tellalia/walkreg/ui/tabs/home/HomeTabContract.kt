/*
 * Defines how the home tab's view and presenter talk to each other. The view only receives
 * fragments to show. The presenter supplies the promoted walks and routes, the banner's
 * visibility, the featured-item detail action and the app rating check.
 */
package uk.org.tellalia.walkreg.ui.tabs.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import uk.org.tellalia.walkreg.engine.comms.model.contentful.FeaturedItem
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

interface HomeTabContract {

    interface HomeTabView {
        fun goTo(fragment: Fragment)
    }

    interface HomeTabPresenter {
        /**
         * The result is used directly as a View visibility constant for the banner, so it must be
         * one of View.VISIBLE, INVISIBLE or GONE.
         */
        fun showMessage() : Int
        fun getFeaturedWalks() : Array<WalkInfo?>?
        fun getFeaturedRoutes() : Array<RouteInfo?>?
        fun showItemDetails(item: FeaturedItem)
        fun checkAppRatingDialog(activity: FragmentActivity?)
        fun onClick()
    }
}
