/*
 * Declares the view, presenter and model roles for one onboarding page. The presenter serves an
 * icon, a title and a description, and the model holds page data inserted by position. The view
 * role declares no methods.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding.page

import android.graphics.drawable.Drawable

import uk.org.tellalia.walkreg.ui.launch.onboarding.page.OnBoardingPageModel.OnBoardingPageData

interface OnBoardingPageContract {

    interface OnBoardingPageView {
        /* No methods required defining behaviour of OnBoardingPageView */
    }

    interface OnBoardingPagePresenter{
        fun getPageIcon(): Drawable?
        fun getPageTitle(): String?
        fun getPageDescription(): String?
    }

    interface OnBoardingPageModel {
        fun getPageData(): List<OnBoardingPageData>

        fun addPageData(position: Int, pageData: OnBoardingPageData)
    }
}
