/*
 * Builds one Room database per process for the Preferences table and hands out its DAO through a
 * lazily created, shared instance.
 */
package uk.org.tellalia.walkreg.engine.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Preferences::class], version = 1, exportSchema = false)
abstract class AppLocalDatabase : RoomDatabase() {
    abstract fun prefsDAO(): PreferencesDAO
    companion object {
        @Volatile
        private var INSTANCE: AppLocalDatabase? = null
        fun getDatabase (context: Context): AppLocalDatabase {
            // The volatile read skips locking once the database is built; the repeat check inside
            // the lock stops two racing threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext,
                        AppLocalDatabase::class.java, "tellalia-localdb")
                        .build()
                        .also { INSTANCE = it }
            }
        }
    }
}
