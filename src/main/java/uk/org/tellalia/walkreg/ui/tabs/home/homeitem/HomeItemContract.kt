/*
 * Groups the view, model and presenter interfaces for one home list item built around a WalkInfo.
 * The model holds a mutable walkObject, and the presenter exposes read-only values taken from it,
 * such as the formatted distance, location, grade and images.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homeitem

import com.google.android.gms.maps.model.LatLng
import org.threeten.bp.LocalDateTime
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

interface HomeItemContract{
    /**
     * The view interface has no members, so any class can act as the view.
     */
    interface HomeItemView

    interface HomeItemModel {
        var walkObject: WalkInfo?
    }

    interface HomeItemPresenter {
        fun setWalk()
        val formattedSubtitle: String
        val isEvent: Boolean
        val walkId: String
        val location: LatLng
        val formattedDistance: String
        val formattedDuration: String
        val walkDateTime: LocalDateTime
        val walkTitle: String
        fun containsImages(): Boolean
        val walkObject: WalkInfo?
        val difficulty: WalkInfo.WalkGrade
        /**
         * imageUrl is nullable, while every other presenter property is non-null except
         * walkObject.
         */
        val imageUrl: String?
        val firstWalkImage: String
    }
}
