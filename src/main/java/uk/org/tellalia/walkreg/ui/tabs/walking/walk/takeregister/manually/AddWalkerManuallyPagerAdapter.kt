/*
 * Supplies the two pages of the manual add-walker pager and builds their custom tab views.
 * Positions map to Pages by ordinal, so MEMBER is 0 and GUEST is 1, and getCount follows the enum
 * size. Each page created here is given the host's ButtonCallback, so form input reaches the
 * fragment that owns the add button.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.manually

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import uk.org.tellalia.walkreg.R

class AddWalkerManuallyPagerAdapter(fragmentManager: FragmentManager, val context: Context, val buttonListener: AddWalkerManuallyViewPagerFragment.ButtonCallback) :
    FragmentStatePagerAdapter(fragmentManager) {

    enum class Pages {
        MEMBER,
        GUEST
    }

    override fun getItem(position: Int): Fragment {
        // Indexing values() throws for any position outside 0..1.
        val fragment = when (Pages.values()[position]) {
            AddWalkerManuallyPagerAdapter.Pages.MEMBER -> AddWalkerManuallyViewPagerFragment.newInstance(Pages.MEMBER.ordinal)
            AddWalkerManuallyPagerAdapter.Pages.GUEST -> AddWalkerManuallyViewPagerFragment.newInstance(Pages.GUEST.ordinal)
        }

        // The callback is attached to every page created here, so either form can enable or
        // disable the host's button.
        fragment.setButtonListener(buttonListener)
        return fragment
    }

    /**
     * Default titles used by TabLayout.setupWithViewPager before the custom tab views replace
     * them.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when(Pages.values()[position]) {
            Pages.MEMBER -> context.getString(R.string.add_member_title)
            Pages.GUEST -> context.getString(R.string.add_guest_title)

        }
    }

    override fun getCount(): Int {
        return Pages.values().size
    }

    /**
     * Returns a bold text tab with the icon hidden. Position 0 shows the member title and 1 the
     * guest title, in ocean when selected and white otherwise. Any other position gets no text or
     * colour.
     */
    fun getTabView(position: Int, isSelected : Boolean): View {
        // Inflating with a null parent means the root's layout params from XML are not applied.
        val view = LayoutInflater.from(context).inflate(R.layout.view_tab_layout, null)
        val tabIcon = view.findViewById<View>(R.id.tabItemIcon) as ImageView
        val tabText = view.findViewById<View>(R.id.tabItemText) as TextView
        tabText.setTypeface(Typeface.DEFAULT_BOLD)
        tabIcon.visibility = View.GONE
        when (position) {
            0 -> {
                tabText.text = context.getString(R.string.add_member_title)
                if (isSelected) {
                    tabText.setTextColor(ContextCompat.getColor(context,R.color.ocean))
                } else {
                    tabText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                }
            }

            1 -> {
                tabText.text = context.getString((R.string.add_guest_title))
                if (isSelected) {
                    tabText.setTextColor(ContextCompat.getColor(context,R.color.ocean))
                } else {
                    tabText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                }
            }

        }

        return view
    }
}
