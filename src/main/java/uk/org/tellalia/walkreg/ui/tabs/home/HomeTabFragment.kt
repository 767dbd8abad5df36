/*
 * Builds the home tab screen. A pager shows up to five promoted walks or routes with a page
 * indicator. A two-column grid shows featured items. A banner's visibility and click come from the
 * presenter. The presenter is created in onCreateView, and onViewCreated then asks it for the
 * walks, routes and banner state. A tap on a featured item goes from the grid adapter to this
 * fragment and then to the presenter. goTo lets the view show a fragment by handing it to the host
 * activity.
 */
package uk.org.tellalia.walkreg.ui.tabs.home

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.comms.model.contentful.FeaturedItem
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.tabs.home.homeitem.HomeItemFragment
import uk.org.tellalia.walkreg.ui.tabs.home.homerouteitem.HomeRouteItemFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

class HomeTabFragment : Fragment(), HomeTabContract.HomeTabView, FeaturedItemsListCallback {
    /**
     * This is null until onCreateView runs. The !! unwraps in onViewCreated depend on that order.
     */
    private var presenter: HomeTabContract.HomeTabPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new presenter is made each time the view is recreated, so it keeps no state across
        // view rebuilds.
        presenter = HomeTabPresenter(this)
        return inflater.inflate(R.layout.tab_home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All setup is skipped when the fragment has no context, so the pager, grid and banner are
        // left as inflated.
        context?.let { context ->
            Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.HOME), activity)
            // The pager pages are added as child fragments, so their lifecycle is tied to this
            // fragment.
            val fragmentManager: FragmentManager? = childFragmentManager
            if (fragmentManager != null) {
                val savedRoutes = Engine.instance.tellaliaDataController.getSavedRoutes()
                // This matches the cap of five in both pager adapters' getCount. For example, 8
                // walks give 5 pages and 5 indicator dots, while 3 walks give 3 of each.
                val pageLimit = 5
                // Remote config decides whether led walks are promoted instead of routes
                if (Engine.instance.remoteDataController.getRemoteConfigParameter("home_page_promote").equals("led_walks")) {
                    // The !! throws if the presenter is missing or returns null.
                    val walksSorted = presenter?.getFeaturedWalks()!!
                    requireView().findViewById<ViewPager>(R.id.homeTabWalks).adapter = HomeWalksAdapter(fragmentManager, walksSorted)
                    requireView().findViewById<PageIndicatorView>(R.id.homeTabIndicator).count = if (walksSorted.size <= pageLimit) walksSorted.size else pageLimit
                } else if (savedRoutes.size > 0) {
                    requireView().findViewById<TextView>(R.id.homeTabTitle).text = "My Saved Routes"
                    val sortedRoutes = savedRoutes as Array<RouteInfo?>
                    requireView().findViewById<ViewPager>(R.id.homeTabWalks).adapter = HomeRoutesAdapter(fragmentManager, sortedRoutes)
                    requireView().findViewById<PageIndicatorView>(R.id.homeTabIndicator).count = if (sortedRoutes.size <= pageLimit) sortedRoutes.size else pageLimit
                } else {
                    requireView().findViewById<TextView>(R.id.homeTabTitle).text = "Tellalia Routes"
                    val sortedRoutes = presenter?.getFeaturedRoutes()!!
                    requireView().findViewById<ViewPager>(R.id.homeTabWalks).adapter = HomeRoutesAdapter(fragmentManager, sortedRoutes)
                    requireView().findViewById<PageIndicatorView>(R.id.homeTabIndicator).count = if (sortedRoutes.size <= pageLimit) sortedRoutes.size else pageLimit

                }

                // The pager always opens on the first page when the view is built.
                requireView().findViewById<ViewPager>(R.id.homeTabWalks).currentItem = 0

                // The indicator is linked to the pager only after the adapter is set, so it can
                // follow page changes.
                requireView().findViewById<PageIndicatorView>(R.id.homeTabIndicator).setViewPager(requireView().findViewById(R.id.homeTabWalks))
                requireView().findViewById<PageIndicatorView>(R.id.homeTabIndicator).radius = 4
            } else {
                DialogUtil.showAlert(activity, "Home Page", "There was a problem loading your walks, please try again later", "OK", "", true)
            }

            // The grid has two columns and scrolls vertically.
            requireView().findViewById<RecyclerView>(R.id.homeTabFeaturedList).layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
            val items = Engine.instance.remoteDataController.getFeaturedItems()
            // The adapter is set even when the list is empty, so the grid shows nothing and the
            // alert below explains why.
            requireView().findViewById<RecyclerView>(R.id.homeTabFeaturedList).adapter = HomeFeaturedItemsAdapter(context, items, this)
            if (items.isEmpty()) {
                DialogUtil.showAlert(activity, "Home Tab", "There was a problem retrieving the featured items, please close the app and open it again", "OK", "", true)
            }
            requireView().findViewById<RecyclerView>(R.id.homeTabFeaturedList).isNestedScrollingEnabled = false
            requireView().findViewById<RecyclerView>(R.id.homeTabFeaturedList).setHasFixedSize(false)
            requireView().findViewById<RecyclerView>(R.id.homeTabFeaturedList).isFocusable = false

            // Any value other than a visibility constant would be passed straight to
            // setVisibility. The !! throws if the presenter is null.
            requireView().findViewById<RelativeLayout>(R.id.homeTabNotSubmitted).visibility = presenter?.showMessage()!!
            requireView().findViewById<RelativeLayout>(R.id.homeTabNotSubmitted).setOnClickListener { v ->
                presenter?.onClick()
            }
            // The rating check runs last, after the whole screen has been populated.
            presenter?.checkAppRatingDialog(activity)
        }

    }

    /**
     * This throws ClassCastException if the host activity is not a Navigator. The same animation
     * resource is passed for both arguments.
     */
    override fun goTo(fragment: Fragment) {
        (activity as Navigator).switchDetailsFragment(fragment, R.anim.slide_in_left, R.anim.slide_in_left)
    }

    /**
     * Taps in the featured grid arrive here and are passed on to the presenter.
     */
    override fun showItemDetails(item: FeaturedItem) {
        presenter?.showItemDetails(item)
    }

    /**
     * Builds a HomeItemFragment for every walk up front, even though only five pages are ever
     * exposed. A null walk throws at the !! during construction.
     */
    internal class HomeWalksAdapter(fm: FragmentManager, walksSorted: Array<WalkInfo?>) : FragmentStatePagerAdapter(fm) {
        /**
         * This holds the live fragment for each position. instantiateItem overwrites entries with
         * whatever the pager actually attaches.
         */
        private val mFragments = arrayOfNulls<HomeItemFragment>(walksSorted.size)

        init {
            for (i in walksSorted.indices) {
                val walkInfo = walksSorted[i]
                mFragments[i] = HomeItemFragment.newInstance(walkInfo!!)
            }
        }

        override fun getCount(): Int {
            // This exposes at most five pages, whatever the array length.
            return if (mFragments.size <= 5) mFragments.size else 5
        }

        override fun getItem(position: Int): Fragment {
            // FragmentStatePagerAdapter calls this only when it has no fragment or saved state for
            // the position. In that case the prebuilt instance is used.
            return mFragments[position]!!
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The superclass may return a fragment restored from saved state instead of the one
            // from getItem. Storing it keeps mFragments pointing at the attached instance.
            val fragment = super.instantiateItem(container, position)
            mFragments[position] = fragment as HomeItemFragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Pages have no titles. The indicator shows position instead.
            return ""
        }
    }

    /**
     * Mirrors HomeWalksAdapter for routes. It prebuilds a HomeRouteItemFragment per route, caps at
     * five pages, and throws on a null route.
     */
    internal class HomeRoutesAdapter(fm: FragmentManager, sortedRoutes: Array<RouteInfo?>) : FragmentStatePagerAdapter(fm) {

        private val mFragments = arrayOfNulls<HomeRouteItemFragment>(sortedRoutes.size)

        init {
            for (i in sortedRoutes.indices) {
                val route = sortedRoutes[i]
                mFragments[i] = HomeRouteItemFragment.newInstance(route!!)
            }
        }

        override fun getCount(): Int {
            return if (mFragments.size <= 5) mFragments.size else 5
        }

        override fun getItem(position: Int): Fragment {
            return mFragments[position]!!
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            mFragments[position] = fragment as HomeRouteItemFragment
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }

    /**
     * Binds featured items into the grid and reports taps through listener. The items array is
     * read but never changed.
     */
    class HomeFeaturedItemsAdapter(val context: Context?, private val items: Array<out FeaturedItem?>, val listener : FeaturedItemsListCallback) : RecyclerView.Adapter<HomeFeaturedItemsAdapter.Holder>() {

        /**
         * These stay at -1 until the first view holder is created, and binding skips image sizing
         * while either is not positive.
         */
        private var imageWidth : Int = -1
        private var imageHeight : Int = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val layoutInflater = LayoutInflater.from(context)
            val itemView = layoutInflater.inflate(R.layout.home_featured_item, parent, false)
            // The !! throws if the adapter was given a null context.
            val resources: Resources = context!!.resources
            // getDimension gives pixels as a float, which toInt truncates. For example, 120.6
            // becomes 120.
            imageWidth = resources.getDimension(R.dimen.featured_image_width).toInt()
            imageHeight = resources.getDimension(R.dimen.featured_image_height).toInt()
            return Holder(itemView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            // A null entry is skipped, so its row keeps whatever the inflated or previously bound
            // view shows.
            item?.let { it ->
                holder.itemView.findViewById<TextView>(R.id.homeFeaturedItemTitle).typeface = Typeface.DEFAULT_BOLD
                holder.itemView.findViewById<TextView>(R.id.homeFeaturedItemTitle).text = item.title
                // Sizes come from dimension resources, so this only fails if a resource resolves
                // to zero or less. In that case no image is loaded.
                if (imageWidth > 0 && imageHeight > 0) {
                    val params = holder.itemView.findViewById<ImageView>(R.id.homeFeaturedItemImage).layoutParams
                    params.height = imageHeight
                    params.width = imageWidth
                    holder.itemView.findViewById<ImageView>(R.id.homeFeaturedItemImage).setLayoutParams(params)
                    // The image is requested at the same pixel size the ImageView was just given.
                    ImageUtil.setImage(holder.itemView.findViewById(R.id.homeFeaturedItemImage), item.getImage(imageWidth, imageHeight))
                }
                holder.itemView.setOnClickListener {
                    // The click listener is replaced on every bind, so a recycled row always
                    // reports the item it currently shows.
                    listener.showItemDetails(item)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The holder keeps no view references, so each bind looks its views up again by id.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        }

    }

}
