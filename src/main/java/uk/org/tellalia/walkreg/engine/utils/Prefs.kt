/*
 * Stores app settings as text in one of two stores, chosen on every call by the OS release string:
 * a Room table reached through PreferencesDAO when that string contains "6.", otherwise the
 * SharedPreferences file "tellalia", where keys and values are Base64 text.
 * initializeSharedPreferences sets both lateinit fields, so it must run before any other call. On
 * a launch where the "updated_prefs" flag is not true it wipes every stored value and then sets
 * the flag. Typed getters parse the stored string and take their default as a string. The message
 * helpers keep comma-joined ids under "message_list" and "message_removed_list", and the first
 * list is filtered by the second.
 */
package uk.org.tellalia.walkreg.engine.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import com.contentful.java.cda.CDAEntry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import uk.org.tellalia.walkreg.engine.room.AppLocalDatabase
import uk.org.tellalia.walkreg.engine.room.Preferences
import uk.org.tellalia.walkreg.engine.room.PreferencesDAO

object Prefs {
    private val TAG = Prefs::class.java.simpleName
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var localDatabase: PreferencesDAO

    fun initializeSharedPreferences(context: Context) {
        sharedPrefs = context.getSharedPreferences("tellalia", Context.MODE_PRIVATE)
        localDatabase = AppLocalDatabase.getDatabase(context).prefsDAO()

        // The flag's key is not encoded on the SharedPreferences path, unlike every other key.
        // getBoolean throws ClassCastException when the flag was saved as a string, so the code
        // falls back to getString.
        val isPrefsUpdated: String? = if (isMarshmallow()) {
            runBlocking { localDatabase.getValue("updated_prefs") }
        } else {
            try {
                sharedPrefs.getBoolean("updated_prefs", false).toString()
            } catch (e: ClassCastException) {
                sharedPrefs.getString("updated_prefs", "false")
            }
        }
        // A null or empty flag, or any text other than "true" in any letter case, leads to a full
        // wipe. For example, "false" clears everything and then writes the flag.
        if (isPrefsUpdated.isNullOrEmpty() || !isPrefsUpdated.toBoolean()) {
            clear()
            if (isMarshmallow()) {
                // This insert is launched and not awaited. The blocking clear() above has already
                // finished, so the wipe can't delete the new flag.
                GlobalScope.launch {
                    localDatabase.addPref(
                        Preferences(
                            "updated_prefs",
                            "true"
                        )
                    )
                }
            } else {
                val editor = sharedPrefs.edit()
                editor.putBoolean("updated_prefs", true)
                // commit writes to disk before returning, unlike the apply calls used by the other
                // writers.
                editor.commit()
            }
        }
    }

    // On Android 6.x preferences are kept in the local database instead of SharedPreferences.
    private fun isMarshmallow(): Boolean {
        return Build.VERSION.RELEASE.contains("6.")
    }

    // Base64 encoding only, not real encryption.
    private fun encode(input: String): String {
        return Base64.encodeToString(input.toByteArray(), Base64.DEFAULT)
    }

    private fun decode(input: String): String {
        return String(Base64.decode(input, Base64.DEFAULT))
    }

    /**
     * A missing key returns the encoded default, and decoding it gives defValue back. An empty
     * stored value returns defValue without decoding, so a missing key with default "" yields "".
     */
    fun getString(key: String, defValue: String): String {
        return if (isMarshmallow()) {
            runBlocking {
                localDatabase.getValue(key) ?: defValue
            }
        } else {
            val retValue: String? = sharedPrefs.getString(encode(key), encode(defValue))
            return if (!retValue.isNullOrEmpty()) {
                decode(retValue)
            } else defValue
        }

    }

    /**
     * toBoolean is true only for "true" in any letter case, so a default of "yes" reads as false.
     */
    fun getBoolean(key: String, defValue: String): Boolean {
        return if (isMarshmallow()) {
            runBlocking {
                localDatabase.getValue(key)?.toBoolean() ?: defValue.toBoolean()
            }
        } else {
            val retValue = sharedPrefs.getString(encode(key), encode(defValue))
            (if (!retValue.isNullOrEmpty()) {
                decode(retValue)
            } else defValue).toBoolean()
        }
    }

    /**
     * toInt throws NumberFormatException for non-integer text. For example, "1.5" saved by
     * putFloat and read here throws.
     */
    fun getInt(key: String, defValue: String): Int {
        return if (isMarshmallow()) {
            runBlocking {
                localDatabase.getValue(key)?.toInt() ?: defValue.toInt()
            }
        } else {
            val retValue = sharedPrefs.getString(encode(key), encode(defValue))
            (if (!retValue.isNullOrEmpty()) {
                decode(retValue)
            } else defValue).toInt()
        }
    }

    /**
     * Parsed the same way as getInt, with toLong and the same NumberFormatException on text that
     * is not a whole number.
     */
    fun getLong(key: String, defValue: String): Long {
        return if (isMarshmallow()) {
            runBlocking {
                localDatabase.getValue(key)?.toLong() ?: defValue.toLong()
            }
        } else {
            val retValue = sharedPrefs.getString(encode(key), encode(defValue))
            (if (!retValue.isNullOrEmpty()) {
                decode(retValue)
            } else defValue).toLong()
        }
    }

    /**
     * toFloat accepts anything putFloat or putDouble wrote, such as "1.5". Text that is not a
     * number throws.
     */
    fun getFloat(key: String, defValue: String): Float {
        return if (isMarshmallow()) {
            runBlocking {
                localDatabase.getValue(key)?.toFloat() ?: defValue.toFloat()
            }
        } else {
            val retValue = sharedPrefs.getString(encode(key), encode(defValue))
            (if (!retValue.isNullOrEmpty()) {
                decode(retValue)
            } else defValue).toFloat()
        }
    }

    fun getDouble(key: String, defValue: String): Double {
        return if (isMarshmallow()) {
            runBlocking {
                localDatabase.getValue(key)?.toDouble() ?: defValue.toDouble()
            }
        } else {
            val retValue = sharedPrefs.getString(encode(key), encode(defValue))
            (if (!retValue.isNullOrEmpty()) {
                decode(retValue)
            } else defValue).toDouble()
        }
    }

    /**
     * The database write runs in a launched coroutine, so a read that follows at once may still
     * see the old value. apply updates SharedPreferences in memory at once and writes to disk
     * later.
     */
    fun putString(key: String, value: String) {
        if (isMarshmallow()) {
            GlobalScope.launch {
                localDatabase.addPref(
                    Preferences(key, value)
                )
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(encode(key), encode(value))
            editor.apply()
        }
    }

    /**
     * The value is stored as decimal text, so it reads back through getLong.
     */
    fun putLong(key: String, value: Long) {
        if (isMarshmallow()) {
            GlobalScope.launch {
                localDatabase.addPref(
                    Preferences(key, value.toString())
                )
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(encode(key), encode(value.toString()))
            editor.apply()
        }
    }

    /**
     * Stored as decimal text, and getInt parses it back.
     */
    fun putInt(key: String, value: Int) {
        if (isMarshmallow()) {
            GlobalScope.launch {
                localDatabase.addPref(
                    Preferences(key, value.toString())
                )
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(encode(key), encode(value.toString()))
            editor.apply()
        }
    }

    /**
     * Stored as "true" or "false", which getBoolean reads back.
     */
    fun putBoolean(key: String, value: Boolean) {
        if (isMarshmallow()) {
            GlobalScope.launch {
                localDatabase.addPref(
                    Preferences(key, value.toString())
                )
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(encode(key), encode(value.toString()))
            editor.apply()
        }
    }

    /**
     * Float.toString text such as "1.5" parses back through getFloat or getDouble.
     */
    fun putFloat(key: String, value: Float) {
        if (isMarshmallow()) {
            GlobalScope.launch {
                localDatabase.addPref(
                    Preferences(key, value.toString())
                )
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(encode(key), encode(value.toString()))
            editor.apply()
        }
    }

    /**
     * Stored as Double.toString text, which getDouble reads back.
     */
    fun putDouble(key: String, value: Double) {
        if (isMarshmallow()) {
            GlobalScope.launch {
                localDatabase.addPref(
                    Preferences(key, value.toString())
                )
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.putString(encode(key), encode(value.toString()))
            editor.apply()
        }
    }

    fun remove(key: String) {
        if (isMarshmallow()) {
            // Waits for the removal, so a write that follows can't be overtaken by it.
            runBlocking {
                localDatabase.removeKey(key)
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.remove(encode(key))
            editor.apply()
        }
    }

    /**
     * On the SharedPreferences path this also deletes the "updated_prefs" flag, so the next
     * initialization wipes again. The database path blocks until every row is cleared.
     */
    fun clear() {
        if (isMarshmallow()) {
            runBlocking {
                localDatabase.clearPreferences()
            }
        } else {
            val editor = sharedPrefs.edit()
            editor.clear()
            editor.apply()
        }
    }

    /**
     * The text is split only when a comma occurs after the first character, and trailing empty
     * pieces are dropped, so "a,b," gives ["a","b"]. Text without a comma becomes one trimmed
     * entry. Any entry found in the removed list is left out, and that list is read again for each
     * entry.
     */
    fun getMessagesList(): Array<String> {
        val messages = getString("message_list", "")
        if (messages.isEmpty())
            return emptyArray()
        return (if (messages.indexOf(",") > 0)
            messages.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        else
            arrayOf(messages.trim { it <= ' ' }))
            .filter { message -> !getRemovedMessagesList().contains(message) }
            .toTypedArray()
    }

    /**
     * newList must not be empty: with no items the builder is empty, the end index becomes -1, and
     * substring throws. For ["a","b"] the builder holds "a,b,", and "a,b" is saved.
     */
    fun saveMessageList(newList: Array<String>) {
        remove("message_list")
        val message = StringBuilder()
        newList.forEach { message.append(it).append(",") }
        val newMessage = message.substring(0, message.length -1)
        Log.d(TAG, "saveMessageList: new message list = $newMessage")
        putString("message_list", newMessage)
    }

    /**
     * No duplicate check is made: "a" plus "b" gives "a,b", and adding "a" again gives "a,b,a".
     */
    fun addMessageToList(newMessage: String) {
        if (newMessage.isEmpty()) return
        val messages = getString("message_list", "")
        putString("message_list", if (messages.isNotEmpty()) messages + "," + newMessage else newMessage)
    }

    /**
     * Uses the same splitting rules as getMessagesList, with no filtering.
     */
    private fun getRemovedMessagesList(): Array<String> {
        val messages = getString("message_removed_list", "")
        return if (messages.isEmpty()) emptyArray() else
            if (messages.indexOf(",") > 0)
                messages.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            else
                arrayOf(messages.trim { it <= ' ' })
    }

    /**
     * message_list is left as it is. The id only joins the removed list, which getMessagesList and
     * isARemovedMessage read.
     */
    fun removeMessageFromList(removedMessage: String) {
        if (removedMessage.isEmpty()) return
        val messages = getString("message_removed_list", "")
        putString("message_removed_list", if (messages.isNotEmpty()) messages + "," + removedMessage else removedMessage)
    }

    /**
     * contains is a substring test on the joined text, so "ab" counts as known when "abc" is
     * stored. The removed list is not checked here. An empty id returns false, and an empty list
     * returns true.
     */
    fun isNewMessage(contentfulId: String): Boolean {
        if (contentfulId.isEmpty()) return false
        val messages = getString("message_list", "")
        return messages.isEmpty() || !messages.contains(contentfulId)
    }

    /**
     * Array.contains compares whole entries, so the entry's "id" attribute must match one stored
     * id exactly.
     */
    fun isARemovedMessage(item: CDAEntry): Boolean {
        return getRemovedMessagesList().contains(item.getAttribute("id"))
    }
}
