/*
 * Hosts a two-page pager of member and guest forms for entering a walker by hand, then adds that
 * walker to the current walk's register. The page fragments call enableButton or disableButton,
 * which switch the add button on or off and store the built WalkParticipant. On click, the stored
 * walker is checked against the register: a duplicate raises an alert, otherwise it is added and
 * TakeRegisterFragment replaces this screen. When the page changes, the selected page is given the
 * other page's getData() result and both tab views are rebuilt. The walk id is read after the view
 * is created, and with no current walk the screen navigates back.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.manually

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.fragment_add_walker_manually.view.*
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.ViewPagerInterface
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.KeyboardUtils

class AddWalkerManuallyFragment : Fragment(), AddWalkerManuallyViewPagerFragment.ButtonCallback {

    /**
     * Stays empty until onViewCreated finds a walk, and the click listener treats empty as missing
     * input.
     */
    private var walkId: String = ""
    /**
     * Set only by enableButton. disableButton leaves the last value here, but the disabled button
     * cannot submit it.
     */
    private var walker: WalkParticipant? = null

    private val addWalkerManuallyButtonListener = object : View.OnClickListener {

        override fun onClick(view: View) {
            activity?.let { activity ->
                val walker = walker
                val walkId = walkId
                if (walkId.isNotEmpty() && walker != null) {
                    // A duplicate leaves the screen open with an alert, so the details can be
                    // corrected and submitted again.
                    if (Engine.instance.tellaliaDataController.participantInRegister(walkId, walker)) {

                        Log.d("ADD WALKER", walker.postCode)

                        DialogUtil.showAlert(activity, "Add Walker",
                                " This person already exists in the register, please check their details and try again.",
                                "OK",
                                "",
                                false)
                    } else {
                        Engine.instance.tellaliaDataController.addWalkParticipant(walkId, walker)
                        // The keyboard is hidden while this fragment's view still exists. view!!
                        // throws if the click arrives after the view is destroyed.
                        KeyboardUtils.hideKeyboard(activity, this@AddWalkerManuallyFragment.view!!.findViewById<RelativeLayout>(R.id.addWalkerManuallyContainer))
                        (activity as Navigator).switchDetailsFragment(TakeRegisterFragment(), R.anim.fade_in, R.anim.slide_out_right)
                        (activity as MainActivity).updateBadges()
                    }
                } else {
                    // Reached when no walk id was set or no page has called enableButton yet.
                    DialogUtil.showAlert(activity, "Add Walker",
                            " There was a problem getting the input data, please try again later",
                            "OK",
                            "",
                            false)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Logs a screen view each time the view is created, including after returning to this
        // fragment.
        Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.ADD_WALKER_MANUALLY), activity)
        return inflater.inflate(R.layout.fragment_add_walker_manually, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->

            view.findViewById<TextView>(R.id.toolbarTitle).setText(getString(R.string.back_to_walker_list_toolbar))
            view.findViewById<TextView>(R.id.toolbarWalkId).setText("")
            view.findViewById<RelativeLayout>(R.id.toolbarListener).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    goBack()
                }
            })
            // Passing this fragment as the ButtonCallback lets each page the adapter creates
            // report form changes back here.
            view.addWalkerManuallyViewPager.adapter = AddWalkerManuallyPagerAdapter(childFragmentManager, context, this)
            view.addWalkerManuallyTabLayout.setupWithViewPager(view.addWalkerManuallyViewPager)
            view.addWalkerManuallyViewPager.addOnPageChangeListener(pageChangeListener)

            // Initial tab styling marks page 0 as selected, matching the pager's starting
            // position.
            view.addWalkerManuallyTabLayout.getTabAt(0)?.let { tabAt ->
                tabAt.customView = ((view.addWalkerManuallyViewPager.adapter) as AddWalkerManuallyPagerAdapter).getTabView(0, true)
            }

            view.addWalkerManuallyTabLayout.getTabAt(1)?.let { tabAt ->
                tabAt.customView = ((view.addWalkerManuallyViewPager.adapter) as AddWalkerManuallyPagerAdapter).getTabView(1, false)
            }

            // Starts disabled until a page reports valid input through enableButton.
            view.addWalkerManuallyViewPagerButton.setEnabled(false)
            view.addWalkerManuallyViewPagerButton.setOnClickListener(addWalkerManuallyButtonListener)

            // Without a current walk the screen is left and no walk id is set
            this.walkId = (Engine.instance.tellaliaDataController.getWalk() ?: goBack() ?: return).getFormattedWalkId()
        }
    }

    // Always returns null so it can be used as a fallback when no walk is available
    private fun goBack(): WalkInfo? {
        // If the fragment is detached, nothing happens and null is still returned.
        activity?.let { activity ->
            KeyboardUtils.hideKeyboard(activity, view!!.findViewById<RelativeLayout>(R.id.addWalkerManuallyContainer))
            (activity as MainActivity).navigateBack()
        }
        return null
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {

            // Fetches the page fragments at positions 0 and 1. Each must implement
            // ViewPagerInterface, or the cast throws.
            val memberPage = (view!!.addWalkerManuallyViewPager.adapter!!
                    .instantiateItem(view!!.addWalkerManuallyViewPager, 0) as ViewPagerInterface)
            val guestPage = (view!!.addWalkerManuallyViewPager.adapter!!
                    .instantiateItem(view!!.addWalkerManuallyViewPager, 1) as ViewPagerInterface)

            when (position) {
                0 -> {
                    // Input typed on the guest page is carried to the member page, so switching
                    // tabs keeps what was entered.
                    memberPage.updateData(guestPage.getData())
                    // Rebuilds both tabs so member shows selected (ocean) and guest unselected
                    // (white).
                    view!!.addWalkerManuallyTabLayout.getTabAt(0)?.let { tabAt ->
                        tabAt.customView = null
                        tabAt.customView = ((view!!.addWalkerManuallyViewPager.adapter) as AddWalkerManuallyPagerAdapter).getTabView(0, true)
                    }

                    view!!.addWalkerManuallyTabLayout.getTabAt(1)?.let { tabAt ->
                        tabAt.customView = null
                        tabAt.customView = ((view!!.addWalkerManuallyViewPager.adapter) as AddWalkerManuallyPagerAdapter).getTabView(1, false)
                    }
                }
                1 -> {
                    // Mirror of the member case: the guest page takes the member page's data and
                    // becomes the highlighted tab.
                    guestPage.updateData(memberPage.getData())
                    view!!.addWalkerManuallyTabLayout.getTabAt(0)?.let { tabAt ->
                        tabAt.customView = null
                        tabAt.customView = ((view!!.addWalkerManuallyViewPager.adapter) as AddWalkerManuallyPagerAdapter).getTabView(0, false)
                    }
                    view!!.addWalkerManuallyTabLayout.getTabAt(1)?.let { tabAt ->
                        tabAt.customView = null
                        tabAt.customView = ((view!!.addWalkerManuallyViewPager.adapter) as AddWalkerManuallyPagerAdapter).getTabView(1, true)
                    }
                }
            }
        }
    }

    override fun enableButton(firstName: String, lastName: String, postCode: String, email: String,
                              isMember : Boolean, isChecked : Boolean) {
        // Pages call this with their current form values. Both opt-in flags take the single
        // isChecked value, and the method is always MANUAL.
        view!!.addWalkerManuallyViewPagerButton.setEnabled(true)
        walker = WalkParticipant(firstName = firstName, lastName = lastName, email = email, postCode = postCode, isMember = isMember, isOptedInForDataUsage = isChecked, isOptedInForMarketing = isChecked, method = WalkParticipant.Method.MANUAL)
    }

    override fun disableButton() {
        // Only the button changes; the previously built walker is kept.
        view!!.addWalkerManuallyViewPagerButton.setEnabled(false)
    }
}
