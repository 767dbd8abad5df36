/*
 * Supplies walk and event data. Remote fetches go through ServiceManager, local queries split the
 * walks held in SessionDataManager into walks and events, and a single chosen walk is stored as
 * Gson JSON under the "WALK" preference key. getFeaturedWalks combines the stored walks, the
 * user's group id and the user's location to pick up to five upcoming walks. The remote fetch
 * reads a "tap_api_token" value from Engine's remote config and delivers its result on the Android
 * main thread.
 */
package uk.org.tellalia.walkreg.engine.controllers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.threeten.bp.LocalDateTime
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.SessionDataManager
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkProperties
import uk.org.tellalia.walkreg.engine.comms.retrofit.ServiceManager
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs

class WalksController(val sessionDataManager: SessionDataManager, val serviceManager: ServiceManager, val gson: Gson) {

    private val TAG = WalksController::class.java.simpleName

    fun getAllWalksRemotely(areaId: String, groupId: String): Observable<List<WalkProperties>> {
        Log.d(TAG, "getAllWalksRemotely: doing the API call")
        // The token is read from remote config on each call and passed to getWalks with the area
        // and group ids.
        val tapToken = Engine.instance.remoteDataController.getRemoteConfigParameter("tap_api_token")
        return serviceManager.getWalks(areaId, groupId, tapToken).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Null entries are dropped and only non-event entries are kept; getAllEvents keeps the
     * opposite set.
     */
    fun getAllWalks() = sessionDataManager
            .walks.filterNotNull()
            .filter { it != null && it!!.isEvent() == false}
            .toTypedArray()

    fun getAllEvents() = sessionDataManager
            .walks.filterNotNull()
            .filter { it != null && it!!.isEvent() == true }
            .toTypedArray()

    fun getWalk(walkId: String): WalkInfo? {
        sessionDataManager.walks.forEach {
            // Returns the first stored walk whose getWalkId matches. This assumes no stored entry
            // is null, since !! throws otherwise.
            if(it!!.getWalkId() == walkId) return it
        }
        return null
    }

    fun getWalk(): WalkInfo? {
        return gson.fromJson(Prefs.getString("WALK", ""), object : TypeToken<WalkInfo>() {}.type)
    }

    fun saveWalk(walk: WalkInfo) {
        Prefs.putString("WALK", gson.toJson(walk))
    }

    fun removeWalk() {
        Prefs.remove("WALK")
    }

    fun getFeaturedWalks(): Array<WalkInfo?> {
        val numberOfFeaturedWalks = 5
        // Walks that started up to an hour ago still count as upcoming.
        val now = LocalDateTime.now().minusHours(1)
        val primaryGroupCode = getGroupId()
        val upcomingWalks: List<WalkInfo?> = getAllWalks().filter { it!!.getDate().isAfter(now) }.sortedBy { it!!.getDate() }.filterNotNull()
        // Both lists are in date order; this one keeps only walks whose groupCode equals the
        // user's group id.
        val walksForPrimaryGroup: List<WalkInfo?> = getAllWalks().filter { it!!.getDate().isAfter(now) && it.groupCode == primaryGroupCode }.sortedBy { it!!.getDate() }.filterNotNull()
        val featuredWalks = arrayOfNulls<WalkInfo>(numberOfFeaturedWalks)

        // Slots the user's group cannot fill are taken from all upcoming walks
        var nextWalkIndexIfNoWalksFromGroup = 0
        for (featuredWalkIndex in 0..(numberOfFeaturedWalks - 1)) {
            var gotWalk = false
            try {
                // Slot i takes the group's i-th walk. When the group has fewer walks, the
                // IndexOutOfBoundsException sends the slot to the fallback, e.g. with two group
                // walks, slots 2 to 4 take the earliest upcoming walks whose walkId is not already
                // in a slot.
                featuredWalks[featuredWalkIndex] = walksForPrimaryGroup[featuredWalkIndex]
            } catch (indexOutOfBoundsException: IndexOutOfBoundsException) {
                // The cursor keeps its place across slots, so each upcoming walk is tried at most
                // once; if the list runs out, the remaining slots stay null.
                while (!gotWalk && nextWalkIndexIfNoWalksFromGroup < upcomingWalks.size) {
                    val matches = (0..(numberOfFeaturedWalks - 1)).map{
                        featuredWalks[it]?.walkId == upcomingWalks[nextWalkIndexIfNoWalksFromGroup]!!.walkId
                    }
                    if (!matches.contains(true)) {
                        featuredWalks[featuredWalkIndex] = upcomingWalks[nextWalkIndexIfNoWalksFromGroup]
                        gotWalk = true
                    }
                    nextWalkIndexIfNoWalksFromGroup++
                }
            }
        }

        // With a user location and at least one upcoming walk, the slot selection is not used. The
        // nearest five upcoming walks are returned instead. Otherwise the filled slots are returned.
        return if (MapViewHelper.getUserLocationOptional() == null || upcomingWalks.size <= 0) {
            // Null slots are removed, so fewer than five walks may come back.
            featuredWalks.filterNotNull().toTypedArray<WalkInfo?>()
        } else {
            val currentLatLngLocation = MapViewHelper.getUserLatLngLocation()
            // Group membership plays no part here; walks at equal distance keep their date order
            // because sortedWith is stable.
            upcomingWalks.sortedWith(Comparator<WalkInfo?> { a, b ->
                MapViewHelper.getDistance(currentLatLngLocation, a!!.location).
                    compareTo(MapViewHelper.getDistance(currentLatLngLocation, b!!.location))
            }).take(numberOfFeaturedWalks).toTypedArray()
        }

    }

    private fun getGroupId(): String {
        // Without a user the group id is empty, so a walk matches by group only if its groupCode
        // is empty too.
        return sessionDataManager.user?.groupId ?: ""
    }
}
