package uk.org.tellalia.walkreg.ui.tabs.home.homeitem

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.threeten.bp.LocalDateTime
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

/**
 * Reads every walk field from the model, which setWalk() fills from the fragment arguments, so
 * call setWalk() before any getter.
 */
class HomeItemPresenter(private val view: HomeItemFragment, private val arguments: Bundle?) : HomeItemContract.HomeItemPresenter {

    private var model: HomeItemContract.HomeItemModel? = HomeItemModel()

    override fun containsImages(): Boolean {
        // Each getter uses !!, so it throws NullPointerException while walkObject is still null.
        return model?.walkObject!!.containsImages()
    }

    override fun isEvent(): Boolean{
        return model?.walkObject!!.isEvent()
    }

    override fun getImageUrl(): String {
        val urlString = Engine.instance.remoteDataController.getRemoteConfigParameter("image_bucket_url")
        return urlString + getFirstWalkImages()
    }

    override fun getLocation(): LatLng {
        return LatLng(model?.walkObject!!.latitude_2, model?.walkObject!!.longitude_2)
    }

    // The walk is passed to the fragment as JSON in its arguments
    override fun setWalk() {
        // A missing key yields "", which Gson parses to null, so the current walk is kept; null
        // arguments also leave it unchanged.
        arguments?.getString("WALK_INFO", "")?.let {
            val itemType = object : TypeToken<WalkInfo?>() {}.type
            val obj = Gson().fromJson<WalkInfo?>(it, itemType)
            obj?.let {
                model?.walkObject = it
            }
        }
    }

    override fun getWalkObject(): WalkInfo {
        return model?.walkObject!!
    }

    override fun getWalkId(): String {
        return model?.walkObject!!.walkId_2
    }

    override fun getWalkTitle(): String {
        return model?.walkObject!!.title
    }

    override fun getFormattedDistance(): String {
        return model?.walkObject!!.formattedDistance
    }

    override fun getDifficulty(): WalkInfo.WalkGrade {
        return model?.walkObject!!.difficulty
    }

    override fun getFirstWalkImages(): String {
        val walkImages = model?.walkObject!!.walkImages
        // Gives the text "null" when walkImages or image1 is null, and getImageUrl() appends that
        // to the bucket URL.
        return walkImages?.image1.toString()
    }

    override fun getFormattedSubtitle(): String {
        return model?.walkObject!!.getFormattedSubtitle(view.resources).toString()
    }

    override fun getWalkDateTime(): LocalDateTime {
        return model?.walkObject!!.dateTime
    }

    override fun getFormattedDuration(): String {
        return model?.walkObject!!.formattedDuration
    }
}
