/*
 * Lists the feature names of one filter section as checkbox rows, ticking each row whose name
 * FilterListHelper already holds a filter for. Ticking or unticking a row bolds or un-bolds its
 * label and reports the section-prefixed name to the FeaturesListListener, which owns the actual
 * filter changes. The listener's setBadge is called once, when the adapter is constructed.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.filter.pages

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper

class WalkingFeaturesListAdapter (private val listener: FeaturesListListener,
                           private val mItems: Array<String>,
                           private val sectionName: String)
    : RecyclerView.Adapter<WalkingFeaturesListAdapter.FeaturesListViewHolder> () {

    init {
        listener.setBadge()
    }

    /**
     * Implemented by the hosting page, so the adapter itself never writes to FilterListHelper.
     */
    interface FeaturesListListener {
        fun addFilter (item: String)
        fun removeFilter(item: String)
        fun setBadge()
    }

    inner class FeaturesListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeaturesListViewHolder {
        /**
         * Inflated with a null parent, so the item root's layout parameters are not resolved
         * against the RecyclerView.
         */
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.walking_filter_features_list_item, null)
        return FeaturesListViewHolder(view)
    }

    override fun onBindViewHolder(holder: FeaturesListViewHolder, position: Int) {

        val featureName = mItems[position]

        holder.itemView.findViewById<TextView>(R.id.filter_features_list_item_text).text = featureName

        // A non-empty filter for the bare feature name marks the row as checked when it is bound.
        holder.itemView.findViewById<CheckBox>(R.id.filter_features_list_item_checkbox).isChecked =
            FilterListHelper.getFilter(featureName).isNotEmpty()
        holder.itemView.findViewById<CheckBox>(R.id.filter_features_list_item_checkbox).tag = position

        // Tapping anywhere on the row performs a checkbox click, which toggles the box and runs
        // the checkbox listener below, so both paths share one handler.
        holder.itemView.setOnClickListener {
            holder.itemView.findViewById<CheckBox>(R.id.filter_features_list_item_checkbox).performClick()
        }

        holder.itemView.findViewById<CheckBox>(R.id.filter_features_list_item_checkbox)
            .setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The checkbox has already toggled when onClick runs, so isChecked is the new
                // state. The filter text is the section name, a dash and the label, so section
                // "Paths" with item "Steep" gives "Paths-Steep".
                if ((view as CheckBox).isChecked) {
                    holder.itemView.findViewById<TextView>(R.id.filter_features_list_item_text).
                        setTypeface(null, Typeface.BOLD)
                    listener.addFilter("$sectionName-" +
                            holder.itemView.findViewById<TextView>(R.id.filter_features_list_item_text).text as String)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.filter_features_list_item_text).
                        setTypeface(null, Typeface.NORMAL)
                    listener.removeFilter("$sectionName-" +
                            holder.itemView.findViewById<TextView>(R.id.filter_features_list_item_text).text as String)
                }
            }
        })

    }

    override fun getItemCount(): Int {
        return mItems.size
    }

}
