/*
 * Keeps each walk's register of participants and its submission state, saving both as JSON in
 * Prefs, and serves the app's group, walk and route data. It also filters and sorts routes and
 * walks for search, and passes most walk and route calls straight on to WalksController and
 * RoutesController. Register states live in a LiveData map that is observed forever. Each time
 * that map changes, UpdateWalkStatesTask writes it to Prefs in the background and then schedules
 * or cancels the 19:00 reminder for unsubmitted walks. Participant lists are created on demand by
 * getWalkParticipants, and adding one marks the walk UNSUBMITTED. Construction also registers a
 * daily alarm to DataRefresher.
 */
package uk.org.tellalia.walkreg.engine.controllers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng

import java.io.IOException
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import rx.Observable

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.SessionDataManager
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.ErrorUtils
import uk.org.tellalia.walkreg.engine.comms.WalkParticipantSerializer
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.engine.comms.model.register.ListedWalker
import uk.org.tellalia.walkreg.engine.comms.model.register.ManuallyGuest
import uk.org.tellalia.walkreg.engine.comms.model.register.ManuallyMember
import uk.org.tellalia.walkreg.engine.comms.model.register.ScannedWalker
import uk.org.tellalia.walkreg.engine.comms.model.register.WalkRegister
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.GroupInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutesResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkProperties
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.Walker
import uk.org.tellalia.walkreg.engine.comms.retrofit.ServiceManager
import uk.org.tellalia.walkreg.engine.helpers.FilterHelper
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.components.DataRefresher
import uk.org.tellalia.walkreg.ui.components.NotificationPublisher
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.SaveRouteMapInterface
import uk.org.tellalia.walkreg.ui.utils.DateUtils

/**
 * Takes one Context, used for geocoding, alarms and notification resources. The session store and
 * service manager are passed on to both sub-controllers.
 */
class TellaliaDataController(private val context: Context,
                             val sessionDataManager: SessionDataManager,
                             val serviceManager: ServiceManager) {

    private val TAG = TellaliaDataController::class.java.simpleName

    /**
     * WalkParticipantSerializer is registered for WalkParticipant and all its subtypes. This one
     * Gson instance reads and writes both persisted maps and is shared with the sub-controllers.
     */
    private val gson = GsonBuilder().registerTypeHierarchyAdapter(WalkParticipant::class.java, WalkParticipantSerializer()).create()

    private val routesController = RoutesController(context, sessionDataManager, serviceManager, gson)
    private val walksController = WalksController(sessionDataManager, serviceManager, gson)

    /**
     * Cache filled by getWalkers. Each fetch replaces it rather than adding to it.
     */
    private var walkersList = arrayListOf<WalkParticipant>()
    /**
     * UpdateWalkStatesTask reads this map on a background thread while other methods may change
     * it. A ConcurrentHashMap lets that iteration, and removal during iteration, run without
     * ConcurrentModificationException.
     */
    private val walkRegisterStates: MutableLiveData<ConcurrentHashMap<String, WalkRegisterState>>
    /**
     * Participants keyed by walk id. Changes are written back under WALK_PARTICIPANTS_KEY by the
     * add and delete methods.
     */
    private val walksParticipants: HashMap<String, ArrayList<WalkParticipant>>

    /**
     * Last output of getFilteredResults. It holds RouteInfo or WalkInfo items depending on the
     * data type.
     */
    var filteredResults: ArrayList<Any> = ArrayList()
    /**
     * Overwritten by every sortWalks call and reused by getFilteredResults for its final sort.
     */
    var currentSortType: String = "nearest to me"
    /**
     * Search centre for routes and for the "Nearest to …" sort. getFilteredResults only geocodes a
     * route query while this is null.
     */
    var searchLocation: LatLng? = null

    var searchTitle: String? = null

    init {
        walkRegisterStates = MutableLiveData()

        val statesJson = Prefs.getString("WALK_REGISTER_STATES_KEY", "")
        if (!statesJson.isNullOrBlank()) {
            val walksStates: ConcurrentHashMap<String, WalkRegisterState> = gson.fromJson(statesJson, object : TypeToken<ConcurrentHashMap<String, WalkRegisterState>>() {}.type)
            // Every restored entry gets the current time as lastUpdated. The 48-hour expiry in
            // refreshWalksParticipants therefore counts from this start, not from any stored time.
            walksStates.entries.forEach { item ->
                item.value.lastUpdated = Date()
            }
            walkRegisterStates.value = walksStates
        }

        // Added after the restore, so when a map was restored the observer fires at once with it.
        // It fires again on each later setValue or postValue, which includes the first run of the
        // persistence task.
        walkRegisterStates.observeForever { walksStatesUpdated() }

        val participantsJson = Prefs.getString("WALK_PARTICIPANTS_KEY", "")
        walksParticipants = if (!participantsJson.isNullOrBlank()) {
            // The parsed map is copied into a HashMap to match the field's type.
            HashMap<String, ArrayList<WalkParticipant>>(gson.fromJson<Map<String, ArrayList<WalkParticipant>>>(participantsJson, object : TypeToken<Map<String, ArrayList<WalkParticipant>>>() {}.type))
        } else HashMap()

        // Runs on every construction. Because the PendingIntent has a fixed request code and
        // FLAG_UPDATE_CURRENT, AlarmManager replaces the earlier alarm instead of adding a second
        // one.
        scheduleWalksParticipantsRefresh()
    }

    /**
     * Reassigns the LiveData value even when the same map object was changed in place, because
     * reassigning is what makes the observer persist it. setValue must run on the main thread.
     */
    fun updateWalkRegisterState(walkId: String, walkRegisterState: WalkRegisterState) {
        val walksStates = walkRegisterStates.value
        if (walksStates != null) {
            walksStates[walkId] = walkRegisterState
            walkRegisterStates.value = walksStates
        } else {
            val newWalksStates: ConcurrentHashMap<String, WalkRegisterState> = ConcurrentHashMap()
            newWalksStates[walkId] = walkRegisterState
            walkRegisterStates.value = newWalksStates
        }
    }

    /**
     * An unknown walk reports UNDEFINED, and nothing is stored for it.
     */
    fun getRegisterState(walkId: String): WalkRegisterState {
        return walkRegisterStates.value?.get(walkId) ?: WalkRegisterState(WalkRegisterState.State.UNDEFINED)
    }

    /**
     * Returns the id of a walk whose state is UNSUBMITTED or FAILED, or null if there is none.
     * When several qualify, the map's iteration order decides which one comes back.
     */
    fun areThereNotSubmittedWalks(): String? {
        return walkRegisterStates.value?.entries?.firstOrNull { entry -> entry.value.state == WalkRegisterState.State.UNSUBMITTED || entry.value.state == WalkRegisterState.State.FAILED }?.key
    }

    private fun walksStatesUpdated() {
        // Saving and the notification check run in an AsyncTask. The listener is then called on
        // the main thread with whether any walk still needs submitting.
        val task = UpdateWalkStatesTask(gson, object : UpdateWalkStatesTask.Listener {
            override fun notificationRequired(isRequired: Boolean) {
                when {
                    isRequired -> scheduleNotification()
                    !isRequired -> cancelNotification()
                }
            }
        })
        task.execute(walkRegisterStates)
    }

    /**
     * Uploads only when the walk has a participant list. Otherwise the method returns without
     * calling callback at all.
     */
    fun uploadWalkParticipants(walkRegister: WalkRegister, callback: Callback<Void>) {
        val walkId = walkRegister.walkId
        if (walksParticipants[walkId] != null) {
            // The authorisation value, API key and upload URL are all read from remote config on
            // every call.
            val authorisation: String = Engine.instance.remoteDataController.getRemoteConfigParameter("register_aws_authorisation")
            val apiKey: String = Engine.instance.remoteDataController.getRemoteConfigParameter("register_aws_api_key")

            val call = serviceManager.tellaliaService.uploadWalk(Engine.instance.remoteDataController.getRemoteConfigParameter("register_upload_url"), authorisation, apiKey, walkRegister)
            call.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // The caller's callback runs first, with a null call. After that the state
                    // becomes SUBMITTED for a 2xx response and FAILED for anything else, which
                    // saves the states again and reschedules the reminder.
                    callback.onResponse(null, response)
                    if (response != null && response.isSuccessful) {
                        updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.SUBMITTED))
                    } else updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.FAILED))
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // On a network or conversion failure the caller gets nulls and the walk is
                    // marked FAILED.
                    callback.onFailure(null, null)
                    updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.FAILED))
                }
            })
        }
    }

    fun getWalkParticipants(walkId: String): ArrayList<WalkParticipant> {
        // A missing walk gets an empty list stored under its id, the same list that is returned.
        var walkParticipants = ArrayList<WalkParticipant>()
        walksParticipants[walkId]?.let {
            walkParticipants = it
        } ?: let {
            walksParticipants[walkId] = walkParticipants
        }
        return walkParticipants
    }

    /**
     * For an unknown walk this also stores a new empty list.
     */
    fun getWalkParticipantsNumber(walkId: String): Int {
        return getWalkParticipants(walkId).size
    }

    /**
     * A participant is already in the register if one identifier matches: druuiid, rainNumber or
     * membershipNo, each skipped when the new value is "0000000". It also matches on an equal
     * non-empty postCode together with an equal firstName. For example, postCode "AB1 2CD" with
     * names "Sam" and "Sam" matches, while "Sam" and "Alex" does not.
     */
    fun participantInRegister(walkId: String, walkParticipant: WalkParticipant): Boolean {
        getWalkParticipants(walkId).forEach { participant ->
            if (walkParticipant.druuiid != "0000000" && participant.druuiid == walkParticipant.druuiid) return true
            if (walkParticipant.rainNumber != "0000000" && participant.rainNumber == walkParticipant.rainNumber) return true
            if (walkParticipant.membershipNo != "0000000" && participant.membershipNo == walkParticipant.membershipNo) return true
            if (walkParticipant.postCode.isNotEmpty() && participant.postCode == walkParticipant.postCode && participant.firstName == walkParticipant.firstName) return true
        }
        return false
    }

    fun addWalkParticipant(walkId: String, walkParticipant: WalkParticipant) {
        val walkParticipants = getWalkParticipants(walkId)
        // Appends to the list already held in the map, so the new entry is there before the JSON
        // is written.
        walkParticipants.add(walkParticipant)
        // Any addition marks the walk UNSUBMITTED, even one that was already SUBMITTED.
        updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.UNSUBMITTED))

        // Saved through the shared Gson so that the hierarchy serializer writes each participant.
        val json = gson.toJson(walksParticipants)
        Prefs.putString("WALK_PARTICIPANTS_KEY", json)

        walksParticipants[walkId] = walkParticipants

        val params = hashMapOf<String, String>(
            "walkId" to walkId
        )

        // The analytics event depends on isMember: members and guests are tracked as separate
        // manual additions.
        Engine.instance.analyticsController.trackEvent(
            if (walkParticipant.isMember) EventFactory.addMemberManually(params) else EventFactory.addGuestManually(params)
        )
    }

    fun deleteWalkParticipant(walkId: String, walkParticipant: WalkParticipant) {
        val walkParticipants = getWalkParticipants(walkId)
        // Removal relies on WalkParticipant equality. An empty list skips saving and the analytics
        // event.
        if (walkParticipants.isNotEmpty()) {
            walkParticipants.remove(walkParticipant)
            walksParticipants[walkId] = walkParticipants
            val json = gson.toJson(walksParticipants)
            Prefs.putString("WALK_PARTICIPANTS_KEY", json)
            Engine.instance.analyticsController.trackEvent(EventFactory.deleteWalker(hashMapOf("walkId" to walkId)))
        }
        // The state changes only if the walk already has one. An emptied walk that was not
        // SUBMITTED goes back to UNDEFINED. Every other case becomes UNSUBMITTED, including an
        // emptied walk that had been SUBMITTED.
        val registerState = this.walkRegisterStates.value?.get(walkId)
        registerState?.let {
            if (walkParticipants.size == 0 && it.state != WalkRegisterState.State.SUBMITTED) {
                updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.UNDEFINED))
            }
            else updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.UNSUBMITTED))
        }
    }

    /**
     * Returns the cache from the last getWalkers call without fetching.
     */
    fun getAllWalkers(): ArrayList<WalkParticipant> {
        return this.walkersList;
    }

    /**
     * Blocks the calling thread until the worker has finished, so the result is ready on return.
     * Retrofit's synchronous execute runs on the worker, which keeps the network call off the
     * caller's thread.
     */
    fun getWalkers(groupCode : String, druuiid : Int, token : String) : ArrayList<WalkParticipant>{
        var walkers = ArrayList<Walker>()
        // Fetches the group's walkers on a worker thread and waits for it to finish
        val tr = Thread {
            val apiToken = Engine.instance.remoteDataController.getRemoteConfigParameter("tap_api_token")
            val response = try {
                serviceManager.tellaliaService.getWalkers(groupCode,druuiid.toString(), token,apiToken).execute()
            } catch (e: IOException) {
                Log.d(TAG, "getWalkers: something went wrong = " + e)
                // On an IOException the worker ends with walkers still empty, so the cache becomes
                // an empty list.
                return@Thread
            }

            if (response.isSuccessful()) {
                // Reads only the first element of the response array. A null walkRegister gives an
                // empty list.
                walkers = ArrayList(response.body()!![0].tellalia.walkRegister?.toList() ?: emptyList())
                Log.d(TAG, "getWalkers: It was successful, we saved " + walkers.size + " walkersList");
            } else {
                Log.d(TAG, "getWalkers: something went wrong = " + ErrorUtils().parseError(response).message());
            }
        }
        tr.start()
        try {
            // If the wait is interrupted, the list used is whatever walkers holds at that moment.
            tr.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Wraps each Walker in a WalkParticipant and replaces walkersList with the result.
        this.walkersList = ArrayList(walkers.map { WalkParticipant(it)  })

        return this.walkersList;
    }


    /**
     * Resets the walk to UNDEFINED first, then builds the upload type from how each participant
     * was added. SCAN becomes ScannedWalker, LIST becomes ListedWalker, USER becomes a
     * ListedWalker built from the signed-in user, and MANUAL becomes ManuallyMember or
     * ManuallyGuest according to isMember. A walk with no participants gets a fresh empty list and
     * returns an empty result.
     */
    fun getWalkersToSubmit(walkId: String): List<Any> {
        updateWalkRegisterState(walkId, WalkRegisterState(WalkRegisterState.State.UNDEFINED))
        val walkParticipants = getWalkParticipants(walkId)
        if (walkParticipants.isNotEmpty()) {
            return walkParticipants.map { walkParticipant ->
                when (walkParticipant.method) {
                    WalkParticipant.Method.SCAN -> ScannedWalker(walkParticipant)
                    WalkParticipant.Method.LIST -> ListedWalker(walkParticipant)
                    WalkParticipant.Method.USER -> {
                        // The USER entry is replaced by the current auth user, so the stored
                        // participant's own fields are not used.
                        ListedWalker(Engine.instance.authController.getUser()!!)
                    }
                    WalkParticipant.Method.MANUAL -> {
                        if (walkParticipant.isMember) ManuallyMember(walkParticipant)
                        else ManuallyGuest(walkParticipant)
                    }
                }
            }
        } else walksParticipants[walkId] = arrayListOf()
        return listOf()
    }

    /**
     * Does nothing when no current walk is stored.
     */
    fun setWalkLeader(walkLeader: WalkParticipant) {
        getWalk()?.let {
            it.walkLeader = walkLeader
            saveWalk(it)
        }
    }



    // Groups
    fun loadGroups(){
        // If no groups are stored, loads them from the API, falling back to the raw resources

        if (Arrays.equals(sessionDataManager.groups, arrayOf<GroupInfo>()))
        {
            // Runs only when the stored groups equal an empty array. The call happens on a worker
            // thread that is joined, so the method returns once the groups are set or the raw
            // fallback has run.
            val trh = Thread {
                try {
                    Log.d(TAG, "loadGroups: doing the API call")
                    val response = serviceManager.tellaliaService.getGroups().execute()

                    if (response.isSuccessful) {
                        Log.d(TAG, "getGroups: It was successful")

                        // The group list of the first response element replaces the stored groups.
                        sessionDataManager.setJSONGroups(response.body()!![0].tellalia.groupList.toList())

                    } else {
                        Log.d(TAG, "getGroups: something went wrong = " + ErrorUtils().parseError(response).message());
                        // The raw resource groups are loaded only when the stored groups are null
                        // or empty.
                        if(sessionDataManager.groups == null || sessionDataManager.groups?.isEmpty()!!)
                        {
                            sessionDataManager.getGroupsFromRaw();
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including one from a null body, leads to the same raw
                    // fallback.
                    Log.d(TAG, "getGroups: something went wrong = " + e);
                    if(sessionDataManager.groups == null || sessionDataManager.groups?.isEmpty()!!)
                    {
                        sessionDataManager.getGroupsFromRaw();
                    }
                }}
            trh.start()
            try {
                trh.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * An unknown code returns "N/A".
     */
    fun getGroupsName(groupCode : String) : String
    {

        return  sessionDataManager.groupNames[groupCode] ?: "N/A"
    }

    fun getAreaDescription(areaCode: String) : String?
    {
        // Returns null for an unknown area code.
        return sessionDataManager.areaNames[areaCode];

    }

    // Filtered Search or My Area or Near Me

    fun searchQuerySortType(): String {

        // Reads the Engine singleton's controller rather than this instance's fields. It returns
        // "Nearest to " plus the capitalised title when a named place was searched; for example,
        // "leeds" gives "Nearest to Leeds". "Near Me", "User Location" and searches without a
        // location all give an empty string.
        if (Engine.instance.tellaliaDataController.searchLocation != null &&
            Engine.instance.tellaliaDataController.searchTitle != "Near Me" &&
            Engine.instance.tellaliaDataController.searchTitle != "User Location"
        ) {
            Engine.instance.tellaliaDataController.searchTitle?.let { title ->
                return "Nearest to " + title.capitalize()
            }
        }
        return ""
    }
    /**
     * dataType 0 means routes, 1 walks and any other value events, as in getAllResults. The query
     * is stored as searchTitle and also chooses the filter. "My Group" and "My Area" filter walks
     * by code; any other query is geocoded, sorted by distance and filtered by FilterHelper. Every
     * path ends in sortWalks with currentSortType.
     */
    fun getFilteredResults(dataType: Int, searchQuery: String): ArrayList<Any>
    {
        searchTitle = searchQuery
        filteredResults = ArrayList()
        var allResults: List<Any>  = getAllResults(dataType)
        if (dataType == 0)
        {
            // For routes, a stored searchLocation takes priority over the query, so a new text
            // query is not geocoded until searchLocation is cleared. "User Location" uses the
            // device position.
            val location = searchLocation ?: if (searchQuery == "User Location") MapViewHelper.getUserLatLngLocation() else MapViewHelper.getLocationFromAddress(context, searchQuery)
            searchLocation = location
            // "User Location" always sorts by a fresh device position, while searchLocation keeps
            // the first one it stored.
            val sortingLatLng = if (searchQuery == "User Location") MapViewHelper.getUserLatLngLocation() else  searchLocation

            sortingLatLng?.let { latLng ->
                allResults = (allResults as? List<RouteInfo>)?.sortedBy { MapViewHelper.getDistance(latLng, it.getLatLngLocation()) }!!
                // Filtering after sorting keeps the distance order. With no location at all, the
                // whole list is kept unfiltered.
                filteredResults = ArrayList(allResults.filter { result -> FilterHelper.checkFilter(0, result as RouteInfo, latLng) })
            } ?: let {
                filteredResults = ArrayList(allResults)
            }
        }
        else
        {
            // Without a user group the fixed code "AV01" is used. The area code is the first two
            // characters of the group code.
            val groupCode = Engine.instance.authController.getUserGroupId() ?: "AV01";
            val areaCode = groupCode.substring(0, 2)


            // "My Group" and "My Area" filter by the user's group or area code
            if(searchQuery == "My Group")
            {

                // Keeps walks whose groupCode equals the user's group, then applies FilterHelper
                // without a location.
                val groupResults : List<Any> = allResults.filter { result -> (result as WalkInfo?)!!.groupCode == groupCode }
                val listOfFiltered = groupResults!!.filter { result -> FilterHelper.checkFilter(dataType, result as WalkInfo, null) }
                filteredResults = ArrayList(listOfFiltered)
                return sortWalks(filteredResults, currentSortType)
            }


            if( searchQuery == "My Area")
            {

                // Compares the first two characters of each walk's groupCode with the area code,
                // skipping walks whose code is null or empty.
                val areaResults : List<Any> = allResults.filter { result -> (result as WalkInfo?)!!.groupCode?.isNotEmpty() ?: false && (result as WalkInfo?)!!.groupCode!!.substring(0, 2) == areaCode }
                val listOfFiltered = areaResults!!.filter { result -> FilterHelper.checkFilter(dataType, result as WalkInfo, null) }
                filteredResults = ArrayList(listOfFiltered)
                return sortWalks(filteredResults, currentSortType)
            }

            // Unlike the route branch, walks always geocode the query and never store the result
            // in searchLocation.
            val location = if (searchQuery == "User Location") MapViewHelper.getUserLatLngLocation() else  MapViewHelper.getLocationFromAddress(context, searchQuery)
            // Once we have the location we have to use location to generate the results List

            location?.let { latLng ->
                allResults = (allResults as? List<WalkInfo>)?.sortedBy { MapViewHelper.getDistance(latLng, it.location) }!!
                filteredResults = ArrayList(allResults.filter { result -> FilterHelper.checkFilter(dataType, result as WalkInfo, latLng) })
            } ?: let {
                filteredResults = ArrayList(allResults)
            }



        }

        // Re-sorts by currentSortType, so a sort other than distance replaces the distance order
        // here.
        return sortWalks(filteredResults, currentSortType)
    }


    // Sorting
    fun sortWalks(walks: ArrayList<Any>, sortType: String): ArrayList<Any> {
        // Saves sortType for later searches. Each option is an exact string match, and an unknown
        // one returns the list unchanged. The casts expect every item to be a RouteInfo or a
        // WalkInfo.
        currentSortType = sortType
        // Matches the changing "Nearest to X" label. Without a searchLocation the list comes back
        // as it is.
        if (sortType == searchQuerySortType()) {
            searchLocation?.let { latLng ->
                return ArrayList(walks.sortedBy { MapViewHelper.getDistance(latLng, (it as? RouteInfo)?.getLatLngLocation() ?: (it as WalkInfo).location) })
            } ?: run { return walks }
        }
        else if (sortType == "Nearest to Me") MapViewHelper.getUserLatLngLocation().let { latLng ->
            return ArrayList(walks.sortedBy { MapViewHelper.getDistance(latLng, (it as? RouteInfo)?.getLatLngLocation() ?: (it as WalkInfo).location) })
        }
        else if (sortType == "Date") {
            // Date and Grade read only WalkInfo fields. Grade sorts by the position of difficulty
            // in WalkGrade.values(), and a difficulty not found there gives -1, which sorts first.
            return ArrayList(walks.sortedBy { (it as WalkInfo?)?.getDate() })
        }
        else if (sortType == "Duration") {
            return ArrayList(walks.sortedBy { ((it as? RouteInfo)?.getDoubleDuration() ?: (it as WalkInfo).getDoubleDuration()).toFloat() })
        }
        else if (sortType == "Grade") {
            return ArrayList(walks.sortedBy { WalkInfo.WalkGrade.values().indexOf((it as WalkInfo?)?.difficulty) })
        }
        else if (sortType == "Shortest Length") {
            // Length is compared as a Float for both routes and walks. The next option reverses
            // the order.
            return ArrayList(walks.sortedBy { ((it as? RouteInfo)?.getDistance() ?: (it as WalkInfo).getDistance()).toFloat() })
        }
        else if (sortType == "Longest Length") {
            return ArrayList(walks.sortedByDescending { ((it as? RouteInfo)?.getDistance() ?: (it as WalkInfo).getDistance()).toFloat() })
        }
        return walks
    }

    /**
     * Null entries are removed from the arrays returned by the controllers.
     */
    fun getAllResults(dataType: Int): List<Any> {
        return when (dataType) {
            0 -> {
                getAllRoutes().filterNotNull()
            }
            1 -> {
                getAllWalks().filterNotNull()
            }
            else -> {
                getAllEvents().filterNotNull()
            }
        }
    }




    // ============ Walks ============

    fun getAllWalksRemotely(areaId: String, groupId: String): Observable<List<WalkProperties>> {
        // This and the walk and route methods below pass their calls unchanged to the
        // sub-controllers or the session store.
        return walksController.getAllWalksRemotely(areaId, groupId)

    }

    fun getWalksFromRaw() {

        sessionDataManager.getWalksFromRaw()
    }


    fun setJSONWalks(pWalks: List<WalkInfo>) {

        sessionDataManager.setJSONWalks(pWalks)
    }

    fun getAllWalks(): Array<WalkInfo> {
        return walksController.getAllWalks()
    }



    // ============ Events ============

    private fun getAllEvents(): Array<WalkInfo> {
        return walksController.getAllEvents()
    }


    // ============ Walks ============


    fun getWalk(walkId: String): WalkInfo? {
        return walksController.getWalk(walkId)
    }

    fun getWalk(): WalkInfo? {
        return walksController.getWalk()
    }

    fun saveWalk(walk: WalkInfo) {
        walksController.saveWalk(walk)
    }



    fun removeWalk() {
        walksController.removeWalk()
    }

    fun getFeaturedWalks(): Array<WalkInfo?> {
        return walksController.getFeaturedWalks()
    }

    fun getFeaturedRoutes(): Array<RouteInfo> {
        return routesController.getFeaturedRoutes()
    }

    // ============ Routes ============

    fun getAllRoutesRemotely(): Observable<RoutesResponse> {
        return routesController.getAllRoutesRemotely()
    }

    fun getRoutesFromRaw() {

        sessionDataManager.getRoutesFromRaw()
    }


    fun setJSONRoutes(pRoutes: List<RouteInfo>) {

        sessionDataManager.setJSONRoutes(pRoutes)
    }


    fun getAllRoutes(): Array<RouteInfo> {
        return routesController.getAllRoutes()
    }

    fun getRoute(routeId: String): RouteInfo? {
        return routesController.getRoute(routeId)
    }

    fun saveCurrentRoute(route: RouteInfo) {
        routesController.saveCurrentRoute(route)
    }


    fun getCurrentRoute(): RouteInfo? {
        return routesController.getCurrentRoute()
    }

    fun requestRoutePath(routeId: String): Observable<RoutePathResponse> {
        return routesController.requestRoutePath(routeId)
    }

    fun getRoutePathFeatures(): Array<RoutePathResponse.FeatureResponse>? {
        return routesController.getRoutePathFeatures()
    }

    fun getOfflineRoutePath(routeId: String) {
        routesController.getOfflineRoutePath(routeId)
    }

    /**
     * Writes directly to the session store instead of going through RoutesController.
     */
    fun setRoutePath(pCurrentPath: Array<RoutePathResponse.FeatureResponse> ) {
        sessionDataManager.currentRoutePath = pCurrentPath
    }

    fun isAlreadySaved(routeId: String): Boolean {
        return routesController.isAlreadySaved(routeId)
    }

    fun getSavedRoutes(): Array<RouteInfo> {
        return routesController.getSavedRoutes()
    }

    fun saveRoute(routeId: String, needsUpdate: Boolean, saveRouteMapInterface: SaveRouteMapInterface?): Boolean {
        return routesController.saveRoute(routeId, needsUpdate, saveRouteMapInterface)
    }

    fun deleteRoute(routeId: String) {
        routesController.deleteRoute(routeId)
    }


    // Shared preferences
    // Walk Participants


    fun refreshWalksParticipants() {
        // The cutoff is 48 hours before now. Each walk whose lastUpdated is earlier loses its
        // participants and its state, and an expiry event is tracked with the user's rain number.
        val validatedDate = Calendar.getInstance()
        validatedDate.add(Calendar.HOUR, -48)
        val validTime = validatedDate.time

        walkRegisterStates.value?.let { states ->
            states.entries.forEach { walk ->
                if (walk.value.lastUpdated.before(validTime)) {
                    walksParticipants.remove(walk.key)
                    // Removing during iteration works because ConcurrentHashMap iterators are
                    // weakly consistent.
                    states.remove(walk.key)
                    Engine.instance.analyticsController.trackEvent(EventFactory.walkExpired(hashMapOf("walkId" to walk.key, "rainNumber" to Engine.instance.authController.getRainNumber())))
                }
            }
            // postValue makes this callable off the main thread, and the observer still saves the
            // shortened state map.
            walkRegisterStates.postValue(states)
        }
    }

    private fun scheduleWalksParticipantsRefresh() {
        // The start is today's midnight, which is already past, so AlarmManager fires the first
        // alarm straight away and then once a day.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = Date().time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        val intent = Intent(context, DataRefresher::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    }



    // Unsubmitted walks notification
    private fun scheduleNotification() {
        // Aims for 19:00 today, or 19:00 tomorrow once that time has passed. For example, called
        // at 20:15, the alarm is set for 19:00 the next day.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = Date().time
        calendar.set(Calendar.HOUR_OF_DAY, 19)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        if (Date().after(calendar.time)) calendar.add(Calendar.HOUR, 24)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, getNotificationIntent())
    }

    private fun cancelNotification() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // Cancelling works because getNotificationIntent rebuilds a PendingIntent with the same
        // target class and request code 0. PendingIntent matching ignores extras.
        alarmManager?.cancel(getNotificationIntent())
    }

    private fun getNotificationIntent(): PendingIntent {
        // The notification is built in advance and handed to NotificationPublisher as an extra,
        // with id 1. FLAG_UPDATE_CURRENT refreshes the extras of any existing matching
        // PendingIntent.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
        builder.setContentTitle(context.getString(R.string.notification_unsubmitted_title))
        builder.setContentText(context.getString(R.string.notification_unsubmitted_content))
        builder.setSmallIcon(R.drawable.ic_logo_notification)

        val notification = builder.build()
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra("NOTIFICATION_ID", 1)
        notificationIntent.putExtra("NOTIFICATION", notification)
        return PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Clears only the saved copies. The in-memory maps and any scheduled alarms stay as they are.
     */
    fun logout() {
        Prefs.remove("WALK_PARTICIPANTS_KEY")
        Prefs.remove("WALK_REGISTER_STATES_KEY")
    }



    fun getRetrofitInstance(): Retrofit {
        return  serviceManager.retrofit
    }

    fun getPictureFilename(): String?{
        // Returns null when there is no current walk. Otherwise it joins the walk id, the user's
        // druuiid and an image timestamp with underscores.
        return getWalk()?.let{ walkInfo -> walkInfo.getWalkId() + "_" + Engine.instance.authController.getDruuiid() + "_" + DateUtils.getImageTimestamp()}
    }

    fun getRouteFakeData(): RoutePathResponse {
        return  sessionDataManager.fakedRoutePath;
    }


    fun isRouteExpired(route: RouteInfo): Boolean {
        return false
    }

    /**
     * Receives the LiveData itself and reads its value on the background thread. It writes the
     * JSON to Prefs and reports whether any walk is UNSUBMITTED or FAILED; a null LiveData or
     * value reports false.
     */
    class UpdateWalkStatesTask(val gson: Gson, val listener: Listener) : AsyncTask<MutableLiveData<ConcurrentHashMap<String, WalkRegisterState>>, Void, Boolean>() {

        override fun doInBackground(vararg params: MutableLiveData<ConcurrentHashMap<String, WalkRegisterState>>?): Boolean? {
            params[0]?.run {
                val walksStatesJson = gson.toJson(this.value)
                Prefs.putString("WALK_REGISTER_STATES_KEY", walksStatesJson)
                return value?.values?.any { it.state == WalkRegisterState.State.UNSUBMITTED || it.state == WalkRegisterState.State.FAILED } ?: false
            } ?: return false
        }

        /**
         * Runs on the main thread, where the listener schedules or cancels the alarm.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            result?.run {
                listener.notificationRequired(this)
            }
        }

        interface Listener {
            fun notificationRequired(isRequired: Boolean)
        }
    }

    /**
     * Uses the same dataType codes as getAllResults and getFilteredResults.
     */
    fun nameForDataType(dataType: Int) = when(dataType) {
        0 -> {
            "Routes"
        }
        1 -> {
            "Led Walks"
        }
        else -> "Events"
    }


}
