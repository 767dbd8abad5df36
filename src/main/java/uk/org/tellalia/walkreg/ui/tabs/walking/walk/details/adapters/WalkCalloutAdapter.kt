/*
 * Feeds a ViewPager2 with one callout page per walk id in walkList, passing each page the shared
 * dataType and its own id.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import uk.org.tellalia.walkreg.ui.tabs.walking.map.MapCalloutPageFragment

class WalkCalloutAdapter(activity: FragmentActivity, private val walkList: Array<String>, private val dataType: Int) :
    FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = walkList.size

    /**
     * Builds a new page for each call, so position 2 gets itemId walkList[2]; both values travel
     * in the fragment's arguments Bundle.
     */
    override fun createFragment(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt("dataType", dataType)
        bundle.putString("itemId", walkList[position])
        return MapCalloutPageFragment().apply { arguments = bundle }
    }
}
