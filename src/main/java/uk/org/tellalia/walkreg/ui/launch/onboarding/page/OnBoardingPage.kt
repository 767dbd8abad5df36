/*
 * A single onboarding page that shows the icon, title and description its presenter picks for the
 * page's position. newInstance stores the position in the arguments Bundle. onCreate passes those
 * arguments to OnBoardingPagePresenter, and onViewCreated copies the presenter's data into the
 * views, so the presenter exists before any view is filled.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import uk.org.tellalia.walkreg.R

class OnBoardingPage : Fragment(), OnBoardingPageContract.OnBoardingPageView {

    private var presenter: OnBoardingPageContract.OnBoardingPagePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = OnBoardingPagePresenter(this, arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboardingpage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.onBoardingPageIcon).setImageDrawable(presenter?.getPageIcon())
        requireView().findViewById<TextView>(R.id.onBoardingPageIconTitle).text = presenter?.getPageTitle()
        requireView().findViewById<TextView>(R.id.onBoardingPageDescription).text = presenter?.getPageDescription()
    }

    companion object {
        /**
         * Use this rather than the constructor: a page created without arguments leaves the
         * presenter's list empty, so its getters fail.
         */
        fun newInstance(position: Int): Fragment {
            val onBoardingPage = OnBoardingPage()

            val bundle = Bundle()
            bundle.putInt("position", position)
            onBoardingPage.arguments = bundle

            return onBoardingPage
        }
    }
}
