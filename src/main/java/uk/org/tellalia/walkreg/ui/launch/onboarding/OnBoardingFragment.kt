/*
 * Hosts the five-page onboarding pager: a ViewPager filled with OnBoardingPage fragments, a dot
 * indicator bound to it, arrow buttons that step between pages, and skip and finish buttons. Page
 * changes drive the UI: the finish button fades in only on the last page, and the left arrow is
 * hidden on the first. Both buttons show a progress overlay and call the host OnBoardingActivity's
 * showMainActivity, so this fragment must be hosted by that activity. The page count 5, with last
 * index 4, is repeated in the adapter, the indicator, the arrow checks and the selection checks,
 * and all of them must change together.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.rd.PageIndicatorView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.ui.launch.onboarding.page.OnBoardingPage

class OnBoardingFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs only while the fragment has a context, which the adapter needs. It first logs
        // a screen-view analytics event.
        context?.let { context ->
            Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.MORE_ONBOARDING), null)

            // childFragmentManager is used because the pages are fragments nested inside this one.
            requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).adapter = OnBoardingPagerAdapter(childFragmentManager, context)
            requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).addOnPageChangeListener(pageChangeListener)
            requireView().findViewById<PageIndicatorView>(R.id.onBoardingIndicator).setViewPager(requireView().findViewById(R.id.onBoardingViewPager))

            // The indicator count must match the adapter's getCount of 5.
            requireView().findViewById<PageIndicatorView>(R.id.onBoardingIndicator).setCount(5)
            requireView().findViewById<PageIndicatorView>(R.id.onBoardingIndicator).setRadius(5)

            requireView().findViewById<TextView>(R.id.onBoardingSkipBtn).setOnClickListener(buttonListener)
            requireView().findViewById<TextView>(R.id.onBoardingButton).setOnClickListener(buttonListener)
            // The left arrow goes to the previous page, the right arrow to the next one.
            requireView().findViewById<ImageView>(R.id.onBoardingLeftArrow).setOnClickListener { showPreviousPage() }
            requireView().findViewById<ImageView>(R.id.onBoardingRightArrow).setOnClickListener { showNextPage() }
        }
    }

    private fun showPreviousPage() {
        // Stops at page 0: from page 1 it moves to 0, and on page 0 it stays put.
        if (requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem > 0) {
            requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem = requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem - 1
        }
    }

    private fun showNextPage() {
        // 4 is the last page index. On page 4 the right arrow does nothing, and on page 3 it moves
        // to page 4.
        if (requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem < 4) {
            requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem = requireView().findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem + 1
        }
    }

    /**
     * Shared by the skip button and the finish button. The cast throws ClassCastException if this
     * fragment sits in any other activity.
     */
    private val buttonListener = View.OnClickListener { _ ->
        val progressBarContainer = requireView().findViewById<RelativeLayout>(R.id.onBoardingProgressBarContainer)
        progressBarContainer.visibility = View.VISIBLE

        (activity as OnBoardingActivity).showMainActivity()
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            /* Nothing to implement */
        }

        // Example: swiping from page 3 to page 4 fades the finish button to alpha 1, and going
        // back to page 3 fades it to 0 again.
        override fun onPageSelected(position: Int) {
            if (position == 4) {
                requireView().findViewById<TextView>(R.id.onBoardingButton).animate().alpha(1f).setInterpolator(AccelerateInterpolator(2f)).start()
            } else {
                requireView().findViewById<TextView>(R.id.onBoardingButton).animate().alpha(0f).setInterpolator(AccelerateInterpolator(2f)).start()
            }

            if (position == 0) {
                // Left arrow not required on first page
                requireView().findViewById<ImageView>(R.id.onBoardingLeftArrow).visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.onBoardingLeftArrow).visibility = View.VISIBLE
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            /* Nothing to implement */
        }
    }


    class OnBoardingPagerAdapter(fragmentManager: FragmentManager, val context: Context): FragmentStatePagerAdapter(fragmentManager) {
        /**
         * Positions 0 to 3 map to their own page, and any other position, including 4, yields page
         * 4.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> OnBoardingPage.newInstance(0)
            1 -> OnBoardingPage.newInstance(1)
            2 -> OnBoardingPage.newInstance(2)
            3 -> OnBoardingPage.newInstance(3)
            else -> {
                OnBoardingPage.newInstance(4)
            }
        }
        override fun getPageTitle(position: Int): CharSequence? {
            return ""
        }

        override fun getCount(): Int = 5

    }

}
