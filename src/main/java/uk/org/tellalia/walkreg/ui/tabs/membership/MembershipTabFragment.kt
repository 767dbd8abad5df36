/*
 * Hosts the membership tab as a two-page pager, with membership details and the user's profile
 * under a tab strip that uses custom tab views. Creating the view builds a presenter. Once the
 * view exists, the fragment logs a screen view and asks the presenter to load credentials.
 * updateLayout and logout are the contract's view calls. updateLayout installs the adapter and the
 * page listener, and that listener then recolours the tabs as the user swipes, using the adapter's
 * getTabView to rebuild each tab.
 */
package uk.org.tellalia.walkreg.ui.tabs.membership

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import kotlinx.android.synthetic.main.tab_membership_fragment.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.tabs.membership.membership.MembershipDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.membership.profile.ProfileFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class MembershipTabFragment : Fragment(), MembershipTabContract.MembershipView {

    private val TAG = MembershipTabFragment::class.java.simpleName
    private var presenter: MembershipTabContract.MembershipPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new presenter is made each time the view is created, bound to this fragment as its
        // view.
        presenter = MembershipTabPresenter(this)
        return inflater.inflate(R.layout.tab_membership_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached activity, neither the screen event nor the credentials load happens.
        activity?.let {
            Engine.getInstance().analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.MEMBERSHIP), it)

            presenter?.setCredentials()
        }
    }

    /**
     *  Initialise View Contents Subroutines
     */
    override fun updateLayout() {
        // View changes are posted to the UI thread. Nothing happens if the fragment has no
        // activity, or has no view by the time the post runs.
        activity?.let { activity ->
            activity.runOnUiThread {
                if (view == null) return@runOnUiThread
                // Pages are child fragments of this fragment, so they live and die with it.
                memTabPager.adapter = MembershipAdapter(childFragmentManager, activity.applicationContext)
                memTabLayout.setupWithViewPager(memTabPager)
                memTabLayout.setupWithViewPager(memTabPager)
                memTabPager.addOnPageChangeListener(pageChangeListener)

                // Page 0 starts selected, so its tab is drawn ocean-coloured and tab 1 white.
                memTabLayout.getTabAt(0)?.let {
                    it.customView = ((memTabPager.adapter as MembershipAdapter).getTabView(0, true))
                }

                memTabLayout.getTabAt(1)?.let {
                    it.customView = ((memTabPager.adapter as MembershipAdapter).getTabView(1, false))
                }
            }
        }
    }

    /**
     * Swaps each tab's custom view for one rebuilt with the new selection state; for example,
     * selecting page 1 makes tab 0 white and tab 1 ocean. Only positions 0 and 1 are handled,
     * matching the adapter's count.
     */
    val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            when (position) {
                0 -> {
                    memTabLayout.getTabAt(0)?.let {
                        // The old custom view is cleared before the rebuilt one is set.
                        it.customView = null
                        it.customView = ((memTabPager.adapter as MembershipAdapter).getTabView(0, true))
                    }
                    memTabLayout.getTabAt(1)?.let {
                        it.customView = null
                        it.customView = ((memTabPager.adapter as MembershipAdapter).getTabView(1, false))
                    }
                }
                1 -> {
                    memTabLayout.getTabAt(0)?.let {
                        it.customView = null
                        it.customView = ((memTabPager.adapter as MembershipAdapter).getTabView(0, false))
                    }
                    memTabLayout.getTabAt(1)?.let {
                        it.customView = null
                        it.customView = ((memTabPager.adapter as MembershipAdapter).getTabView(1, true))
                        // A profile analytics event is sent each time page 1 becomes selected.
                        Engine.getInstance().analyticsController.trackEvent(EventFactory.membershipProfile())
                    }
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Confirming the alert asks the hosting activity to log the user out, so that activity must
     * implement Navigator or the cast fails.
     */
    override fun logout() {
        DialogUtil.showAlert(activity, "Membership", "There was a problem getting your data, please log in again", "OK", "", true,
                object : AlertDialogCallback {
                    override fun callback() {
                        (activity as Navigator).logOutUser()
                    }
                }, null)
    }

    /**
     *  Tab Layout Adapter
     */
    class MembershipAdapter(fm: FragmentManager, val context: Context) : FragmentStatePagerAdapter(fm) {

        /**
         * Fixed at two pages: 0 is membership details, and any other position maps to the profile,
         * both here and in the page titles.
         */
        override fun getCount(): Int {
            return 2
        }

        /**
         * The pager calls this whenever a page needs a fragment, so each call returns a new
         * instance.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> MembershipDetailsFragment()
                else -> ProfileFragment()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> {
                    context.getString(R.string.membership_tab_title)
                }
                else -> {
                    context.getString(R.string.my_profile_tab_title)
                }
            }
        }


        /**
         * Builds a fresh tab view on each call, detached from any parent, with bold text and a
         * hidden icon; the text is ocean when selected and white otherwise. Positions other than 0
         * and 1 get no text or colour.
         */
        fun getTabView(position: Int, selected: Boolean): View {
            val tabView = LayoutInflater.from(context).inflate(R.layout.view_tab_layout, null)
            val tabIcon = tabView.findViewById<View>(R.id.tabItemIcon) as ImageView
            val tabText = tabView.findViewById<View>(R.id.tabItemText) as TextView
            tabText.typeface = Typeface.DEFAULT_BOLD

            tabIcon.visibility = View.GONE

            when (position) {
                0 -> {
                    tabText.text = context.getString(R.string.membership_tab_title)

                    if (selected) {
                        tabText.setTextColor(ContextCompat.getColor(context, R.color.ocean))
                    } else {
                        tabText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                    }
                }
                1 -> {
                    tabText.text = context.getString(R.string.my_profile_tab_title)

                    if (selected) {
                        tabText.setTextColor(ContextCompat.getColor(context, R.color.ocean))
                    } else {
                        tabText.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                    }
                }
            }

            return tabView
        }

    }

}
