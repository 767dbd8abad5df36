/*
 * Runs a two-page register screen: a ViewPager driven by AddWalkerPagerAdapter and a tab layout
 * whose tabs use custom views from the adapter. Each tab view is built with a flag that marks it
 * as selected. On view creation the fragment builds its presenter, logs a screen view and wires
 * the toolbar back action. It then attaches the adapter, using the presenter's walk id, and draws
 * the tabs with tab 0 selected. When page 1 is selected, page 0's data is pushed into page 1. The
 * presenter can show an error dialog, toggle a cover view or redraw the tabs through the view
 * contract.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.TellaliaTabLayout
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker.AddWalkerPagerAdapter
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker.AddWalkerParentListener
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class TakeRegisterFragment : Fragment(), TakeRegisterContract.AddWalkerView, AddWalkerParentListener {

    private var presenter: TakeRegisterContract.AddWalkerPresenter? = null

    /**
     * Pages in the pager implement this so the fragment can read one page's data and hand it to
     * another.
     */
    interface ViewPagerInterface {
        fun getData(): ArrayList<WalkParticipant>?
        fun updateData(itemsSelected: ArrayList<WalkParticipant>? )
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            // The adapter is asked for the page objects at positions 0 and 1, and both are cast to
            // ViewPagerInterface, so both pages must implement it or the cast throws.
            val addWalkerPage = requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter!!.instantiateItem(requireView().findViewById(R.id.addWalkerViewPager), 0) as ViewPagerInterface
            val registerPage = requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter!!.instantiateItem(requireView().findViewById(R.id.addWalkerViewPager), 1) as ViewPagerInterface

            // Only positions 0 and 1 are handled. For example, selecting 1 copies page 0's data
            // into page 1 and redraws tab 0 as unselected and tab 1 as selected.
            when (position) {
                0 -> {
                    // Returning to the first page passes null to it rather than any data from page
                    // 1.
                    addWalkerPage.updateData(null)
                    // Zero
                    var tab : TabLayout.Tab?
                    tab = requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).getTabAt(0)
                    if (tab != null) {
                        tab.customView = null
                        tab.customView = (requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter as AddWalkerPagerAdapter).getTabView(0, true)
                    }
                    // One
                    tab = requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).getTabAt(1)
                    if (tab != null) {
                        tab.customView = null
                        tab.customView = (requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter as AddWalkerPagerAdapter).getTabView(1, false)
                    }
                }
                1 -> {
                    registerPage.updateData(addWalkerPage.getData())
                    // Zero
                    var tab : TabLayout.Tab?
                    tab = requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).getTabAt(0)
                    if (tab != null) {
                        tab.customView = null
                        tab.customView = (requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter as AddWalkerPagerAdapter).getTabView(0, false)
                    }
                    // One
                    tab = requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).getTabAt(1)
                    if (tab != null) {
                        tab.customView = null
                        tab.customView = (requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter as AddWalkerPagerAdapter).getTabView(1, true)
                    }
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_walker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs only while the fragment has a context; without one, no presenter, adapter or
        // tabs are created.
        context?.let { context ->

            presenter = TakeRegisterPresenter(this)

            // Records a view of the add-walker screen with the analytics controller.
            Engine.getInstance().analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.ADD_WALKER), activity)

            requireView().findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.back_to_walks_toobar)
            // The walk id field in the toolbar is left blank on this screen.
            requireView().findViewById<TextView>(R.id.toolbarWalkId).text = ""
            requireView().findViewById<RelativeLayout>(R.id.toolbarListener).setOnClickListener {
                (activity as Navigator).navigateBack()
            }

            // The presenter must exist before this line because the adapter needs its walkId,
            // which reads the walk info the presenter stored in its model when it was built.
            requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter = AddWalkerPagerAdapter(childFragmentManager, context, presenter?.walkId!!, this)

            requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).addOnPageChangeListener(pageChangeListener)
            // Tabs are drawn only after the adapter is attached, since drawing them casts the
            // adapter and asks it for tab views.
            loadTabLayout(0)
        }
    }

    /**
     * Binds the tab layout to the pager, then gives tabs 0 and 1 new custom views, marking only
     * the tab whose index equals selectedTabNumber as selected. For example, 1 gives tab 0 false
     * and tab 1 true, and any other number leaves both unselected.
     */
    private fun loadTabLayout(selectedTabNumber: Int) {
        // Binding to the pager sets up the tabs from the adapter, so the custom views are set
        // after this call and not before.
        requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).setupWithViewPager(requireView().findViewById(R.id.addWalkerViewPager))

        // Zero
        var tab : TabLayout.Tab?
        tab = requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).getTabAt(0)
        if (tab != null) {
            tab.customView = (requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter as AddWalkerPagerAdapter).getTabView(0, selectedTabNumber == 0)
        }
        // One
        tab = requireView().findViewById<TellaliaTabLayout>(R.id.addWalkerTabLayout).getTabAt(1)
        if (tab != null) {
            tab.customView = (requireView().findViewById<ViewPager>(R.id.addWalkerViewPager).adapter as AddWalkerPagerAdapter).getTabView(1, selectedTabNumber == 1)
        }
    }

    /**
     * Tells the user the walk data could not be loaded; confirming the alert navigates back.
     */
    override fun goBack() {
        DialogUtil.showAlert(activity,
                "Walk Details",
                "There was a problem retrieving the walk data selected, please try again",
                "OK", "",
                true,
                object : AlertDialogCallback {
                    override fun callback() {
                        (activity as Navigator).navigateBack()
                    }
                },
                null)
    }

    override fun coverScreen(show: Boolean) {
        // GONE hides the cover and also removes it from the layout.
        requireView().findViewById<RelativeLayout>(R.id.addWalkerCover).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Lets the presenter redraw the tabs with a chosen tab marked as selected.
     */
    override fun updateTab(selectedTab: Int) {
        loadTabLayout(selectedTab)
    }
}
