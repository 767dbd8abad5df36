/*
 * Holds one shared, mutable list of filter strings and counts the active ones for each filter
 * page. The list starts with, and resets to, three default strings. addFilter and removeFilter
 * edit it, removeFilter and getFilter matching by substring. filterCount sorts each string onto a
 * page by exact or substring match, and totalFilterCount and areThereFilters are built on it.
 */
package uk.org.tellalia.walkreg.engine.helpers

object FilterListHelper {
    val TAG = FilterListHelper::class.java.simpleName
    var currentFilters: ArrayList<String> = ArrayList<String>().apply {
        add("area25")
        add("miles0-10")
        add("hours0-10")
    }
    enum class Pages { LENGTH, FEATURES, DATE, MAPFRAGMENT }

    /**
     * When dataType is 0, LENGTH maps to page 0 and every other page to 1; for any other dataType,
     * DATE is page 0.
     */
    fun getPageNumber(dataType: Int, filterPage: Pages) : Int {
        return when (dataType) {
            0 -> {
                if (filterPage != Pages.LENGTH) 1 else 0
            }
            else ->  {
                if (filterPage != Pages.DATE) 1 else 0
            }
        }
    }

    fun filterCount(filterPage: Pages): Int {
        var count = 0
        if (currentFilters.isEmpty()) return count
        // With fewer than three entries, for example ["area25", "circular"], this returns 0 even
        // though a feature filter is present.
        if (currentFilters.size < 3) return count
        for (item in currentFilters) {
            when (filterPage) {
                Pages.FEATURES -> if (isFeaturedItem(item)) count++
                Pages.LENGTH -> if (isLengthItem(item)) count++
                Pages.DATE -> if (isDateItem(item)) count++
                else -> if (!isDefaultValue(item)) count++ //Any change which isn't default
            }
        }
        return count
    }

    /**
     * MAPFRAGMENT is not summed here, so non-default strings that match no page's test add
     * nothing.
     */
    fun totalFilterCount(): Int {
        return filterCount(Pages.FEATURES) +
               filterCount(Pages.DATE) +
               filterCount(Pages.LENGTH)
    }

    fun areThereFilters(filterPage: Pages): Boolean {
        return filterCount(filterPage) > 0
    }

    fun getFilter(filterTitle: String): String {
        if (filterTitle.isEmpty()) return ""
        for (item in currentFilters)
            // Returns the first entry containing the title, so "miles" yields "miles0-10".
            if (item.contains(filterTitle)) return item
        return ""
    }

    fun addFilter(filter: String) {
        if (filter.isEmpty()) return
        currentFilters.add(filter)
    }

    fun removeFilter(filterTitle: String) {
        if (filterTitle.isEmpty()) return
        var index = -1
        for (item in currentFilters)
            // index keeps being overwritten, so only one entry is removed per call, chosen from
            // the last match found.
            if (item.contains(filterTitle)) index = currentFilters.indexOf(item)
        if (index >= 0) currentFilters.removeAt(index)
    }

    fun resetFilters() {
        // A new list is assigned rather than clearing the old one, so code still holding the old
        // list keeps its contents.
        currentFilters = ArrayList<String>().apply {
            add("area25")
            add("miles0-10")
            add("hours0-10")
        }
    }

    private fun isFeaturedItem(item: String) = (
        (item == "pta") or
        (item == "circular") or
        (item == "linear") or
        (item.contains("facilities")) or
        (item.contains("surroundings")) or
        (item.contains("themes"))
    )
    /**
     * Defaults are excluded, so "miles5-10" counts as one length filter and "miles0-10" counts as
     * none.
     */
    private fun isLengthItem(item: String) = (
        (item.contains("area") or
        (item.contains("miles") or
        (item.contains("hours")))) and
        !isDefaultValue(item)
    )
    private fun isDateItem(item: String) = (
        (item.contains("dateFrom")) or
        (item.contains("weekdays")) or
        (item.contains("sevenDays")) or
        (item.contains("nextMonth"))
    )

    fun isDefaultValue(filterItem: String): Boolean {
        return ((filterItem == "area25") or (filterItem == "miles0-10") or (filterItem == "hours0-10"))
    }
}
