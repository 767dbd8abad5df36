/*
 * Lets the user choose the date part of the walking filter. There are three options that exclude
 * each other (next month, the next seven days, or a custom from–to range), plus any set of
 * weekdays. Each choice is written into the shared FilterListHelper list as a string entry such as
 * "sevenDays", "weekdays-2" or "dateFrom-" followed by a date, and the hosting WalkingFilter
 * activity is then told to refresh the date page badge. onViewCreated rebuilds every control from
 * what FilterListHelper already holds, so earlier choices reappear when the page is shown again.
 * Custom dates go through date picker dialogs, where picking a from date can lead straight into
 * the to picker, and the range is stored in the display text of the two date fields.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.util.Calendar

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.helpers.FilterHelper
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.WalkingFilter
import uk.org.tellalia.walkreg.ui.utils.DateUtils

class FilterDatePageFragment : Fragment() {

    val TAG: String = FilterDatePageFragment::class.java.simpleName

    companion object {

        /**
         * Puts dataType into the arguments Bundle, which Android keeps when it recreates the
         * fragment; onViewCreated reads it back to name the data type in the page title.
         */
        fun newInstance(dataType: Int): FilterDatePageFragment {
            val args = Bundle()
            args.putInt("dataType", dataType)

            val fragment = FilterDatePageFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Shared by both date fields. Tapping the from field opens the from picker. Tapping the to
     * field asks for the to picker, but openCalendarDialog still opens the from picker while the
     * from field is blank.
     */
    private val setDateTextViewListener = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.filter_date_setdates_from -> {
                openCalendarDialog(true)
            }
            R.id.filter_date_setdates_to -> {
                openCalendarDialog(false)
            }
        }
    }

    /**
     * Handles the custom range checkbox after deselectAllCheckboxes has unticked the other two
     * options. When ticked, it shows the date fields and stores what they display as the range, as
     * "dateFrom-" and "dateTo-" entries. When unticked, it hides the fields, resets them to today
     * and a week later, and drops both range entries.
     */
    private val setDateCheckboxListener = View.OnClickListener { v: View ->

        deselectAllCheckboxes(v as CheckBox)

        if (v.isChecked) {
            requireView().findViewById<TextView>(R.id.filter_date_setdates_text).setTypeface(null, Typeface.BOLD)
            requireView().findViewById<RelativeLayout>(R.id.filter_date_setdates_container).visibility = View.VISIBLE

            // The old entry is removed before the new one is added, so the list keeps one dateFrom
            // and one dateTo entry; these direct FilterListHelper calls update no badge, but the
            // addFilter calls after them do.
            FilterListHelper.removeFilter("dateFrom")
            addFilter("dateFrom-" + requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text)
            FilterListHelper.removeFilter("dateTo")
            addFilter("dateTo-" + requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text)

        } else {
            requireView().findViewById<TextView>(R.id.filter_date_setdates_text).setTypeface(null, Typeface.NORMAL)
            requireView().findViewById<RelativeLayout>(R.id.filter_date_setdates_container).visibility = View.INVISIBLE

            // plusDays rolls over month and year ends, so day 28 of a 31-day month gives day 4 of
            // the next month in the to field.
            val nowDate = LocalDate.now()
            val nextWeekDate = nowDate.plusDays(7)
            val pattern = "dd MMM yy"
            val formatter = DateTimeFormatter.ofPattern(pattern)
            requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text = nowDate.format(formatter)
            requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text = nextWeekDate.format(formatter)

            removeFilter("dateFrom")
            removeFilter("dateTo")
        }
    }

    /**
     * Next month option: ticking bolds its label and adds "nextMonth", and unticking reverses
     * both. deselectAllCheckboxes runs first in either case and clears seven days and the custom
     * range.
     */
    private val nextMonthListener = View.OnClickListener { v: View ->

        deselectAllCheckboxes(v as CheckBox)

        if (v.isChecked) {
            requireView().findViewById<TextView>(R.id.filter_date_nextmonth_text).setTypeface(null, Typeface.BOLD)
            addFilter("nextMonth")
        } else {
            requireView().findViewById<TextView>(R.id.filter_date_nextmonth_text).setTypeface(null, Typeface.NORMAL)
            removeFilter("nextMonth")
        }
    }

    /**
     * Seven days option, mirroring the next month handler: deselectAllCheckboxes clears the other
     * two options, then "sevenDays" is added or removed to match the box.
     */
    private val sevenDaysListener = View.OnClickListener { v: View ->

        deselectAllCheckboxes(v as CheckBox)

        if (v.isChecked) {
            requireView().findViewById<TextView>(R.id.filter_date_sevendays_text).setTypeface(null, Typeface.BOLD)
            addFilter("sevenDays")

            Log.d("DATE FILTERS", FilterListHelper.currentFilters.toString())
        } else {
            requireView().findViewById<TextView>(R.id.filter_date_sevendays_text).setTypeface(null, Typeface.NORMAL)
            removeFilter("sevenDays")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filter_date_page, container, false)
    }

    /**
     * Restores each control from FilterListHelper before attaching its listener. Assigning
     * isChecked does not fire an OnClickListener, so restoring state adds or removes no filters.
     * Everything here runs only while the fragment has a context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->
            arguments?.let { args ->
                val dataType = args.getInt("dataType")

                // The data type number comes from the arguments set by newInstance; the engine's
                // data controller turns it into the name shown in the title.
                requireView().findViewById<TextView>(R.id.filter_date_title).text = "I’m looking for " + Engine.getInstance().tellaliaDataController.nameForDataType(dataType) + " on these days"
            }

            requireView().findViewById<RecyclerView>(R.id.walking_filter_datePage_weekdays_list).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // The adapter gets the array from FilterHelper itself, so weekday ticks are
                // written straight back into it (see selected).
                adapter = WeekDaysListAdapter(this@FilterDatePageFragment, FilterHelper.getWeekDaysFilterBooleans())
                setHasFixedSize(true)
            }

            // Each option row gets a click handler that calls performClick on its checkbox. The
            // box toggles and the same listener runs whether the row or the box is tapped.
            FilterListHelper.getFilter("nextMonth").let {
                requireView().findViewById<CheckBox>(R.id.filter_date_nextmonth_checkbox).isChecked = it.isNotEmpty()
                requireView().findViewById<LinearLayout>(R.id.filter_date_nextmonth_container).setOnClickListener {
                    requireView().findViewById<CheckBox>(R.id.filter_date_nextmonth_checkbox).performClick()
                }
                requireView().findViewById<CheckBox>(R.id.filter_date_nextmonth_checkbox).setOnClickListener(nextMonthListener)
            }

            FilterListHelper.getFilter("sevenDays").let {
                requireView().findViewById<CheckBox>(R.id.filter_date_sevendays_checkbox).isChecked = it.isNotEmpty()
                requireView().findViewById<LinearLayout>(R.id.filter_date_sevendays_container).setOnClickListener {
                    requireView().findViewById<CheckBox>(R.id.filter_date_sevendays_checkbox).performClick()
                }
                requireView().findViewById<CheckBox>(R.id.filter_date_sevendays_checkbox).setOnClickListener(sevenDaysListener)
            }

            FilterListHelper.getFilter("dateFrom").let {
                // The custom range counts as chosen only when getFilter returns non-empty text for
                // dateFrom; the dateTo entry is then read alongside it.
                requireView().findViewById<CheckBox>(R.id.filter_date_setdates_checkbox).isChecked = it.isNotEmpty()
                requireView().findViewById<LinearLayout>(R.id.filter_date_setdates_checkbox_container).setOnClickListener {
                    requireView().findViewById<CheckBox>(R.id.filter_date_setdates_checkbox).performClick()
                }
                requireView().findViewById<CheckBox>(R.id.filter_date_setdates_checkbox).setOnClickListener(setDateCheckboxListener)

                if (requireView().findViewById<CheckBox>(R.id.filter_date_setdates_checkbox).isChecked) {

                    // Entries are stored as "dateFrom-" plus the field text, so stripping that
                    // prefix gives back exactly the text the field showed when the range was
                    // stored.
                    val dateFromFilter = FilterListHelper.getFilter("dateFrom").removePrefix("dateFrom-")
                    requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text = dateFromFilter
                    val dateToFilter = FilterListHelper.getFilter("dateTo").removePrefix("dateTo-")
                    requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text = dateToFilter
                    requireView().findViewById<RelativeLayout>(R.id.filter_date_setdates_container).visibility = View.VISIBLE

                } else {
                    requireView().findViewById<RelativeLayout>(R.id.filter_date_setdates_container).visibility = View.INVISIBLE

                    // With no stored range, the hidden fields are prefilled with today and a week
                    // later, so ticking the box alone already yields a seven-day range.
                    val nowDate = LocalDate.now()
                    val nextWeekDate = nowDate.plusDays(7)
                    val pattern = "dd MMM yy"
                    val formatter = DateTimeFormatter.ofPattern(pattern)
                    requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text = nowDate.format(formatter)
                    requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text = nextWeekDate.format(formatter)
                }

                requireView().findViewById<TextView>(R.id.filter_date_setdates_from).setOnClickListener(setDateTextViewListener)
                requireView().findViewById<TextView>(R.id.filter_date_setdates_to).setOnClickListener(setDateTextViewListener)
            }
        }
    }

    /**
     * Shows the seven letters of mList as a horizontal row of toggles. Each checkbox carries its
     * position as its tag, and the filter key is built from that index, so the two "T" and two "S"
     * labels stay distinct: ticking the fourth item stores "weekdays-3".
     */
    class WeekDaysListAdapter(
        private val fragment: FilterDatePageFragment,
        preselectedState: Array<Boolean>
    ) : RecyclerView.Adapter<WeekDaysListAdapter.WeekDaysListViewHolder>() {

        private val mList = arrayOf("M", "T", "W", "T", "F", "S", "S")
        /**
         * Writes to this array go straight into the array passed in
         * (FilterHelper.getWeekDaysFilterBooleans()), so the ticks survive the adapter being rebuilt.
         */
        var selected: Array<Boolean> = preselectedState

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekDaysListViewHolder {
            return WeekDaysListViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.walking_filter_weekdays_list_item,
                    parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: WeekDaysListViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.filter_weekdays_list_item_text).text = mList[position]
            // isChecked is set before the click listener is replaced. Because isChecked fires no
            // OnClickListener, binding a recycled view writes nothing into selected or the filter
            // list.
            holder.itemView.findViewById<CheckBox>(R.id.filter_weekdays_list_item_checkbox).isChecked = selected[position]
            holder.itemView.findViewById<CheckBox>(R.id.filter_weekdays_list_item_checkbox).tag = position
            // A tap anywhere on the item is forwarded to the checkbox, so both paths run the
            // listener below.
            holder.itemView.setOnClickListener {
                holder.itemView.findViewById<CheckBox>(R.id.filter_weekdays_list_item_checkbox).performClick()
            }
            holder.itemView.findViewById<CheckBox>(R.id.filter_weekdays_list_item_checkbox).setOnClickListener {
                val cb: CheckBox = it as CheckBox

                // The tag is read at click time, so it names the position this view was last bound
                // to, not the one it had when the listener was created.
                selected[cb.tag as Int] = cb.isChecked

                if (cb.isChecked) {
                    holder.itemView.findViewById<TextView>(R.id.filter_weekdays_list_item_text)
                        .setTypeface(null, Typeface.BOLD)

                    fragment.addFilter("weekdays-" + cb.tag)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.filter_weekdays_list_item_text)
                        .setTypeface(null, Typeface.NORMAL)

                    fragment.removeFilter("weekdays-" + cb.tag)
                }
            }
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        inner class WeekDaysListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * Sends an analytics event labelled by the kind of entry, then adds the entry to
     * FilterListHelper and refreshes the date page badge on the host. The label is picked by
     * substring in the order shown: "weekdays-3" gives "weekday", while "dateFrom-" and "dateTo-"
     * entries match none of the first three tests and are tracked as "custom".
     */
    fun addFilter(item: String) {
        var analyticsLabel = ""

        if (item.contains("nextMonth")) {
            analyticsLabel = "next-month"
        } else if (item.contains("sevenDays")) {
            analyticsLabel = "7-days"
        } else if (item.contains("weekdays")) {
            analyticsLabel = "weekday"
        } else {
            analyticsLabel = "custom"
        }

        Engine.getInstance().analyticsController.trackEvent(
            EventFactory.walkingFilterDialogDate(
                hashMapOf(
                    Pair("filter", analyticsLabel)
                )
            )
        )

        if (item.isEmpty()) {
            return
        }

        // The cast below throws ClassCastException unless the hosting activity is a WalkingFilter.
        FilterListHelper.addFilter(item)

        (activity as WalkingFilter).updateBadge(FilterListHelper.Pages.DATE)
    }

    /**
     * Removes an entry and refreshes the badge, sending no analytics event; an empty item changes
     * nothing.
     */
    fun removeFilter(item: String) {
        if (item.isEmpty()) {
            return
        }

        FilterListHelper.removeFilter(item)

        (activity as WalkingFilter).updateBadge(FilterListHelper.Pages.DATE)
    }

    /**
     * Keeps next month, seven days and the custom range exclusive by unticking the two options
     * that were not clicked; weekday ticks are left alone. The when compares the clicked box with
     * each view found, so the custom range box reaches the else branch. Setting isChecked here
     * fires no listener, so each matching filter is removed explicitly.
     */
    private fun deselectAllCheckboxes(exceptCheckbox: CheckBox) {

        when (exceptCheckbox) {
            requireView().findViewById<CheckBox>(R.id.filter_date_sevendays_checkbox) -> {
                removeFilter("nextMonth")
                requireView().findViewById<CheckBox>(R.id.filter_date_nextmonth_checkbox).isChecked = false
                requireView().findViewById<TextView>(R.id.filter_date_nextmonth_text).setTypeface(null, Typeface.NORMAL)
                // The range entries are removed through FilterListHelper directly, so only the
                // removeFilter call above refreshes the badge in this branch.
                FilterListHelper.removeFilter("dateFrom")
                FilterListHelper.removeFilter("dateTo")
                requireView().findViewById<RelativeLayout>(R.id.filter_date_setdates_container).visibility = View.INVISIBLE
                requireView().findViewById<CheckBox>(R.id.filter_date_setdates_checkbox).isChecked = false
            }

            requireView().findViewById<CheckBox>(R.id.filter_date_nextmonth_checkbox) -> {
                removeFilter("sevenDays")
                requireView().findViewById<CheckBox>(R.id.filter_date_sevendays_checkbox).isChecked = false
                requireView().findViewById<TextView>(R.id.filter_date_sevendays_text).setTypeface(null, Typeface.NORMAL)
                FilterListHelper.removeFilter("dateFrom")
                FilterListHelper.removeFilter("dateTo")
                requireView().findViewById<RelativeLayout>(R.id.filter_date_setdates_container).visibility = View.INVISIBLE
                requireView().findViewById<CheckBox>(R.id.filter_date_setdates_checkbox).isChecked = false
            }

            else -> {
                removeFilter("sevenDays")
                requireView().findViewById<CheckBox>(R.id.filter_date_sevendays_checkbox).isChecked = false
                requireView().findViewById<TextView>(R.id.filter_date_sevendays_text).setTypeface(null, Typeface.NORMAL)
                removeFilter("nextMonth")
                requireView().findViewById<CheckBox>(R.id.filter_date_nextmonth_checkbox).isChecked = false
                requireView().findViewById<TextView>(R.id.filter_date_nextmonth_text).setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * Handles three cases. A from request opens the from picker at today. A to request with a
     * blank from field opens the from picker instead, also at today, so a range always starts with
     * its from date. A to request with a from date set opens the to picker at that date. Nothing
     * opens when there is no FragmentManager.
     */
    private fun openCalendarDialog(fromDate: Boolean) {
        val fm = fragmentManager
        if (fm != null) {

            val calendar = if (fromDate || requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text.isBlank()) {
                Calendar.getInstance()
            } else {
                // DateUtils.getFilterDatePageYear parses the "dd MMM yy" field text back into a
                // Calendar, whose year, month and day seed the picker.
                DateUtils.getFilterDatePageYear(requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text.toString())
            }

            val dialog = if (fromDate || requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text.isBlank()) {
                DatePickerDialog.newInstance(
                    setFromDateDialogCallback,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
            } else {
                DatePickerDialog.newInstance(
                    setToDateDialogCallback,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
            }

            // When the from field has text, minDate is the calendar chosen above, so the from
            // picker cannot go before today and the to picker cannot go before the from date.
            if (requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text.isNotBlank()) {
                dialog.minDate = calendar
            }
            // As a non-cancelable DialogFragment, the picker is not closed by the back key or a
            // tap outside it.
            dialog.isCancelable = false
            dialog.show(fm, "DatePickerDialog")
        }
    }

    /**
     * Sets the displayed from date. If it now falls after the to date, the to field is cleared,
     * and an empty to field reopens the picker for the to date. Otherwise the range stays whole,
     * so the dateFrom filter is stored at once.
     */
    private val setFromDateDialogCallback: com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener = object : com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: com.wdullaer.materialdatetimepicker.date.DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text = getDateFormatted(year, monthOfYear, dayOfMonth)

            if (this@FilterDatePageFragment.fromAfterToDate()) {
                requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text = ""
            }

            if(requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text.isBlank()) {
                openCalendarDialog(false)
            } else {
                FilterListHelper.removeFilter("dateFrom")
                this@FilterDatePageFragment.addFilter("dateFrom-" + requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text)
            }
        }
    }

    /**
     * Writes the to field, then stores both ends of the range.
     */
    private val setToDateDialogCallback: com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener = object : com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: com.wdullaer.materialdatetimepicker.date.DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text = getDateFormatted(year, monthOfYear, dayOfMonth)

            // The to picker only reaches this callback when the from field has text (see
            // openCalendarDialog), so the split always yields the three parts of "dd MMM yy". Both
            // filters are written here, so a new range is stored once both ends are chosen.
            val dateFrom = requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text.toString().split(" ")
            FilterListHelper.removeFilter("dateFrom")
            this@FilterDatePageFragment.addFilter("dateFrom-" + dateFrom[0] + " " + dateFrom[1] + " " + dateFrom[2])

            FilterListHelper.removeFilter("dateTo")
            // The to date is formatted again from the picker values, which gives the same text
            // just written to the to field.
            val dateTo = getDateFormatted(year, monthOfYear, dayOfMonth).split(" ")
            this@FilterDatePageFragment.addFilter("dateTo-" + dateTo[0] + " " + dateTo[1] + " " +dateTo[2])
        }
    }

    /**
     * Builds the display text from the picker values, where monthOfYear is zero-based, joining
     * day, month and year with single spaces. The year keeps its characters from index 2 on, so
     * 2024 becomes "24". A non-positive year or day, or a negative month, gives an empty string.
     */
    private fun getDateFormatted(year:Int, monthOfYear:Int, dayOfMonth:Int): String {
        var date = ""

        if(year > 0 && monthOfYear >= 0 && dayOfMonth > 0){
            date = DateUtils.getDayString(dayOfMonth) + " " + DateUtils.getMonthFormatted(monthOfYear) + " " + year.toString().substring(2)
        }

        return date
    }

    // True when a to date is set and the from date lies after it
    private fun fromAfterToDate(): Boolean {
        var fromAfterToDate = false

        if(requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text != null && requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text.isNotBlank()) {
            val fromDate = DateUtils.getFilterDatePageYear(requireView().findViewById<TextView>(R.id.filter_date_setdates_from).text.toString())
            val toDate = DateUtils.getFilterDatePageYear(requireView().findViewById<TextView>(R.id.filter_date_setdates_to).text.toString())
            // Equal dates give false, so a range that starts and ends on the same day is kept.
            fromAfterToDate = fromDate > toDate
        }

        return fromAfterToDate
    }
}
