/*
 * A TabLayout that paints its first two tab views with left and right drawables in selected or
 * unselected form, so the pair looks like a two-part switch. The constructor paints the initial
 * state, with the first tab selected, and registers a listener that repaints both tabs whenever a
 * tab is selected.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat

import com.google.android.material.tabs.TabLayout

import uk.org.tellalia.walkreg.R

class TellaliaTabLayout
@JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    // The selected position is read back through getSelectedTabPosition rather than from the tab
    // argument. Unselect and reselect need no repaint, because each selection already paints both
    // tabs.
    private val tabSelectListener = object : OnTabSelectedListener {
        override fun onTabSelected(tab: Tab) {
            setTabBG(getSelectedTabPosition())
        }

        override fun onTabUnselected(tab: Tab?) {}

        override fun onTabReselected(tab: Tab?) {}
    }

    init {
        // Uses the null-tolerant private overload, since the tab strip may hold no tab views yet
        // when the constructor runs.
        setTabBG(R.drawable.tab_left_select, R.drawable.tab_right_unselect)
        addOnTabSelectedListener(tabSelectListener)
    }

    // Assumes the first child is a ViewGroup holding the tab views. Positions other than 0 and 1
    // change nothing. Like the private overload, it skips a missing second tab.
    fun setTabBG(currentPosition: Int) {
        val root = (this.getChildAt(0) as ViewGroup)
        val tabChild_1 = root.getChildAt(0)
        val tabChild_2 = root.getChildAt(1)
        when (currentPosition) {
            0 -> {
                ViewCompat.setBackground(tabChild_1, AppCompatResources.getDrawable(getContext(), R.drawable.tab_left_select))
                tabChild_2?.let { ViewCompat.setBackground(it, AppCompatResources.getDrawable(getContext(), R.drawable.tab_right_unselect)) }
            }
            1 -> {
                ViewCompat.setBackground(tabChild_1, AppCompatResources.getDrawable(getContext(), R.drawable.tab_left_unselect))
                tabChild_2?.let { ViewCompat.setBackground(it, AppCompatResources.getDrawable(getContext(), R.drawable.tab_right_select)) }
            }
        }
    }

    // Applies raw drawable resource ids to the first two tab views, resolving each drawable
    // through that tab's own context.
    private fun setTabBG(tab1: Int, tab2: Int) {
        val root = (this.getChildAt(0) as ViewGroup)
        val tabChild1 = root.getChildAt(0)
        val tabChild2 = root.getChildAt(1)
        if (tabChild1 != null) {
            ViewCompat.setBackground(tabChild1, AppCompatResources.getDrawable(tabChild1.context, tab1))
        }
        if (tabChild2 != null) {
            ViewCompat.setBackground(tabChild2, AppCompatResources.getDrawable(tabChild2.context, tab2))
        }
    }
}
