/*
 * Reads and writes the app's files and turns JSON feed text into arrays of group, walk, route and
 * route-path models. Each array parser skips any text before a '[', builds a JSONArray and fills
 * one nullable slot per element. A slot stays null when that element's fields fail, and the whole
 * result becomes empty when the structure itself fails. The writers return at once and do their
 * work on a new Thread, setting the "saving_file" preference to false when they finish. Contentful
 * entries are stored with Java serialization, and readContentfulFile reads that same format back
 * from private storage or from a raw resource.
 */
package uk.org.tellalia.walkreg.engine.utils

import android.content.Context
import android.content.res.Resources
import android.os.Environment
import android.util.Log
import com.contentful.java.cda.CDAEntry
import com.google.gson.JsonElement
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.GroupInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkImages
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo

object FileUtils {

    /**
     * Every log line in this object is tagged with the simple class name, "FileUtils".
     */
    private val TAG = FileUtils::class.java.simpleName

    /**
     * Reads the whole file from the app's private files directory as text. Any exception gives
     * null, and a missing file logs its own message.
     */
    fun readFile(context: Context, filename: String): String? {
        return try {
            File(context.filesDir, filename).bufferedReader().use{it.readText()}
        } catch (e: Exception) {
            if (e is Resources.NotFoundException || e is FileNotFoundException)
                Log.d(TAG, "readFile: $filename not found")
            else
                Log.d(TAG, "readFile: something went wrong reading $filename")
            null
        }
    }

    /**
     * Copies the raw resource bytes into memory and decodes them with the platform default
     * charset. openRawResource runs before the try, so a resId that does not exist raises
     * Resources.NotFoundException to the caller; only failures while copying return null.
     */
    fun readFileFromRaw(context: Context, resId: Int): String? {
        val stream: InputStream = context.resources.openRawResource(resId)
        val writer = ByteArrayOutputStream()
        try {
            stream.use { input ->
                writer.use { output ->
                    input.copyTo(output)
                }
            }
            writer.close()
            stream.close()
            Log.d(TAG, "readFileFromRaw: The file was successfully read ")
            // toString still works after close, because closing a ByteArrayOutputStream leaves its
            // buffer intact.
            return writer.toString()
        } catch (e: Exception) {
            if (e is Resources.NotFoundException || e is FileNotFoundException)
                Log.d(TAG, "readFileFromRaw: File not found")
            else
                Log.d(TAG, "readFileFromRaw: something went wrong reading the file")
            return null
        }
    }

    /**
     * Stores the element's JSON text as one serialized String object, so the file is not plain
     * JSON and must be read back with ObjectInputStream.readObject and a cast to String. Each
     * successful write, FileNotFoundException or IOException ends with "saving_file" set to false.
     */
    fun writeFile(element: JsonElement, filePath: String){
        Thread {
            try {
                val file = File(filePath)
                val fileOutputStream = FileOutputStream(file)
                val outputStream = ObjectOutputStream(fileOutputStream)
                val stringFile = element.toString()
                outputStream.writeObject(stringFile)
                outputStream.close()
                fileOutputStream.close()
                Log.d(TAG, "writeFile: file $filePath saved")
                Prefs.putBoolean("saving_file",false)
            } catch (e: FileNotFoundException) {
                Log.d(TAG, "writeFile: FILE NOW FOUND EXCEPTION, e = $e")
                Prefs.putBoolean("saving_file",false)
            } catch (e: IOException) {
                Log.d(TAG, "writeFile: IOEXCEPTION, e = $e")
                Prefs.putBoolean("saving_file",false)
            }
        }.start()
    }

    /**
     * Drops everything before the first '['. Example: input "GROUPS:[{...},{...}]" is parsed from
     * the bracket as a 2-element array. With no '[' at all, indexOf gives -1 and substring throws.
     * A null input fails on !!. Both cases reach the outer catch and give an empty array.
     */
    fun groupsFromJson(jsonArray: String?): Array<GroupInfo?> {
        try {
            val jsonGroupsArray = JSONArray(jsonArray!!.substring(jsonArray.indexOf("[")))
            val groups: Array<GroupInfo?> = arrayOfNulls(jsonGroupsArray.length())
            for (i in 0 until jsonGroupsArray.length()) {
                val jsonObject = jsonGroupsArray.getJSONObject(i)
                try {
                    // A missing key raises JSONException, which leaves only this slot null. A
                    // value that is not a String raises ClassCastException instead, which this
                    // inner catch does not handle, so the outer catch returns an empty array for
                    // the whole feed.
                    val groupAreaCode = jsonObject.get("@AREACODE") as String
                    val groupAreaName = jsonObject.get("@AREA_NAME") as String
                    val groupCode = jsonObject.get("@GROUP_CODE") as String
                    val groupName = jsonObject.get("@GROUP_NAME") as String
                    groups[i] = GroupInfo(groupAreaCode, groupAreaName, groupCode, groupName)

                } catch (e: JSONException) {
                    Log.d(
                        TAG,
                        "groupsFromJson.loop: There was an error in the group $i, error = $e"
                    )
                }
            }
            // The count includes null slots, so it always equals the number of elements in the
            // feed.
            Log.d(TAG, "groupsFromJson: We retrieved from the feed ${groups.size} groups")
            return groups
        } catch (e: Exception) {
            Log.d(TAG, "groupsFromJson: There was an error in the groups JSON structure")
        }
        return arrayOfNulls(0)
    }

    /**
     * The search for '[' starts at index 1, so a bracket at position 0 is never the start point.
     * Example: "x[{...}]" is parsed from index 1. Text that begins with "[" is parsed from the
     * next '[' found after it, if there is one.
     */
    fun walksFromJson(jsonArray: String?): Array<WalkInfo?> {
        try {
            val jsonWalksArray = JSONArray(
                jsonArray!!.substring(
                    jsonArray.indexOf(
                        "[",
                        1,
                        true
                    )
                )
            )
            val walks: Array<WalkInfo?> = arrayOfNulls(jsonWalksArray.length())
            for (i in 0 until jsonWalksArray.length()) {
                val jsonObject = jsonWalksArray.getJSONObject(i)

                // Images are optional. Any failure here only leaves walkImages null, and the walk
                // is still built.
                var walkImages: WalkImages? = null
                try {
                    val images = jsonObject.getJSONObject("Images")
                    val image1 = ResponseParser.parseString(images["@Image1"])
                    val image2 = ResponseParser.parseString(images["@Image2"])
                    val image3 = ResponseParser.parseString(images["@Image3"])
                    val image4 = ResponseParser.parseString(images["@Image4"])
                    walkImages = WalkImages(image1, image2, image3, image4)
                } catch (e: Exception) {
                    Log.d(TAG, "walksFromJson.loop.images: Error retrieving the images e -> $e")
                }
                // A missing key makes JSONObject.get throw JSONException, which leaves this walk's
                // slot null. Any other exception type falls to the outer catch and discards every
                // walk.
                try {
                    val walkId = ResponseParser.parseWalkId(jsonObject["@WalkID"])
                    val grade = ResponseParser.parseString(jsonObject["@D_grade"])
                    val title = ResponseParser.parseString(jsonObject["@Title"])
                    val date = ResponseParser.parseString(jsonObject["@Date"])
                    val time = ResponseParser.parseString(jsonObject["@Time"])
                    val distance_miles = ResponseParser.parseDouble(jsonObject["@Distance_Miles"])
                    val distance_km = ResponseParser.parseDouble(jsonObject["@Distance_KM"])
                    val group = ResponseParser.parseString(jsonObject["@Group_Code"])
                    val latitude = ResponseParser.parseDouble(jsonObject["@Latitude"])
                    val longitude = ResponseParser.parseDouble(jsonObject["@Longitude"])
                    val startingPointDescription = ResponseParser.parseString(jsonObject["@StartingPointDescription"])
                    val summary = ResponseParser.parseString(jsonObject["@Summary"])
                    val description = ResponseParser.parseString(jsonObject["@WalkDescriptionLong"])
                    val feedType = ResponseParser.parseString(jsonObject["@FeedType"])
                    val duration = ResponseParser.parseString(jsonObject["@Duration_Minutes"])
                    val displayName = ResponseParser.parseString(jsonObject["@Display_Name"])
                    val gridref = ResponseParser.parseString(jsonObject["@GridRef"])
                    val tel = ResponseParser.parseString(jsonObject["@Tel"])
                    val postcode = ResponseParser.parseString(jsonObject["@Postcode"])

                    walks[i] = WalkInfo(
                        walkId,
                        grade,
                        title,
                        date,
                        time,
                        distance_miles,
                        distance_km,
                        group,
                        latitude,
                        longitude,
                        startingPointDescription,
                        summary,
                        description,
                        feedType,
                        duration,
                        displayName,
                        gridref,
                        tel,
                        postcode,
                        walkImages
                    )
                } catch (e: JSONException) {
                    Log.d(TAG, "walksFromJson.loop: There was an error in the walk $i, error = $e")
                }
            }
            // Both numbers are always equal, because walks was sized from jsonWalksArray.
            Log.d(TAG, "walksFromJson: We saved ${walks.size} walks from the ${jsonWalksArray.length()} walks in the file")
            return walks
        } catch (e: Exception) {
            Log.d(TAG, "walksFromJson: There was an error in the walks JSON structure = $e")
        }
        return arrayOfNulls(0)
    }

    fun routesFromJson(jsonArray: String?): Array<RouteInfo> {
        try {
            val jsonRoutesArray = JSONArray(
                jsonArray!!.substring(
                    jsonArray.indexOf(
                        "[",
                        1,
                        true
                    )
                )
            )
            val routes: Array<RouteInfo?> = arrayOfNulls(jsonRoutesArray.length())
            for (i in 0 until jsonRoutesArray.length()) {
                val jsonRoute = jsonRoutesArray.getJSONObject(i)
                try {
                    val uid = ResponseParser.parseRouteId(jsonRoute["@routeuid"])
                    // toString turns a JSON null into the text "null" rather than a Kotlin null.
                    val difficulty = jsonRoute["@routedifficulty"].toString()
                    val name = jsonRoute["@name"].toString()
                    val miles = ResponseParser.parseDouble(jsonRoute["@miles"])
                    val km = ResponseParser.parseDouble(jsonRoute["@km"])
                    val startY = ResponseParser.parseDouble(jsonRoute["@ystart"])
                    val startX = ResponseParser.parseDouble(jsonRoute["@xstart"])
                    val startLocation = jsonRoute["@startlocation"].toString()
                    val summary = jsonRoute["@summary"].toString()
                    val gettingThere = jsonRoute["@gettingthere"].toString()
                    val minutes = jsonRoute["@minutes"].toString()
                    val imagePath = jsonRoute["@imagepath"].toString()
                    val imageCaption = jsonRoute["@imagecaption"].toString()
                    val developersName = jsonRoute["@developersname"].toString()
                    val facilities = jsonRoute["@facilities"].toString()
                    val surroundings = jsonRoute["@surroundings"].toString()
                    val theme = jsonRoute["@theme"].toString()
                    // "@pta" is converted to a string before parsing, while "@circular" is passed
                    // as its raw JSON value.
                    val accessible = ResponseParser.parseBoolean(jsonRoute["@pta"].toString())
                    val circular = ResponseParser.parseBoolean(jsonRoute["@circular"])

                    val route = RouteInfo(
                        uid,
                        difficulty,
                        name,
                        miles,
                        km,
                        startY,
                        startX,
                        startLocation,
                        summary,
                        gettingThere,
                        minutes,
                        imagePath,
                        imageCaption,
                        developersName,
                        facilities,
                        surroundings,
                        theme,
                        accessible,
                        circular
                    )
                    // This runs before the route is stored, so a JSONException thrown here drops
                    // the route just like a missing field.
                    route.parseSavedDate(jsonRoute)
                    routes[i] = route



                } catch (e: JSONException) {
                    Log.d(TAG, "routesFromJson.loop: There was an error in the walk $i, error = $e")
                }
            }
            // routes.size counts slots before the nulls are removed, so it equals the array length
            // and not the number returned.
            Log.d(TAG, "routesFromJson: We saved ${routes.size} walks from the ${jsonRoutesArray.length()} walks in the file")
            //Filter out the nulls
            val finalListOfRoutes = routes.filterNotNull()
            return finalListOfRoutes.toTypedArray()
        } catch (e: Exception) {
            Log.d(TAG, "routesFromJson: There was an error in the walks JSON structure = $e")
        }
        return arrayOf()
    }

    /**
     * Accepts either a bare array or text with a prefix before the first '['. Example: "[...]" is
     * used as it is, while "data=[...]" is cut at index 5.
     */
    fun routesPathFromJson(jsonArray: String?): Array<RoutePathResponse> {
        try {
            // Data that is not a bare array starts with a prefix that must be skipped
            val array = jsonArray ?: ""

            // A null input becomes "", and first() on an empty string throws
            // NoSuchElementException. The outer catch turns that into an empty array.
            val newArray = if (array.first() == '[') array else array.substring(array.indexOf("["))
            Log.d(TAG, "routesFromJson.loop: string: $newArray")
            val jsonRoutePath = JSONArray(newArray)
            Log.d(TAG, "routesFromJson.loop: array: $jsonRoutePath")

            val routes: Array<RoutePathResponse?> = arrayOfNulls(jsonRoutePath.length())

            for (i in 0 until jsonRoutePath.length()) {
                val jsonRoute = jsonRoutePath.getJSONObject(i)
                try {
                    // Each element needs the lowercase keys "type", "name" and "features". A
                    // missing key drops only that element.
                    val type = ResponseParser.parseString(jsonRoute["type"])
                    val name = ResponseParser.parseString(jsonRoute["name"])
                    val features = ResponseParser.parseFeatureResponse(jsonRoute["features"])

                    val route = RoutePathResponse(
                        type,
                        name,
                        features
                    )

                    routes[i] = route
                } catch (e: JSONException) {
                    Log.d(TAG, "routesFromJson.loop: There was an error in the walk $i, error = $e")
                }
            }
            Log.d(
                TAG,
                "routesFromJson: We saved ${routes.size} walks from the ${jsonRoutePath.length()} walks in the file"
            )
            //Filter out the nulls
            val finalListOfRoutesPaths = routes.filterNotNull()
            return finalListOfRoutesPaths.toTypedArray()
        } catch (e: Exception) {
            Log.d(TAG, "routesFromJson: There was an error in the walks JSON structure = $e")
        }
        return arrayOf()
    }

    /**
     * Parses a single JSON object rather than an array. Any failure, including null input, gives
     * null.
     */
    fun routesPathFromJsonFAKEPROFILEDATA(jsonData: String?): RoutePathResponse? {
        try {
            val jsonRoute = JSONObject(jsonData!!)

            try {
                val type = ResponseParser.parseString(jsonRoute["type"])
                val name = ResponseParser.parseString(jsonRoute["name"])
                val features = ResponseParser.parseFeatureResponse(jsonRoute["features"])

                val route = RoutePathResponse(
                    type,
                    name,
                    features
                )
                return route
            } catch (e: JSONException) {
                Log.d(TAG, "routesPathFromJsonFAKEPROFILEDATA: There was an error in the route path, error = $e")
            }
        } catch (e: Exception) {
            Log.d(TAG, "routesPathFromJsonFAKEPROFILEDATA: There was an error in the route JSON structure = $e")
        }
        return null
    }

    /**
     * Builds a map from group code to group name. Example: "AB01, Hill Walkers\nCD02,Town" gives
     * {"AB01" to "Hill Walkers", "CD02" to "Town"}. Keys are not trimmed, but values are, which
     * also strips a trailing '\r'. A later duplicate code overwrites the earlier one. Text after a
     * second comma is lost.
     */
    fun groupNamesFromFile(fileData: String): HashMap<String, String> {
        try {
            // One group a line: code, a comma, then the name
            val allLines = fileData.split(*charArrayOf('\n'))
            val groups = HashMap<String, String>(allLines.size)
            for (line in allLines) {
                val groupArray = line.split(*charArrayOf(','))
                // A line without a comma, such as the empty last line left by a trailing '\n',
                // makes groupArray[1] throw. The catch then discards every group and returns an
                // empty map.
                groups[groupArray[0]] = groupArray[1].trim()
            }
            Log.d(TAG, "groupNamesFromFile: Retrieved the GroupNames")
            return groups
        } catch (e: Exception) {
            Log.d(TAG, "groupNamesFromFile: There was an error in the grouNames file structure")
        }
        return HashMap()
    }

    /**
     * Sets "saving_file" to true on the calling thread before the background write starts. It is
     * set back to false after the write whether or not it failed. The collection and its entries
     * must be Serializable, and the file "contentful" is overwritten each time.
     */
    fun saveContentfulFile(context: Context, synchronizedSpace: Collection<CDAEntry>){
        Prefs.putBoolean("saving_file",true)
        Log.d(TAG, "saveContentfulFile: list = ${synchronizedSpace.size}")
        Thread {
            try{
                val fileOutputStream = context.openFileOutput("contentful", Context.MODE_PRIVATE)
                val outputStream = ObjectOutputStream(fileOutputStream)
                outputStream.writeObject(synchronizedSpace)
                outputStream.close()
                fileOutputStream.close()
            }
            catch (e: Exception){
                Log.d(TAG, "saveContentfulFile: e = $e")
            }
            Prefs.putBoolean("saving_file",false)
            // This message is logged even after an exception has been caught above.
            Log.d(TAG, "saveContentfulFile: The file was saved successfully")
        }.start()
    }

    /**
     * When loadBakedFile is true, reads the raw resource named "baked_file" by looking up its
     * identifier at runtime. Otherwise it reads the private file "contentful". An empty, truncated
     * or missing file gives an empty list. Other IOException and ClassNotFoundException errors,
     * and a Resources.NotFoundException from the lookup, reach the caller after finally closes the
     * streams.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    fun readContentfulFile(context: Context, loadBakedFile: Boolean): Collection<CDAEntry>{

        var contentfulArray: Collection<CDAEntry> = ArrayList<CDAEntry>(0)
        var stream: InputStream? = null
        var objectInputStream: ObjectInputStream? = null
        var fileInputStream: FileInputStream? = null
        try{
            if(loadBakedFile){
                val res = context.resources
                stream = res.openRawResource(res.getIdentifier("baked_file",
                    "raw", context.packageName))
                objectInputStream = ObjectInputStream(stream)
                // The cast is unchecked. A file holding some other Collection only fails later,
                // when an element is used as a CDAEntry.
                contentfulArray = objectInputStream.readObject() as Collection<CDAEntry>
            }
            else{
                fileInputStream = context.openFileInput("contentful")
                objectInputStream = ObjectInputStream(fileInputStream)
                contentfulArray = objectInputStream.readObject() as Collection<CDAEntry>
            }
        }
        catch (e: EOFException) {
            //Empty or truncated file
        }
        catch (e: FileNotFoundException) {
            //File not found
        }
        finally {
            // Closing the ObjectInputStream also closes the stream beneath it. The later close
            // calls then act on already closed streams, which does no harm here.
            objectInputStream?.close()
            stream?.close()
            fileInputStream?.close()
        }

        Log.d(TAG, "readFromAFile: loadBakedFile = $loadBakedFile ; contentfulSpace.items().size() = ${contentfulArray.size}")

        return contentfulArray
    }

    /**
     * Writes the same serialized format that readContentfulFile expects from the "baked_file" raw
     * resource. The file goes into the public Pictures directory under the prefix
     * "contentful_baked_file" followed by random digits. The empty suffix means the name has no
     * extension. Unlike the other writers, this never touches "saving_file".
     */
    fun getContentfulBakedFile(synchronizedSpace: Collection<CDAEntry>){
        Thread {
            Log.d(TAG, "getBakedFile: synchronizedSpace.items().size() = ${synchronizedSpace.size}")
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The mkdirs result is not checked. If the directory cannot be made, createTempFile
            // throws IOException, which is only logged.
            path.mkdirs()
            try {
                val file = File.createTempFile("contentful_baked_file", "", path)
                val fileOutputStream = FileOutputStream(file)
                val objectOutputStream = ObjectOutputStream(fileOutputStream)
                objectOutputStream.writeObject(synchronizedSpace)
                objectOutputStream.close()
                fileOutputStream.close()
                Log.d(TAG, "getBakedFile: FILE SAVED")
            }
            catch (e: FileNotFoundException) {
                Log.d(TAG, "getBakedFile: FILE NOW FOUND EXCEPTION, e = $e")
            }
            catch (e: IOException) {
                Log.d(TAG, "getBakedFile: IOEXCEPTION, e = $e")
            }
        }.start()
    }
}
