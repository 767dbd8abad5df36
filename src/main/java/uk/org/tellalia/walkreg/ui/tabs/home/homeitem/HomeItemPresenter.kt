/*
 * Turns a walk passed as JSON in the fragment's arguments into a WalkInfo held in a HomeItemModel,
 * then serves that walk's fields to the view for display. setWalk fills the model, and every
 * getter reads the stored walk through a non-null assertion, so they rely on setWalk having stored
 * one. The image address is built from a remote config value plus the first image entry.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homeitem

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.threeten.bp.LocalDateTime
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

class HomeItemPresenter(private val view: HomeItemFragment, private val arguments: Bundle?) : HomeItemContract.HomeItemPresenter {

    private var model: HomeItemContract.HomeItemModel? = HomeItemModel()

    override fun containsImages(): Boolean {
        return model?.walkObject!!.containsImages()
    }

    override val isEvent: Boolean get(){
        return model?.walkObject!!.isEvent()
    }

    override val imageUrl: String get() {
        // The full address is the configured bucket prefix followed directly by the first image
        // name, with nothing added in between.
        val urlString = Engine.instance.remoteDataController.getRemoteConfigParameter("image_bucket_url")
        return urlString + firstWalkImage
    }

    override val location: LatLng get() {
        return LatLng(model?.walkObject!!.getLatitude(), model?.walkObject!!.getLongitude())
    }

    // The walk is passed to the fragment as JSON in its arguments
    override fun setWalk() {
        // When the arguments are null the whole block is skipped, and a missing key gives an empty
        // string, which Gson parses to null, so the model keeps its walk.
        arguments?.getString("WALK_INFO", "")?.let {
            // The anonymous TypeToken subclass keeps the WalkInfo type at runtime so Gson knows
            // which class to build.
            val itemType = object : TypeToken<WalkInfo?>() {}.type
            val obj = Gson().fromJson<WalkInfo?>(it, itemType)
            obj?.let {
                model?.walkObject = it
            }
        }
    }

    override val walkObject: WalkInfo get() {
        return model?.walkObject!!
    }

    override val walkId: String get() {
        return model?.walkObject!!.getWalkId()
    }

    override val walkTitle: String get() {
        return model?.walkObject!!.title
    }

    override val formattedDistance: String get() {
        return model?.walkObject!!.getFormattedDistance()
    }

    override val difficulty: WalkInfo.WalkGrade get() {
        return model?.walkObject!!.difficulty
    }

    override val firstWalkImage: String get() {
        val walkImages = model?.walkObject!!.walkImages
        // If walkImages is null, this returns the text "null" rather than throwing.
        return walkImages?.image1.toString()
    }

    override val formattedSubtitle: String get() {
        return model?.walkObject!!.getFormattedSubtitle(view.resources).toString()
    }

    override val walkDateTime: LocalDateTime get() {
        return model?.walkObject!!.dateTime
    }

    override val formattedDuration: String get() {
        return model?.walkObject!!.getFormattedDuration()
    }
}
