/*
 * Serves one onboarding page's content to OnBoardingPage. The constructor reads the page position
 * from the arguments and builds entries for all five pages, and each getter then indexes that list
 * by the position.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding.page

import android.graphics.drawable.Drawable
import android.os.Bundle

import uk.org.tellalia.walkreg.WalkLeadersApplication

class OnBoardingPagePresenter(val view: OnBoardingPage, val arguments: Bundle?): OnBoardingPageContract.OnBoardingPagePresenter {

    private var mPagePosition = -1

    private var model: OnBoardingPageContract.OnBoardingPageModel? = OnBoardingPageModel()

    /**
     * With null arguments nothing is loaded and mPagePosition stays -1, so the getters throw
     * IndexOutOfBoundsException. A missing "position" key reads as 0.
     */
    init {
        arguments?.let { arguments ->
            mPagePosition = arguments.getInt("position")
            populateData()
        }
    }

    private fun populateData(){
        (0..4).forEach{
            model?.addPageData(it, OnBoardingPageModel.OnBoardingPageData(WalkLeadersApplication.instance.applicationContext, it))
        }
    }

    override fun getPageIcon(): Drawable? {
        return model?.getPageData()!![mPagePosition].icon
    }

    override fun getPageTitle(): String? {
        return model?.getPageData()!![mPagePosition].title
    }

    override fun getPageDescription(): String? {
        return model?.getPageData()!![mPagePosition].description
    }
}
