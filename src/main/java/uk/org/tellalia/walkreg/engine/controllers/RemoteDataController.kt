/*
 * Loads the app's Contentful messages and offers and reads the Firebase Remote Config values that
 * set map layers, the Contentful endpoint and route cache timing. retrieveRemoteData first empties
 * the in-memory tables. It then either downloads every type in Constants.CONTENTTYPES or reads the
 * saved file, falling back to the baked file. Both paths pass each entry through validItem and
 * saveList into the messages, offers and featured lists, and end by calling the ContentfulCallback
 * on the UI thread. The getters build Offer, Message and FeaturedItem objects from those lists and
 * filter them with removal and read state kept in Prefs. Remote Config defaults are set in the
 * constructor, so getters read those defaults until fetchRemoteConfig activates a fetched set.
 */
package uk.org.tellalia.walkreg.engine.controllers

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.contentful.java.cda.CDAArray
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.CDAClient
import com.contentful.java.cda.CDAEntry
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.IOException
import java.util.Arrays
import java.util.Calendar

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.contentful.FeaturedItem
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Message
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Offer
import uk.org.tellalia.walkreg.engine.utils.Constants
import uk.org.tellalia.walkreg.engine.utils.FileUtils
import uk.org.tellalia.walkreg.engine.utils.Prefs

class RemoteDataController(val context: Context, val isLive: Boolean) {
  /**
   * Filled only by saveList; resetTables replaces this and the two lists below with new empty
   * lists.
   */
  internal var mMessages = ArrayList<CDAEntry>()
  internal var mOffers = ArrayList<CDAEntry>()
  private lateinit var mRemoteConfig: FirebaseRemoteConfig
  internal var mFeaturedList = ArrayList<FeaturedItem>()
  /**
   * One flag per entry of Constants.CONTENTTYPES, at the same index; the download counts as
   * finished only when every flag is true.
   */
  private val listsRetrieved = BooleanArray(Constants.CONTENTTYPES.size)

  init {
    // Blocks the constructing thread until the Remote Config defaults are stored, so
    // getRemoteConfigParameter works as soon as the object exists.
    setRemoteConfig()
  }

  /**
   * Called through ThreadUtils.runOnUiThread when loading ends, by download or by file.
   */
  interface ContentfulCallback {
    fun goToNextScreen()
  }

  fun retrieveRemoteData(versionName: Float, listener: ContentfulCallback) {
    // Callers of loadContentfulFile must empty the tables first, because saveList only appends.
    resetTables()
    if (shouldRetrieveAllContent(isLive)) {
      Log.d(TAG, "Retrieving Contentful")
      downloadContentfulContent(versionName, isLive, listener)
    } else {
      Log.d(TAG, "Retrieving Contentful from the file")
      loadContentfulFile(versionName, false, listener)
    }
  }

  private fun setRemoteConfig() {
    mRemoteConfig = FirebaseRemoteConfig.getInstance()
    // The defaults are stored on a background thread; waiting keeps them readable from the start.
    val defaultsSet = mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    // Polls every 5 ms, with no timeout.
    while (!defaultsSet.isComplete) Thread.sleep(5)
  }

  fun fetchRemoteConfig(): Observable<FirebaseRemoteConfig> {
    // five hours, in seconds
    val cacheExpiration: Long = 5 * 3600L
    // The Observable emits the config even when the fetch fails, so a subscriber always continues,
    // using cached or default values; activate is called only on success.
    return Observable
        .create<FirebaseRemoteConfig> { subscriber ->
          mRemoteConfig.fetch(cacheExpiration)
              .addOnCompleteListener { task ->
                try {
                  if (task.isSuccessful) {
                    Log.d(TAG, "Remote Config Fetch Succeeded")
                    mRemoteConfig.activate()
                  } else {
                    Log.d(TAG, "Remote Config Fetch Failed = " + task.exception!!.toString())
                  }
                } catch (e: Exception) {
                  Log.d(TAG, "fetchRemoteConfig: e = " + e)
                }
                subscriber.onNext(mRemoteConfig)
                subscriber.onCompleted()
              }
        }
  }

  fun getRemoteConfigParameter(parameter: String): String {
    return mRemoteConfig.getString(parameter)
  }

  fun getMapboxLayerKeys(): List<String> {
    // Returns the comma-separated entries in their stored order, with no trimming of spaces.
    return mRemoteConfig.getString("map_layer_keys").split(",")
  }

  fun getMapboxLayerName(layerKey: String): String {
    val mapboxLayerNames = mRemoteConfig.getString("map_layer_names").split(",")
    val mapboxLayerKeys = mRemoteConfig.getString("map_layer_keys").split(",")
    // The names and keys lists are read as parallel: the first name equal to the argument returns
    // the key at the same index. For example, with names "Street,Satellite" and keys "a,b",
    // "Satellite" gives "b". No match gives "".
    mapboxLayerNames.indices
        .filter { mapboxLayerNames[it] == layerKey }
        .forEach { return mapboxLayerKeys[it] }
    return ""
  }

  fun getMapboxFollowLayerKeys(): List<String> {
    return mRemoteConfig.getString("route_detail_map_layer_keys").split(",")
  }

  fun getMapboxFollowLayerName(layerKey: String): String {
    val mapboxLayerNames = mRemoteConfig.getString("route_detail_map_layer_names").split(",")
    val mapboxLayerKeys = mRemoteConfig.getString("route_detail_map_layer_keys").split(",")
    // Same parallel lookup as getMapboxLayerName, over the route detail name and key lists.
    mapboxLayerNames.indices
        .filter { mapboxLayerNames[it] == layerKey }
        .forEach { return mapboxLayerKeys[it] }
    return ""
  }

  /**
   * True selects the delivery API and false the preview API; downloadContentfulContent passes
   * isLive.
   */
  private fun getContentfulClient(deliveryAPI: Boolean): CDAClient {
    return if (deliveryAPI) CDAClient
        .builder()
        .setSpace("YOUR_CONTENTFUL_SPACE_ID")
        .setToken("YOUR_CONTENTFUL_ACCESS_TOKEN")
        .setEndpoint(getRemoteConfigParameter("contentful_endpoint"))
        .build()
    else CDAClient
        .builder()
        .setSpace("YOUR_CONTENTFUL_SPACE_ID")
        .setToken("YOUR_CONTENTFUL_ACCESS_TOKEN")
        .preview()
        .setEndpoint(getRemoteConfigParameter("contentful_endpoint"))
        .build()
  }

  /**
   * Asks for up to 999 entries of one content type in a single request. The work runs on the io
   * scheduler, and results arrive on the main thread.
   */
  internal fun getContentfulContentType(client: CDAClient, contentType: String): Observable<CDAArray> {
    return client.observe(CDAEntry::class.java)
        .withContentType(contentType)
        .where("limit", "999")
        .all()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
  }

  /**
   * Downloads only when online, and then also when using preview content or when the saving_file
   * or app_version_updated flag is set. For example, a live build that is online with neither flag
   * set reads the saved file.
   */
  private fun shouldRetrieveAllContent(isLive: Boolean): Boolean {
    return WalkLeadersApplication.isOnline(context) &&
        (!isLive ||
            Prefs.getBoolean("saving_file", "false") ||
            Prefs.getBoolean("app_version_updated", "false"))
  }

  private fun downloadContentfulContent(versionName: Float, isLive: Boolean, listener: ContentfulCallback) {
    // Clears the completion flags so that an earlier run does not count toward this one.
    Arrays.fill(listsRetrieved, false)
    // Gathers valid entries from all content types; it is written to the saved file only after
    // every type has completed.
    val list = ArrayList<CDAEntry>(0)
    val contentfulClient = getContentfulClient(isLive)
    val threads = arrayOfNulls<Runnable>(Constants.CONTENTTYPES.size)
    // Set by the first failure; the callbacks all run on the main thread.
    var failed = false
    for (i in Constants.CONTENTTYPES.indices) {
      // A Thread is stored as a Runnable here, and the loop below wraps each one in a new Thread
      // to start it.
      threads[i] = Thread(Runnable {
        getContentfulContentType(contentfulClient, Constants.CONTENTTYPES[i])
            .subscribe(object : Subscriber<CDAArray>() {
              override fun onCompleted() {
                listsRetrieved[i] = true
                // Only the subscriber that completes the last outstanding type saves the file and
                // calls the listener.
                if (!listsRetrieved.contains(false)) {
                  FileUtils.saveContentfulFile(context, list)
                  ThreadUtils.runOnUiThread { listener.goToNextScreen() }
                }
              }

              override fun onError(t: Throwable) {
                Log.d(TAG, "downloadContentfulContent.onError: e = " + t)
                // The first failed download drops what was downloaded and falls back to the saved
                // file, then to the baked file, so the listener is still reached, once.
                if (failed) return
                failed = true
                resetTables()
                loadContentfulFile(versionName, false, listener)
              }

              override fun onNext(synchronizedData: CDAArray?) {
                if (failed) return
                synchronizedData?.let {
                  Log.d(TAG, "retrievedContent.doOnNext: isLive = " + isLive + " ; contentType = " + Constants.CONTENTTYPES[i] + " ; synchronizedData.items().size() = " + synchronizedData.items().size)
                  // Entries whose contentType access throws ClassCastException are logged and
                  // skipped; the rest of the batch is still processed.
                  for (j in synchronizedData.items().indices) {
                    val content = synchronizedData.items()[j] as CDAEntry
                    try {
                      val contentType = content.contentType().id()
                      if (validItem(content, versionName)) {
                        saveList(contentType, content)
                        list.add(content)
                      }
                    } catch (e: ClassCastException) {
                      Log.d(TAG, "downloadContentfulContent.doOnNext.catch: e = " + e)
                    }
                  }
                }
              }
            })
      })
    }
    for (thread in threads) {
      try {
        Thread(thread).start()
        // preview requests are started one second apart
        if (!isLive) Thread.sleep(1000)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }
    }
  }

  /**
   * Runs on its own thread. loadBakedFile false reads the saved file, and true reads the baked
   * file. A failed read of the saved file starts a second call for the baked file. A failed
   * baked-file read starts nothing more.
   */
  fun loadContentfulFile(versionName: Float, loadBakedFile: Boolean, listener: ContentfulCallback) {
    Thread(Runnable {
      Observable.create<Collection<CDAEntry>> { subscriber ->
        try {
          Log.d(TAG, "loadContentfulFile.create: reading from a file. loadBakedFile = " + loadBakedFile)
          subscriber.onNext(FileUtils.readContentfulFile(context, loadBakedFile))
          subscriber.onCompleted()
        } catch (e: IOException) {
          Log.d(TAG, "loadContentfulFile.create: loadBakedFile = " + loadBakedFile + " ; e = " + e)
          // On a read failure this Observable neither emits nor completes, so only the retry can
          // reach the listener.
          if (!loadBakedFile) {
            loadContentfulFile(versionName, true, listener)
          }
        } catch (e: ClassNotFoundException) {
          Log.d(TAG, "loadContentfulFile.create: loadBakedFile = " + loadBakedFile + " ; e = " + e)
          if (!loadBakedFile) {
            loadContentfulFile(versionName, true, listener)
          }
        }
      }
          .doOnNext { cdaEntries ->
            for (cdaEntry in cdaEntries) {
              // Entries whose contentType cannot be read are skipped without logging.
              try {
                val contentType = cdaEntry.contentType().id()
                if (validItem(cdaEntry, versionName)) {
                  saveList(contentType, cdaEntry)
                }
              } catch (e: ClassCastException) {
                continue
              }
            }
            Log.d(TAG, "loadContentfulFile.doOnNext: loadBakedFile = " + loadBakedFile + " ; Messages = " + mMessages.size + " ; Offers = " + mOffers.size + " ; Featured = " + mFeaturedList.size)
          }
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              {
                ThreadUtils.runOnUiThread { listener.goToNextScreen() }
                Log.d(TAG, "loadContentfulFile: Content retrieved from the file. loadBakedFile = " + loadBakedFile)
              },
              { t ->
                Log.d(TAG, "loadContentfulFile.onError: loadBakedFile = " + loadBakedFile + " ; t = " + t)
                if (!loadBakedFile) {
                  loadContentfulFile(versionName, true, listener)
                }
              })
    }).start()
  }

  /**
   * Only "messages" and "offers" entries are kept; any other content type is ignored. Messages
   * removed in Prefs and expired offers are dropped. Featured entries are also added to
   * mFeaturedList, tagged with their tab name.
   */
  fun saveList(contentType: String, item: CDAEntry) {
    when (contentType) {
      "messages" ->
        if (!Prefs.isARemovedMessage(item)) {
          mMessages.add(item)
          if (Message.isFeatured(item)) mFeaturedList.add(FeaturedItem(item, "messages"))
        }
      "offers" ->
        if (Offer.isNotExpired(item)) {
          mOffers.add(item)
          if (Offer.isFeatured(item)) mFeaturedList.add(FeaturedItem(item, "offers"))
        }
    }
  }

  private fun containsMaxMinVersioning(contentType: String): Boolean {
    // Returns false for every content type, so validItem currently accepts each entry.
    return false
  }

  private fun resetTables() {
    // Assigns new lists rather than clearing the old ones, so a list a caller already holds keeps
    // its earlier entries.
    mMessages = ArrayList()
    mOffers = ArrayList()
    mFeaturedList = ArrayList()
  }

  private fun getPackageVersionName(context: Context): String {
    try {
      // Returns "" when the package lookup fails.
      return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    }
    return ""
  }

  /**
   * When versioning applies, both "max" and "min" must be present, and they are read as Doubles.
   * The bounds are inclusive: version 2.3 passes for min 2.0 and max 2.3.
   */
  internal fun validItem(item: CDAEntry, versionName: Float): Boolean {
    val contentType = item.contentType().id()
    val containsMaxMinVersioning = containsMaxMinVersioning(contentType)
    if (containsMaxMinVersioning) {
      item.getField<Any>("max") ?: return false
      item.getField<Any>("min") ?: return false
      val minVersion = (item.getField<Any>("min") as Double).toFloat()
      val maxVersion = (item.getField<Any>("max") as Double).toFloat()
      return versionName >= minVersion && versionName <= maxVersion
    } else {
      return true
    }
  }

  private fun isValidAsset(file: Map<String, Any>?): Boolean {
    // Accepts only file maps whose contentType starts with "image", such as "image/png".
    return file != null && file["contentType"].toString().startsWith("image")
  }

  fun getImageUrl(previewContent: CDAEntry, key: String, width: Int, height: Int, tab: String): String? {
    // Returns null when the entry has no value under key; otherwise the value is treated as a
    // CDAAsset.
    return if (previewContent.getField<Any>(key) == null) null else getImageUrl(previewContent.getField<CDAAsset>(key), width, height, tab)
  }

  private fun getImageUrl(image: CDAAsset, width: Int, height: Int, tab: String): String? {
    val fields = image.getField<Any>("file") as Map<String, Any>?
    if (!isValidAsset(fields) || width < 0 || height < 0) return null
    try {
      // Offers use fill, which crops to the exact size; other tabs use pad, which keeps the whole
      // image. Contentful's image API reads these as query parameters; a protocol-relative url
      // gets https.
      val options = if (tab == "offers") "fit=fill" else "fit=pad"
      return (if (image.url().startsWith("//")) "https:" else "") + image.url() + "?" + options + "&w=" + width + "&h=" + height
    } catch (e: IllegalStateException) {
      Log.d(TAG, "getImageUrl: The asset \"" + image.title() + "\" is invalid, e = " + e.toString())
    }
    return null
  }

  fun getAllOffers(): Array<Offer> {
    return when {
      // Returns offers oldest first, sorted by createdAt.
      mOffers.isEmpty() -> emptyArray()
      else -> mOffers.map { Offer(it) }
          .sortedBy { it.createdAt }.toTypedArray()
    }
  }

  fun getOffer(contentfulId: String?): Offer? {
    // The first offer whose "id" attribute matches wins; a null id or no match gives null.
    contentfulId?.let {
      mOffers
          .filter { it.attrs()["id"] == contentfulId }
          .forEach { return Offer(it) }
    }
    return null
  }

  fun getListedMessages(): Array<Message> {
    return when {
      mMessages.isEmpty() -> emptyArray()
      else -> {
        // The removal check is repeated because saveList checked removals only at load time, and
        // messages can be removed after that.
        val messages = mMessages
            .filter { Message.isListed(it) == true }
            .filter { !Prefs.isARemovedMessage(it) }
            .sortedBy { it.getAttribute<String>("createdAt") }
            .map { Message(it) }.toTypedArray()
        // Sorted ascending by the ISO-8601 createdAt, then reversed, so the newest message comes first.
        messages.reverse()
        messages
      }
    }
  }

  fun getMessage(contentfulId: String?): Message? {
    contentfulId?.let {
      mMessages
          .filter { it.attrs()["id"] == contentfulId }
          .forEach { return Message(it) }
    }
    return null
  }

  /**
   * True when any listed message id is missing from the stored list. For example, stored ["a"]
   * with listed a and b gives true, and no listed messages gives false.
   */
  fun areThereNewMessages(): Boolean {
    val oldMessagesList = Prefs.getMessagesList()
    val messages = getListedMessages()
    when {
      messages.isEmpty() -> return false
      oldMessagesList.isEmpty() -> return true
      else -> messages.forEach { message ->
        if (!oldMessagesList.contains(message.contentfulId)) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Records nothing when no message is listed. The first id starts a new stored list. After that,
   * an id is appended only when Prefs.isNewMessage accepts it.
   */
  fun updateMessageList(contentfulId: String) {
    val oldMessagesList = Prefs.getMessagesList()
    when {
      getListedMessages().isEmpty() -> return
      oldMessagesList.isEmpty() -> Prefs.saveMessageList(arrayOf(contentfulId))
      else -> when {
        Prefs.isNewMessage(contentfulId) -> Prefs.addMessageToList(contentfulId)
        else -> return
      }
    }
  }

  fun getFeaturedItems(): Array<FeaturedItem> {
    return when {
      // Returns items newest first by date, leaving out entries whose content Prefs marks as
      // removed.
      mFeaturedList.isEmpty() -> emptyArray()
      else -> mFeaturedList
          .filter { !Prefs.isARemovedMessage(it.content) }
          .sortedByDescending { it.date }.toTypedArray()
    }
  }

  companion object {
    internal val TAG = RemoteDataController::class.java.simpleName
    /**
     * Parses the package versionName as a Float and keeps current_app_version and old_app_version
     * in Prefs. For example, with a stored current value of 2.3 and an installed 2.4, the
     * app_version_updated flag is set, old becomes 2.3 and current becomes 2.4. On the next
     * launch, current equals 2.4, so old keeps its stored 2.3. Returns 0f when the package lookup
     * fails.
     */
    fun getVersionName(activity: Activity): Float {
      val previousAppVersion: Float = Prefs.getFloat("current_app_version", "0")
      val oldAppVersion: Float = Prefs.getFloat("old_app_version", "0")
      try {
        var versionName: Float = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.toFloat()
        var newAppVersion = previousAppVersion
        when {
          // A stored current value of -1 keeps the stored old version and does not set the update
          // flag.
          previousAppVersion == -1f -> {
            versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.toFloat()
            newAppVersion = oldAppVersion
          }
          versionName != previousAppVersion -> {
            Prefs.putBoolean("app_version_updated", true)
          }
          else -> {
            newAppVersion = oldAppVersion
          }
        }
        // A pending value of -1 is replaced with the installed version.
        Prefs.putFloat("old_app_version", if (newAppVersion == -1f) versionName else newAppVersion)
        Prefs.putFloat("current_app_version", versionName)
        return versionName
      } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
      }
      return 0f
    }
    /**
     * Needs network access. This method removes the app_version_updated flag, which
     * shouldRetrieveAllContent also reads, so that flag no longer forces a content download after
     * this method has run.
     */
    fun shouldDownloadRoutes(context: Context): Boolean {
      if (!WalkLeadersApplication.isOnline(context)) return false
      if (Prefs.getBoolean("app_version_updated", "false")) {
        Prefs.remove("app_version_updated")
        return true
      }
      // cache_duration is read in seconds, because it is added to date_last_update and compared
      // with the current epoch time in seconds.
      val cachedRefreshFrequency = Engine.getInstance().remoteDataController.getRemoteConfigParameter("cache_duration").toLong()
      val nextUpdateDate = Prefs.getLong("date_last_update", "0") + cachedRefreshFrequency
      val currentTimestamp = Calendar.getInstance().timeInMillis / 1000
      Log.d(TAG, "shouldDownloadRoutes: Refresh_frequency: " + cachedRefreshFrequency)
      // For example, a last update of 1000 with a duration of 3600 makes routes due once the time
      // reaches 4600.
      return currentTimestamp == 0L || nextUpdateDate <= currentTimestamp
    }
  }
}
