/*
 * Holds the app's session data in memory: the signed-in user, walks, groups, routes, saved routes
 * with their paths, and name lookup maps. setup fills these from preferences, JSON files by name
 * and raw resources, so it must run before other reads; until then fields are empty arrays or
 * null, and reading fakedRoutePath throws because it is lateinit. The setJSON methods replace an
 * array and write it back under the file name setup reads, so the data survives a restart. The
 * FromRaw methods reload from bundled resources without writing anything. Saved-route edits stay
 * in memory, and reset clears the user and the session preference keys.
 */
package uk.org.tellalia.walkreg.engine

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.model.User
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.GroupInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.utils.FileUtils
import uk.org.tellalia.walkreg.engine.utils.Prefs

class SessionDataManager(val context: Context) {

    var walks : Array<WalkInfo?> = arrayOf()
    var groups : Array<GroupInfo?> = arrayOf()
    var routes : Array<RouteInfo>? = null
    var user: User? = null
        private set

    var currentPath: RoutePathResponse? = null
    var currentRoutePath: Array<RoutePathResponse.FeatureResponse>? = null

    var savedRoutes : ArrayList<RouteInfo>? =null
    var savedRoutePath : ArrayList<RoutePathResponse>?=null
    var groupNames: HashMap<String, String> = HashMap()
    var areaNames: HashMap<String, String> = HashMap()
    lateinit var fakedRoutePath : RoutePathResponse

    fun setup() {
        // The default is a single space, so a missing key reads as blank and no user is parsed.
        val prefUser = Prefs.getString("USER_KEY", " ")
        val groupData = FileUtils.readFile(context, "groups.json")
        val walkData = FileUtils.readFile(context, "walks_v3.json")
        val routeData = FileUtils.readFile(context, "routes.json")
        val groupNamesData = FileUtils.readFileFromRaw(context,R.raw.groupnames)
        val savedRoutesData = FileUtils.readFile(context, "saved_routes.json")
        val savedRoutesPathData = FileUtils.readFile(context, "saved_routes_path.json")
        Log.d("SESSIONDATAMANAGER",savedRoutesPathData.toString())


        if (prefUser.isNotBlank()) {
            user = User.parseData(prefUser)
        }
        if (groupData != null) {
            groups = FileUtils.groupsFromJson(groupData)
            areaNames = populateAreaNames()
        }
        if (walkData != null) {
            // Cached walks load only when this flag reads false; on the first run walks stays
            // empty and the flag is cleared, so the next setup loads them.
            val isFirstTime = Prefs.getBoolean("first_time_kmmiles_switch", "true")
            if(isFirstTime.not()){
                walks = FileUtils.walksFromJson(walkData).filterNotNull().toTypedArray()
                // Sorts in place by ascending dateTime; an empty or one-element array is left as
                // it is.
                if (walks.isNotEmpty() && walks.size > 1) walks.sortBy { it!!.dateTime }
            }else{
                Prefs.putBoolean("first_time_kmmiles_switch",false)
            }

        }
        if (routeData != null) {
            routes = FileUtils.routesFromJson(routeData)
        }
        if(groupNamesData != null){
           groupNames = FileUtils.groupNamesFromFile(groupNamesData)
        }
        if(savedRoutesData !=null){
            savedRoutes = FileUtils.routesFromJson(savedRoutesData).toCollection(ArrayList())
            if(savedRoutesPathData !=null){
                // Saved paths are read only when saved routes were also found, so a paths file
                // with no routes file is ignored.
                savedRoutePath = FileUtils.routesPathFromJson(savedRoutesPathData)!!.toCollection(ArrayList())
                Log.d("SESSIONDATAMANAGER",savedRoutesPathData)
            }
        }

        val routeProfileData = FileUtils.readFileFromRaw(context,R.raw.routeprofile)
        fakedRoutePath = FileUtils.routesPathFromJsonFAKEPROFILEDATA(routeProfileData)!!

    }

    private fun populateAreaNames(): HashMap<String, String>{
        // A null group throws here; if two groups share an areaCode, hashMapOf keeps the later
        // pair, e.g. (A,"North") then (A,"East") gives A→"East".
        val list = groups.map { Pair(it!!.areaCode,it.areaName) }
        return hashMapOf(*list.toTypedArray())
    }

    fun setUser(userData: String) {
        // The raw string is stored as well as parsed, so setup can parse it again on the next
        // start.
        this.user = User.parseData(userData)
        Prefs.putString("USER_KEY", userData)
    }

    fun getRoutesFromRaw(){
        // If the resource read returns null, routes keeps its previous value.
        FileUtils.readFileFromRaw(context,R.raw.routes)?.let {
            routes = FileUtils.routesFromJson(it)
        }
    }

    fun getWalksFromRaw(){
        val walkInfos = FileUtils.readFileFromRaw(context,R.raw.walks)?.let {
            FileUtils.walksFromJson(it)
        }

        if(walkInfos!= null ){
            walks = walkInfos
            // walkInfos may hold nulls here, unlike in setup, and the sort's !! throws on any null
            // entry.
            if (walks.isNotEmpty() && walks.size > 1) walks.sortBy { it!!.dateTime }
        }
    }

    fun getGroupsFromRaw(){
        FileUtils.readFileFromRaw(context,R.raw.groups)?.let{
            groups = FileUtils.groupsFromJson(it)
            areaNames = populateAreaNames()

        }
    }

    /**
     * set and save groups
     * @param pGroups list of group info
     */
    fun setJSONGroups(pGroups : List<GroupInfo>) {
        groups = pGroups.toTypedArray()
        // areaNames is rebuilt from the new array so lookups match the groups just set.
        areaNames = populateAreaNames()
        val groupType = object : TypeToken<List<GroupInfo>>() {}.type
        val jsonToWriteGroup = Gson().toJsonTree(pGroups, groupType)
        FileUtils.writeFile(jsonToWriteGroup, context.filesDir.toString() + "/groups.json")
    }

    /**
     * set and save walks
     * @param pWalks list of walks
     */
    fun setJSONWalks(pWalks: List<WalkInfo>) {
        walks = pWalks.toTypedArray()
        // Only the in-memory copy is sorted; the file is written from pWalks in the caller's
        // order, and setup sorts again on load.
        if (walks.isNotEmpty() && walks.size > 1) walks.sortBy { it!!.dateTime }
        val walkType = object : TypeToken<List<WalkInfo>>() {}.type
        val jsonToWriteWalk = Gson().toJsonTree(pWalks, walkType)
        FileUtils.writeFile(jsonToWriteWalk, context.filesDir.toString() + "/walks_v3.json")
    }

    fun setJSONRoutes(pRoutes: List<RouteInfo>){
        routes = pRoutes.toTypedArray()
        val routeType = object : TypeToken<List<RouteInfo>>() {}.type
        val jsonToWriteRoute = Gson().toJsonTree(pRoutes, routeType)
        // The flag is set before the write, and this class never clears it.
        Prefs.putBoolean("saving_file", true)
        FileUtils.writeFile(jsonToWriteRoute, context.filesDir.toString() + "/routes.json")
    }

    fun addSavedRoute(route: RouteInfo){
        // Additions change only the in-memory list; nothing here writes saved routes to
        // saved_routes.json.
        if(savedRoutes == null){
            savedRoutes = arrayListOf(route)
        }else{
            savedRoutes?.add(route)
        }
    }

    fun updateSavedRoute(route: RouteInfo){
        // With no saved list this does nothing, and a route with no matching id changes nothing.
        if(savedRoutes != null ){
            for(r in savedRoutes!!){
                // Every entry with a matching route id gets the new savedDate, not just the
                // first.
                if(r.getRouteId() == route.getRouteId()){
                    r.savedDate = route.savedDate
                }
            }
        }
    }

    fun removeSavedRoute(route : RouteInfo){
        if(savedRoutes != null){
            // Entries are removed from a copy, so the list being walked is never changed mid-loop,
            // and every entry with a matching id is dropped.
            val finalList = savedRoutes!!.toMutableList()
            savedRoutes!!.forEach {
                if(it.getRouteId() == route.getRouteId()){
                    finalList.remove(it)
                }
            }
            // A new list replaces the old one, so any caller still holding the old reference keeps
            // the removed entries.
            savedRoutes = finalList.toCollection(ArrayList())
        }

    }

    fun addSavedRoutePath(routePath: RoutePathResponse){
        if(savedRoutePath == null){
            savedRoutePath = arrayListOf(routePath)
        }else{
            savedRoutePath?.add(routePath)
        }
    }

    fun removeSavedRoutePath(route : RoutePathResponse){
        if(savedRoutePath != null){
            // Works like removeSavedRoute, matching paths by route id and replacing the list with
            // a new one.
            val finalList = savedRoutePath!!.toMutableList()
            savedRoutePath!!.forEach {
                if(it.getRouteId() == route.getRouteId()){
                    finalList.remove(it)
                }
            }
            savedRoutePath = finalList.toCollection(ArrayList())
        }


    }

    fun reset() {
        // groups, savedRoutePath, currentPath and the name maps are kept; only these fields are
        // cleared.
        user = null
        walks = arrayOf()
        routes = null
        savedRoutes = null

        // Removing the user key means the next setup leaves user null.
        Prefs.remove("USER_KEY")
        Prefs.remove("zendesk_token")
        Prefs.remove("message_removed_list")
        Prefs.remove("access_token")
    }
}
