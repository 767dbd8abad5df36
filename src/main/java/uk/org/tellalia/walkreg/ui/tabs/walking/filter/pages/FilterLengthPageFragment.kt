/*
 * Shows the length page of the walking filter screen: a stepped seek bar for search radius and two
 * range seek bars for distance and duration, each seeded from filter strings held by
 * FilterListHelper. The page reads its data type from the arguments that newInstance sets, titles
 * its sections from that type's name, and hides some rows. The distance and duration rows are
 * hidden for type 2, and the radius row is hidden when the walks_search preference is "My Group"
 * or "My Area". Each control writes back through its listener, which replaces the filter for its
 * key and then asks the host WalkingFilter activity to refresh the length page badge. The stored
 * strings are a prefix followed by numbers, such as "area25" or "miles2-8".
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment

import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.helpers.FilterHelper
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.WalkingFilter

class FilterLengthPageFragment : Fragment() {

    val TAG: String = FilterLengthPageFragment::class.java.simpleName

    companion object {

        /**
         * Builds the page with its data type stored in the arguments bundle under "dataType",
         * which onViewCreated reads back. A page created without arguments sets up none of its
         * controls.
         */
        fun newInstance(dataType: Int): FilterLengthPageFragment {
            val args = Bundle()
            args.putInt("dataType", dataType)
            val fragment = FilterLengthPageFragment()
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates without attaching, leaving the fragment manager to add the view to container.
        return inflater.inflate(R.layout.fragment_filter_length_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {

            val dataType = it.getInt("dataType")
            // dropLast(1) removes the final character of the data type's name, and the result
            // fills both section titles below.
            val singularName = Engine.instance.getTellaliaDataController().nameForDataType(dataType)
                .dropLast(1)

            val timeTitleTextView: TextView = requireView().findViewById(R.id.filter_length_page_time_title)
            timeTitleTextView.text = "I'd like the $singularName to take"

            val milesTitleTextView: TextView = requireView().findViewById(R.id.filter_length_page_miles_title)
            milesTitleTextView.text = "I'd like the $singularName to be"

            // Set up the area seek bar from the stored "area" filter

            val areaSeekBar: AppCompatSeekBar = requireView().findViewById(R.id.filter_length_page_area)
            val areaFilter = FilterListHelper.getFilter("area")
            // Skipping the first four characters strips the "area" prefix, so "area25" yields
            // "25". A null filter leaves the text null, and it falls to the default branch.
            val areaFilterText: String? = areaFilter?.subSequence(4, areaFilter.length)?.toString()
            // Progress steps 0, 1 and 2 stand for 10, 25 and 50. Any unmatched value, including a
            // missing filter, starts at step 0.
            when (areaFilterText) {
                "10" -> areaSeekBar.progress = 0
                "25" -> areaSeekBar.progress = 1
                "50" -> areaSeekBar.progress = 2
                else -> {
                    areaSeekBar.progress = 0
                }
            }
            // The listener is attached only after progress is set, so seeding the bar from the
            // stored filter does not write the filter back.
            areaSeekBar.setOnSeekBarChangeListener(areaChangedListener)

            // Data type 2 has no distance or duration filters
            if (dataType != 2) {

                val milesFilterText: String = FilterListHelper.getFilter("miles")
                // The five characters of "miles" are skipped and the text is split at the first
                // dash, so "miles2-8" gives a start of 2.0 and an end of 8.0. A string without a
                // dash or with non-numeric parts throws here.
                val milesRangeStart: Float = milesFilterText.subSequence(5, milesFilterText.indexOf("-")).toString().toFloat()
                val milesRangeEnd: Float = milesFilterText.subSequence(milesFilterText.indexOf("-") + 1, milesFilterText.length).toString().toFloat()
                val milesTextView: TextView = requireView().findViewById(R.id.filter_length_page_miles_label)
                milesTextView.text = FilterHelper.getDistanceText(milesRangeStart, milesRangeEnd)
                val milesRangeSeekBar: RangeSeekBar = requireView().findViewById(R.id.filter_length_page_miles)
                milesRangeSeekBar.setProgress(milesRangeStart, milesRangeEnd)
                // As with the area bar, the listener is set after setProgress so the initial range
                // is not written back as a fresh filter.
                milesRangeSeekBar.setOnRangeChangedListener(milesRangeChangedListener)

                val timeFilterText: String = FilterListHelper.getFilter("hours")
                // Same parsing as for miles, with the five characters of "hours" skipped:
                // "hours1-4" gives 1.0 and 4.0.
                val timeRangeStart: Float = timeFilterText.subSequence(5, timeFilterText.indexOf("-")).toString().toFloat()
                val timeRangeEnd: Float = timeFilterText.subSequence(timeFilterText.indexOf("-") + 1, timeFilterText.length).toString().toFloat()
                val timeTextView: TextView = requireView().findViewById(R.id.filter_length_page_time_label)
                timeTextView.text = FilterHelper.getTimeText(timeRangeStart, timeRangeEnd)
                val timeRangeSeekBar: RangeSeekBar = requireView().findViewById(R.id.filter_length_page_time)
                timeRangeSeekBar.setProgress(timeRangeStart, timeRangeEnd)
                timeRangeSeekBar.setOnRangeChangedListener(timeRangeChangedListener)

            } else {
                val seekBarsLayout: LinearLayout = requireView().findViewById(R.id.filter_length_page_miles_container)
                // GONE rather than INVISIBLE, so the hidden distance and duration containers take
                // no space in the layout.
                seekBarsLayout.visibility = View.GONE
                val timeBarsLayout: LinearLayout = requireView().findViewById(R.id.filter_length_page_time_container)
                timeBarsLayout.visibility = View.GONE
            }

            // The radius row is hidden when the search is by group or area. The default of a
            // single space matches neither, so an unset preference keeps the row visible.
            if (Prefs.getString("walks_search", " ") == "My Group" || Prefs.getString("walks_search", " ") == "My Area") {
                val searchRadius: RelativeLayout = requireView().findViewById(R.id.filter_length_page_radius_container)
                searchRadius.visibility = View.GONE
            } else {
                val areaTextView: TextView = requireView().findViewById(R.id.filter_length_page_area_title)
                // Only the title's unit changes here; the stored area values stay 10, 25 and 50
                // either way.
                if (Prefs.getBoolean("set_to_miles", "true")) {
                    areaTextView.text = "I am searching within (miles)"
                } else {
                    areaTextView.text = "I am searching within (kms)"
                }
            }

        }
    }

    /**
     * Maps the bar's step back to a filter string: 0 gives "area10", 1 gives "area25" and anything
     * else gives "area50". The old entry is removed under the "area" key before the new one is
     * added, and each of the two calls refreshes the badge.
     */
    private val areaChangedListener: SeekBar.OnSeekBarChangeListener = object :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
            removeFilter("area")
            val area = when (progress) {
                0 -> "area10"
                1 -> "area25"
                else -> "area50"
            }
            addFilter(area)
        }
        override fun onStartTrackingTouch(seek: SeekBar?) {
        }
        override fun onStopTrackingTouch(seek: SeekBar?) {
        }
    }

    private val milesRangeChangedListener: OnRangeChangedListener = object :
        OnRangeChangedListener {
        // Runs for programmatic changes as well as user drags, since isFromUser is ignored. The
        // label is refreshed, then the filter is rebuilt with both ends truncated by toInt, so a
        // range of 2.7 to 8.0 is stored as "miles2-8", a form onViewCreated can parse back.
        override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
            val textView: TextView = requireView().findViewById(R.id.filter_length_page_miles_label)
            textView.text = FilterHelper.getDistanceText(leftValue, rightValue)
            removeFilter("miles")
            val filterText: String = "miles" + leftValue.toInt() + "-" + rightValue.toInt()
            addFilter(filterText)
        }

        override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
        }

        override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
        }
    }

    private val timeRangeChangedListener: OnRangeChangedListener = object :
        OnRangeChangedListener {
        // Mirrors the miles listener for duration: a range of 1.9 to 4.0 is stored as "hours1-4"
        // under the "hours" key.
        override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
            val textView: TextView = requireView().findViewById(R.id.filter_length_page_time_label)
            textView.text = FilterHelper.getTimeText(leftValue, rightValue)
            removeFilter("hours")
            val filterText: String = "hours" + leftValue.toInt() + "-" + rightValue.toInt()
            addFilter(filterText)
        }
        override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
        }
        override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
        }
    }

   /**
    * Empty items are ignored. The cast assumes the host activity is a WalkingFilter; any other
    * host makes it throw.
    */
   fun addFilter(item: String) {
        if (item.length == 0) return
        FilterListHelper.addFilter(item)
       (activity as WalkingFilter).updateBadge(FilterListHelper.Pages.LENGTH)
    }

    /**
     * Uses the same empty check and activity cast as addFilter, so the length page badge is
     * recomputed after each removal.
     */
    fun removeFilter(item: String) {
        if (item.length == 0) return
        FilterListHelper.removeFilter(item)
        (activity as WalkingFilter).updateBadge(FilterListHelper.Pages.LENGTH)
    }

}
