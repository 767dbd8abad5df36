/*
 * Shows a full-screen filter editor for walk lists: a ViewPager2 of filter pages, chosen from the
 * "items" intent extra and the saved "walks_search" preference, with a TabLayout above it. The
 * nested adapter builds one fragment per page and inflates each tab's custom view, which has a
 * selected or unselected background and a badge showing that page's filter count from
 * FilterListHelper. TabLayoutMediator creates the tabs once, and the page-change callback then
 * rebuilds the custom views so that only the current tab looks selected. Clear-all resets
 * FilterListHelper, refreshes the badges and rebuilds the adapter; apply sends analytics events
 * for non-default filters and closes the screen.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.filter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.fragment_walking_filter.*
import kotlinx.android.synthetic.main.view_filter_tab_layout.view.*
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper.Pages
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages.FilterDatePageFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages.FilterFeaturesPageFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages.FilterLengthPageFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class WalkingFilter : FragmentActivity() {

    val TAG = WalkingFilter::class.java.simpleName

    /**
     * Stays -1 when the launching intent has no "items" extra. onCreate reads it, and it is passed
     * to the adapter, to the page fragments and to FilterListHelper.getPageNumber.
     */
    var dataType = -1

    /**
     * Only positions 0 and 1 are handled, so a third page would never restyle its tab. When only
     * one page is shown, getTabAt(1) returns null and that block is skipped.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            when (position) {
                0 -> {
                    val tab = walking_filter_tabLayout.getTabAt(0)
                    if (tab != null) {
                        tab.customView = null
                        val adapter = walking_filter_viewPager.adapter as WalkingFilterPagerAdapter
                        tab.customView = adapter.getTabView(0, true)
                    }
                    val tab2 = walking_filter_tabLayout.getTabAt(1)
                    if (tab2 != null) {
                        tab2.customView = null
                        val adapter = walking_filter_viewPager.adapter as WalkingFilterPagerAdapter
                        tab2.customView = adapter.getTabView(1, false)
                    }
                }
                1 -> {
                    val tab = walking_filter_tabLayout.getTabAt(0)
                    if (tab != null) {
                        tab.customView = null
                        val adapter = walking_filter_viewPager.adapter as WalkingFilterPagerAdapter
                        tab.customView = adapter.getTabView(0, false)
                    }
                    val tab2 = walking_filter_tabLayout.getTabAt(1)
                    if (tab2 != null) {
                        tab2.customView = null
                        val adapter = walking_filter_viewPager.adapter as WalkingFilterPagerAdapter
                        tab2.customView = adapter.getTabView(1, true)
                    }
                }
            }
        }
    }

    private val backButtonListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            finish()
        }
    }

    /**
     * The current page is read before the adapter is replaced, because a new adapter starts at
     * item 0. It is restored as the last step.
     */
    private val clearAllListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            val tabNumber = walking_filter_viewPager.currentItem
            FilterListHelper.resetFilters()
            updateBadge(FilterListHelper.Pages.LENGTH)
            updateBadge(FilterListHelper.Pages.FEATURES)
            updateBadge(FilterListHelper.Pages.DATE)
            // The replacement adapter creates fresh page fragments, so the pages show the values
            // that were just reset.
            walking_filter_viewPager.adapter = null
            walking_filter_viewPager.adapter = WalkingFilterPagerAdapter(this@WalkingFilter, getPagesToShow(), dataType)
            // Hidden directly, because updateBadge only refreshes this button when it finds a
            // badge view.
            walking_filter_clear_btn.visibility = View.GONE
            walking_filter_viewPager.currentItem = tabNumber
        }
    }

    /**
     * Checks only the "area", "miles" and "hours" filters, sending one walkingFilterDialogLength
     * event for each one that is not at its default, so up to three events per tap. This listener
     * writes no filter values itself; it only reports them and closes the screen.
     */
    private val applyFilterListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (!FilterListHelper.isDefaultValue(FilterListHelper.getFilter("area"))) {
                Engine.getInstance().analyticsController.trackEvent(
                    EventFactory.walkingFilterDialogLength(
                        hashMapOf("filter" to "radius")
                    )
                )
            }
            if (!FilterListHelper.isDefaultValue(FilterListHelper.getFilter("miles"))) {
                Engine.getInstance().analyticsController.trackEvent(
                    EventFactory.walkingFilterDialogLength(
                        hashMapOf("filter" to "length")
                    )
                )
            }
            if (!FilterListHelper.isDefaultValue(FilterListHelper.getFilter("hours"))) {
                Engine.getInstance().analyticsController.trackEvent(
                    EventFactory.walkingFilterDialogLength(
                        hashMapOf("filter" to "time")
                    )
                )
            }
            finish()
        }
    }

    /**
     * The adapter must be set before loadTabLayout, because the mediator reads it when it
     * attaches. A negative or missing "items" extra skips all setup and shows an alert instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_walking_filter)
        walking_filter_back.setOnClickListener(backButtonListener)
        dataType = intent.getIntExtra("items", -1)
        if (dataType >= 0) {
            val items = getPagesToShow()
            // On this branch dataType is at least 0, so getPagesToShow always returns one or two
            // pages here.
            if (items.isNotEmpty()) {
                walking_filter_viewPager.adapter = WalkingFilterPagerAdapter(this, items, dataType)
                walking_filter_viewPager.registerOnPageChangeCallback(pageChangeListener)
                loadTabLayout(0)
            }
            // Sets the clear-all button from the filter state that is already stored, so it
            // appears at once if filters were set earlier.
            showClearAllBtn()
            walking_filter_btn.setOnClickListener(applyFilterListener)
            walking_filter_clear_btn.setOnClickListener(clearAllListener)

        }  else {
            Log.d(TAG, "WalkingFilter.onViewCreated: There was a problem getting the arguments")
            DialogUtil.showAlert(
                this,
                "Filter",
                "There was a problem loading the filter page, please try again later",
                "Ok",
                "",
                false,
                object : AlertDialogCallback {
                    override fun callback() {
                        // Closes the screen through the same path as the back button, once the
                        // alert is answered.
                        walking_filter_back.performClick()
                    }
                }, null
            )
        }
        // Logs the stored "walking_filter_list" preference, or "No filter" when it is absent.
        Log.d(TAG, "WalkingFilter: savedFilter=${Prefs.getString("walking_filter_list", "No filter")}")
    }

    /**
     * Sends the system back action through the on-screen back button, so both paths just finish.
     */
    override fun onBackPressed() {
        walking_filter_back.performClick()
    }

    /**
     * Examples: dataType 0 gives [LENGTH, FEATURES]; dataType 2 with "walks_search" equal to "My
     * Group" or "My Area" gives [DATE]; any other dataType of 1 or more gives [DATE, LENGTH]; a
     * negative value gives an empty array. The " " default for a missing preference matches
     * neither label.
     */
    private fun getPagesToShow(): Array<Pages> {
        return if (dataType == 2 && (Prefs.getString("walks_search", " ") == "My Group" || Prefs.getString(
                "walks_search",
                " "
            ) == "My Area")
        ) {
            arrayOf(Pages.DATE)
        } else {
            if (dataType < 0) {
                emptyArray()
            } else {
                if (dataType == 0)
                    arrayOf(Pages.LENGTH, Pages.FEATURES)
                else
                    arrayOf(Pages.DATE, Pages.LENGTH)
            }
        }
    }

    /**
     * selectedTabNumber decides which position gets the selected background when the mediator
     * first builds the tabs; after that, pageChangeListener handles selection styling. The tab
     * ripple is removed.
     */
    private fun loadTabLayout(selectedTabNumber: Int) {
        walking_filter_tabLayout.tabRippleColor = null
        TabLayoutMediator(
            walking_filter_tabLayout, walking_filter_viewPager
        ) { tab, position ->
            val adapter = walking_filter_viewPager.adapter as WalkingFilterPagerAdapter
            tab.customView = adapter.getTabView(position, selectedTabNumber == position)
        }.attach()
    }

    /**
     * The page order comes from items, and position indexes that array both for fragments and for
     * tab labels.
     */
    class WalkingFilterPagerAdapter(
        activity: FragmentActivity,
        val items: Array<FilterListHelper.Pages>,
        val dataType: Int
    ) : FragmentStateAdapter(activity) {

        /**
         * Kept so getTabView can inflate views and load drawables.
         */
        val activity = activity
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * LENGTH and DATE pages receive dataType; any Pages value other than the three handled
         * here falls back to a features page.
         */
        override fun createFragment(position: Int): Fragment {
            // Return a NEW fragment instance in createFragment(int)
            return when (items[position]) {
                FilterListHelper.Pages.LENGTH -> {
                    FilterLengthPageFragment.newInstance(dataType)
                }
                FilterListHelper.Pages.FEATURES -> {
                    FilterFeaturesPageFragment()
                }
                FilterListHelper.Pages.DATE -> {
                    FilterDatePageFragment.newInstance(dataType)
                }
                else -> {
                    FilterFeaturesPageFragment()
                }
            }
        }

        /**
         * Inflated without a parent; the caller assigns it as a tab's custom view. Clipping is
         * turned off on the root.
         */
        fun getTabView(position: Int, selected: Boolean): View {
            val v = LayoutInflater.from(activity.applicationContext).inflate(R.layout.view_filter_tab_layout, null) as RelativeLayout
            v.clipChildren = false
            v.clipToPadding = false
            val text = v.tabFilterItemText
            val badge = v.tabFilterItemBadge
            TextViewCompat.setAutoSizeTextTypeWithDefaults(text, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            // Turns the enum name into the label, for example LENGTH becomes "Length".
            text.text = items[position].name.toLowerCase().capitalize()

            v.tabFilterItemContainer.background = ResourcesCompat.getDrawable(
                activity.resources,
                when (selected) {
                    true -> R.drawable.tab_filter_select
                    false -> R.drawable.tab_filter_unselect
                },
                null
            )

            // Maps the label back to a Pages value by a case-insensitive compare. MAPFRAGMENT
            // remains only if no label matches, and its count is then what the badge shows.
            var currentPage = Pages.MAPFRAGMENT
            if (text.text.toString().toLowerCase() == Pages.LENGTH.name.toLowerCase()) {
                currentPage = Pages.LENGTH
            }
            if (text.text.toString().toLowerCase() == Pages.FEATURES.name.toLowerCase()) {
                currentPage = Pages.FEATURES
            }
            if (text.text.toString().toLowerCase() == Pages.DATE.name.toLowerCase()) {
                currentPage = Pages.DATE
            }
            // The badge appears only when the page has filters, but its count text is set in both
            // cases.
            badge.visibility =
                if (FilterListHelper.areThereFilters(currentPage)) View.VISIBLE else View.GONE
            badge.text = FilterListHelper.filterCount(currentPage).toString()
            return v
        }
    }

    /**
     * Finds the tab through FilterListHelper.getPageNumber instead of the adapter's items. If the
     * tab, its custom view or its badge is missing, nothing is updated and the clear-all button is
     * not refreshed either.
     */
    fun updateBadge(filterPage: Pages){
        val tabNumber = FilterListHelper.getPageNumber(dataType, filterPage)
        val tab = walking_filter_tabLayout.getTabAt(tabNumber)
        if(tab != null) {
            val view = tab.customView
            if (view != null) {
                val badge = view.findViewById<TextView>(R.id.tabFilterItemBadge)
                if (badge != null) {
                    badge.text = FilterListHelper.filterCount(filterPage).toString()
                    badge.visibility = if (FilterListHelper.areThereFilters(filterPage)) View.VISIBLE else View.GONE
                    showClearAllBtn()
                }
            }
        }

        // Assumes the TabLayout's first child is a ViewGroup; the cast throws if it is not.
        // Turning off clipping on it and on its first child lets tab contents such as the badge
        // draw beyond their parents' bounds.
        val tabLayoutGroup = walking_filter_tabLayout.getChildAt(0) as ViewGroup
        tabLayoutGroup.clipToPadding = false
        tabLayoutGroup.clipChildren = false
        if(tabLayoutGroup.getChildAt(0) is ViewGroup){
            (tabLayoutGroup.getChildAt(0) as ViewGroup).clipToPadding = false
            (tabLayoutGroup.getChildAt(0) as ViewGroup).clipChildren = false
        }
    }

    /**
     * Uses the total count across all pages, so the button stays visible while any page still has
     * a filter.
     */
    fun showClearAllBtn(){
        walking_filter_clear_btn.visibility = if(FilterListHelper.totalFilterCount() == 0) View.GONE else View.VISIBLE
    }

}
