/*
 * Room entity for a key–value table, with one row per key and a value that may be null.
 */
package uk.org.tellalia.walkreg.engine.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored preference: a unique key and its value.
 */
@Entity(tableName = Preferences.TABLE_PREFERENCES)
data class Preferences(
    @PrimaryKey
    @ColumnInfo(name = TAB_pref_key)
    val key: String,
    @ColumnInfo(name = TAB_pref_value)
    val value: String?
) {
    /**
     * The constants are const so they can appear in the annotations above.
     */
    companion object {
        const val TABLE_PREFERENCES = "preferences"
        const val TAB_pref_key = "pref_key"
        const val TAB_pref_value = "pref_value"
    }
}
