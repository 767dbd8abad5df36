/*
 * Builds the two-step add-walker pager: an add page and a register page, each given the shared
 * parent listener, with titles and custom tab views. The Pages enum order fixes both the page
 * count and which position maps to which fragment. The register title is worked out afresh on each
 * call from the engine's participant count for walkId, so a tab rebuilt after walkers change shows
 * the current number.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker.RegisterWalkerPageFragment

class AddWalkerPagerAdapter(fragmentManager: FragmentManager, val context: Context, val walkId: String, val fragmentListener: AddWalkerParentListener) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * A new fragment is built on each call, and the parent listener is attached so the page can
     * report back. A position outside the enum's range throws an index exception.
     */
    override fun getItem(position: Int): Fragment {
        return when (Pages.values()[position]) {
            Pages.ADD -> AddWalkerPageFragment().apply { setParentListener(fragmentListener) }
            Pages.REGISTER -> RegisterWalkerPageFragment().apply { setParentListener(fragmentListener) }
        }
    }

    /**
     * Position 0 gives the fixed add title; position 1 gives the register title with its live
     * count.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (Pages.values()[position]) {
            Pages.ADD -> context.getString(R.string.add_walker_title)
            Pages.REGISTER -> getRegisterPageTitle()
        }
    }

    override fun getCount() = Pages.values().size

    /**
     * Returns a freshly inflated tab view. Position 0 and 1 match the ADD and REGISTER order in
     * Pages. A selected tab uses the ocean colour and a stepN_selected icon, an unselected one
     * white text and stepN_unselected. Any other position keeps the layout's defaults.
     */
    fun getTabView(position: Int, selected: Boolean): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_tab_layout, null)
        val icon = view.findViewById<View>(R.id.tabItemIcon) as ImageView
        val tabText = view.findViewById<View>(R.id.tabItemText) as TextView
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tabText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

        when (position) {
            0 -> {
                tabText.text = context.getString(R.string.add_walker_title)
                if (selected) {
                    icon.setImageResource(R.drawable.step1_selected)
                    tabText.setTextColor(ContextCompat.getColor(context,R.color.ocean))
                }
                else {
                    icon.setImageResource(R.drawable.step1_unselected)
                    tabText.setTextColor(ContextCompat.getColor(context,R.color.white))
                }
            }
            1 -> {
                tabText.text = getRegisterPageTitle()
                if (selected) {
                    icon.setImageResource(R.drawable.step2_selected)
                    tabText.setTextColor(ContextCompat.getColor(context,R.color.ocean))
                }
                else {
                    icon.setImageResource(R.drawable.step2_unselected)
                    tabText.setTextColor(ContextCompat.getColor(context,R.color.white))
                }

            }

        }
        return view

    }

    /**
     * The count is appended only when it is positive. For example, 3 participants give the
     * register title followed by " (3)", while 0 gives the plain title.
     */
    private fun getRegisterPageTitle(): String {
            val number = Engine.getInstance().getTellaliaDataController().getWalkParticipantsNumber(walkId)
            return if (number > 0) context.getString(R.string.view_register_title) + " (" + number + ")" else context.getString(R.string.view_register_title)
    }

    enum class Pages {
        ADD, REGISTER
    }
}
