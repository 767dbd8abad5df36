/*
 * Holds the onboarding page content and loads it from app resources. OnBoardingPageData resolves
 * one page's icon, title and description from resource IDs chosen by a position from 0 to 4. The
 * model keeps these entries in a list indexed by position, which the presenter reads.
 */
package uk.org.tellalia.walkreg.ui.launch.onboarding.page

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import uk.org.tellalia.walkreg.R

class OnBoardingPageModel: OnBoardingPageContract.OnBoardingPageModel {

    var data = mutableListOf<OnBoardingPageData>()

    /**
     * Returns the backing list itself, not a copy, so later addPageData calls show up in it.
     */
    override fun getPageData(): List<OnBoardingPageData> = data

    /**
     * Inserts at the given index, which must lie between 0 and the current size, so entries must
     * be added in ascending order from 0, as populateData does.
     */
    override fun addPageData(position: Int, pageData: OnBoardingPageData) {
        data.add(position, pageData)
    }

    class OnBoardingPageData(context: Context, position: Int) {
        lateinit var icon: Drawable
        lateinit var title: String
        lateinit var description: String

        /**
         * For a position outside 0 to 4 no branch runs, so the lateinit fields stay unset and
         * reading any of them throws UninitializedPropertyAccessException.
         */
        init {
            when(position){
                0 ->
                {
                    // The !! makes a missing drawable fail here with a NullPointerException.
                    icon = ResourcesCompat.getDrawable(context.resources, R.drawable.onboarding_page0_icon, null)!!
                    title = context.resources.getString(R.string.onboarding_page0_title)
                    description = context.resources.getString(R.string.onboarding_page0_description)
                }
                1 ->
                {
                    icon = ResourcesCompat.getDrawable(context.resources, R.drawable.onboarding_page1_icon, null)!!
                    title = context.resources.getString(R.string.onboarding_page1_title)
                    description = context.resources.getString(R.string.onboarding_page1_description)
                }
                2 ->
                {
                    icon = ResourcesCompat.getDrawable(context.resources, R.drawable.onboarding_page2_icon, null)!!
                    title = context.resources.getString(R.string.onboarding_page2_title)
                    description = context.resources.getString(R.string.onboarding_page2_description)
                }
                3 ->
                {
                    icon = ResourcesCompat.getDrawable(context.resources, R.drawable.onboarding_page3_icon, null)!!
                    title = context.resources.getString(R.string.onboarding_page3_title)
                    description = context.resources.getString(R.string.onboarding_page3_description)
                }
                4 ->
                {
                    icon = ResourcesCompat.getDrawable(context.resources, R.drawable.onboarding_page4_icon, null)!!
                    title = context.resources.getString(R.string.onboarding_page4_title)
                    description = context.resources.getString(R.string.onboarding_page4_description)
                }
            }
        }
    }
}
