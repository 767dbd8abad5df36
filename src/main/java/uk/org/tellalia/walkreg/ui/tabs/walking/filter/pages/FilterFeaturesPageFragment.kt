/*
 * Shows the features page of the walking filter. It has three toggle buttons (public transport,
 * circular, linear) and three expandable sections (facilities, themes, surroundings), and each
 * section holds a list driven by WalkingFeaturesListAdapter. Choices live in the shared
 * FilterListHelper.currentFilters store. Button clicks and list rows both go through addFilter and
 * removeFilter, which change that store and then call updateBadges to refresh the section counts
 * and the host activity's page badge. The host activity must be a WalkingFilter, because
 * updateBadges casts to it.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.skydoves.expandablelayout.ExpandableLayout
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper
import uk.org.tellalia.walkreg.engine.utils.Constants
import uk.org.tellalia.walkreg.ui.components.FilterButtonView
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.WalkingFilter

/**
 * Acts as the listener for all three list adapters, so a row change in any section comes back
 * through addFilter, removeFilter or setBadge here.
 */
class FilterFeaturesPageFragment : Fragment(), WalkingFeaturesListAdapter.FeaturesListListener {

    val TAG: String = FilterFeaturesPageFragment::class.java.simpleName

    /**
     * Tells the three buttons apart only by the text of the second child of the clicked
     * LinearLayout, so a button's label must match one of these literals exactly; any other label
     * makes the click do nothing.
     */
    private val filterButtonViewListener = View.OnClickListener {

        ((it as LinearLayout).getChildAt(1) as TextView).text.let { text ->
            when (text) {
                "Public Transport" -> {
                    // The button's look is set from the state before the toggle: if "pta" is
                    // absent the button is drawn as on, and then the next line adds it, so look
                    // and store stay in step.
                    requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_pta_view).setLayout(!FilterListHelper.currentFilters.contains("pta"))
                    if (FilterListHelper.currentFilters.contains("pta")) removeFilter("pta") else addFilter(
                        "pta"
                    )
                }
                "Circular" -> { // Only one of these can be set
                    // Circular and linear exclude each other, so linear is dropped straight from
                    // the store, without analytics. The badges still refresh through the add or
                    // remove call below.
                    FilterListHelper.removeFilter("linear")
                    requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_linear_view).setLayout(false)
                    // The state is read before toggling so it decides both the action and the new
                    // look. For example, if true, "circular" is removed and the button is drawn
                    // off.
                    val circularState = FilterListHelper.currentFilters.contains("circular")
                    if (circularState) removeFilter("circular") else addFilter("circular")
                    requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_circular_view).setLayout(!circularState)
                }
                "Linear" -> { // Only one of these can be set
                    // Mirrors the circular case: circular is cleared first so that at most one of
                    // the two stays set.
                    FilterListHelper.removeFilter("circular")
                    requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_circular_view).setLayout(false)
                    val linearState = FilterListHelper.currentFilters.contains("linear")
                    if (linearState) removeFilter("linear") else addFilter("linear")
                    requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_linear_view).setLayout(!linearState)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_filter_features_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs only while the fragment has a context. Each button's initial look comes from
        // filters already in FilterListHelper, with a null or empty getFilter result counting as
        // off, so reopening the page shows earlier choices.
        context?.let { ctx ->

            requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_pta_view).setLayout(!FilterListHelper.getFilter("pta").isNullOrEmpty())
            requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_circular_view).setLayout(!FilterListHelper.getFilter("circular").isNullOrEmpty())
            requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_linear_view).setLayout(!FilterListHelper.getFilter("linear").isNullOrEmpty())

            // All three buttons share one listener, which works out which button was pressed from
            // its label.
            requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_pta_view).setListener(filterButtonViewListener)
            requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_circular_view).setListener(filterButtonViewListener)
            requireView().findViewById<FilterButtonView>(R.id.walking_filter_featuresPage_linear_view).setListener(filterButtonViewListener)

            // The three sections reuse the same header layout ids, so their titles are set here in
            // code and each lookup is scoped through its own container's parentLayout.
            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).parentLayout.findViewById<TextView>(R.id.expandable_header_title).text =
                "Facilities"
            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).parentLayout.findViewById<TextView>(R.id.expandable_header_title).text =
                "Themes"
            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).parentLayout.findViewById<TextView>(R.id.expandable_header_title).text =
                "Surroundings"

            // Tapping a section header flips it between expanded and collapsed. The container is
            // looked up again at click time through requireView, so a click needs the fragment's
            // view to still exist.
            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).apply {
                parentLayout.setOnClickListener {
                    if (requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).isExpanded) {
                        requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).collapse()
                    } else {
                        requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).expand()
                    }
                }
            }

            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).apply {
                parentLayout.setOnClickListener {
                    if (requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).isExpanded) {
                        requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).collapse()
                    } else {
                        requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).expand()
                    }
                }
            }

            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).apply {
                parentLayout.setOnClickListener {
                    if (requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).isExpanded) {
                        requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).collapse()
                    } else {
                        requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).expand()
                    }
                }
            }

            // Every section's list has the same id, and it is found inside that container's
            // secondLayout. Each adapter gets its own item list and a section key string.
            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list).apply {
                layoutManager = LinearLayoutManager(ctx)
                adapter = WalkingFeaturesListAdapter(
                    this@FilterFeaturesPageFragment,
                    Constants.WALKING_FILTER_FACILITIES_LIST,
                    "facilities"
                )
            }
            // The lists use a fixed size, so changes to their contents don't make RecyclerView
            // remeasure itself.
            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list)
                .setHasFixedSize(true)

            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list).apply {
                layoutManager = LinearLayoutManager(ctx)
                adapter = WalkingFeaturesListAdapter(
                    this@FilterFeaturesPageFragment,
                    Constants.WALKING_FILTER_SURROUNDINGS_LIST,
                    "surroundings"
                )
            }
            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list)
                .setHasFixedSize(true)

            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list).apply {
                layoutManager = LinearLayoutManager(ctx)
                adapter = WalkingFeaturesListAdapter(
                    this@FilterFeaturesPageFragment,
                    Constants.WALKING_FILTER_THEMES_LIST,
                    "themes"
                )
            }
            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).secondLayout.findViewById<RecyclerView>(R.id.filter_expandable_list)
                .setHasFixedSize(true)

        }
    }

    /**
     * The activity badge for the FEATURES page is refreshed first. After that, each section badge
     * shows how many current filters contain that section's word.
     */
    private fun updateBadges() {
        (requireActivity() as WalkingFilter).updateBadge(FilterListHelper.Pages.FEATURES)
        // With no features filters, all three section badges are hidden without any counting.
        if (FilterListHelper.areThereFilters(FilterListHelper.Pages.FEATURES)) {
            var facilities = 0
            var surroundings = 0
            var themes = 0
            // Counting uses a substring match, so one filter string can count toward more than one
            // section. Strings such as "pta", "circular" or "linear" count toward none. For
            // example, ["facilities-Cafe", "themes-x", "pta"] gives facilities 1, themes 1 and
            // surroundings 0.
            FilterListHelper.currentFilters.forEach {
                if (it.contains("facilities")) facilities += 1
                if (it.contains("surroundings")) surroundings += 1
                if (it.contains("themes")) themes += 1
            }

            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).text = facilities.toString()
            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).text = surroundings.toString()
            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).text = themes.toString()

            // A badge shows only when its count is above zero, so in the example the surroundings
            // badge stays hidden.
            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).visibility =
                if (facilities > 0) View.VISIBLE else View.GONE
            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).visibility =
                if (surroundings > 0) View.VISIBLE else View.GONE
            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).visibility =
                if (themes > 0) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<ExpandableLayout>(R.id.filter_facilities_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).visibility = View.GONE
            requireView().findViewById<ExpandableLayout>(R.id.filter_surroundings_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).visibility = View.GONE
            requireView().findViewById<ExpandableLayout>(R.id.filter_themes_container).parentLayout.findViewById<TextView>(R.id.expandable_header_badge).visibility = View.GONE
        }
    }

    override fun addFilter(item: String) {
        // For facility items, analytics gets the lowercased text after the first "-" (for example,
        // "facilities-Cafe" gives "cafe"); any other item is sent as is. A facility item with no
        // "-" makes split return one element, so index 1 throws.
        val filterString = if (item.contains("facilities")) item.split("-")[1].toLowerCase() else item
        // The event is tracked before the filter is stored, so it is sent even when the item is
        // already present.
        Engine.instance.analyticsController.trackEvent(EventFactory.walkingFilterDialogFeatures(hashMapOf("filter" to filterString)))
        FilterListHelper.addFilter(item)
        updateBadges()
    }

    /**
     * Removal sends no analytics event; it updates the store and then the badges.
     */
    override fun removeFilter(item: String) {
        FilterListHelper.removeFilter(item)
        updateBadges()
    }

    /**
     * Lets an adapter refresh the badges without changing any filter.
     */
    override fun setBadge() {
        updateBadges()
    }
}
