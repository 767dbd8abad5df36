/*
 * Declares the suspend Room queries that add, read and delete rows of the preferences table by
 * key.
 */
package uk.org.tellalia.walkreg.engine.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PreferencesDAO {
    /**
     * A row that clashes on a key overwrites the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addPref(preference: Preferences)

    @Delete
    suspend fun removePref(preference: Preferences)

    @Query("DELETE FROM " + Preferences.TABLE_PREFERENCES + " WHERE " +
        Preferences.TAB_pref_key + " = :pKey")
    suspend fun removeKey(pKey: String?)

    @Query("SELECT " + Preferences.TAB_pref_value + " FROM " + Preferences.TABLE_PREFERENCES + " WHERE " +
        Preferences.TAB_pref_key + " = :pKey")
    /**
     * Yields null when no row matches, including when pKey is null.
     */
    suspend fun getValue(pKey: String?): String?

    @Query("DELETE FROM " + Preferences.TABLE_PREFERENCES)
    suspend fun clearPreferences()

}
