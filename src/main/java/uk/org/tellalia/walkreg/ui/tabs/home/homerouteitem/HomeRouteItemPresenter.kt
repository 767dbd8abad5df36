/*
 * Turns a route passed as JSON in a fragment's arguments into a RouteInfo and serves its fields to
 * the item view. setWalk must run first, because it stores the parsed route in the model and every
 * getter reads that route from there.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homerouteitem

import android.os.Bundle

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo

class HomeRouteItemPresenter(private val view: HomeRouteItemFragment, private val arguments: Bundle?) : HomeRouteItemContract.HomeItemPresenter {

    /**
     * Created eagerly and never reassigned, but its route stays unset until setWalk stores one.
     */
    private var model: HomeRouteItemContract.HomeItemModel? = HomeRouteItemModel()

    /**
     *  Model Move and Store
     */

    override fun setWalk() {
        arguments?.let {
            val routeJson = it.getString("WALK_INFO", "")
            val gson = Gson()
            val routeItem: RouteInfo? = gson.fromJson(routeJson, object : TypeToken<RouteInfo>() {}.type)

            // A null parse result leaves the model without a route, so later getters throw on the
            // unset property.
            routeItem?.let {
                model?.walkObject = it
            }
        }
    }

    override fun getWalkObject(): RouteInfo {
        return model!!.walkObject
    }

    override fun getWalkId(): String {
        return model!!.walkObject.getRouteId()
    }

    override fun getWalkTitle(): String {
        return model!!.walkObject.title
    }

    override fun getFormattedDistance(): String {
        return model!!.walkObject.getFormattedDistance()
    }

    /**
     * Formatting reads the fragment's resources, so call this only while the fragment is attached.
     */
    override fun getFormattedSubtitle(): String {
        return model!!.walkObject.getFormattedSubtitle(view.resources).toString()
    }

    override fun routeCircular(): Boolean {
        return model!!.walkObject.circular
    }

    override fun getFormattedDuration(): String {
        return model!!.walkObject.getFormattedDuration()
    }

    override fun containsImages(): Boolean {
        return model!!.walkObject.imagesPath.isNotEmpty()
    }

    /**
     * Throws on an empty image list, so check containsImages first.
     */
    override fun getImageUrl(): String {
        return model!!.walkObject.imagesPath.first()
    }

    override fun getLocation(): LatLng {
        return LatLng(model!!.walkObject.getLatitude(), model!!.walkObject.getLongitude())
    }

}
