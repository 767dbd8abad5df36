/*
 * Sets up process-wide services when the app process starts and keeps the Application reachable
 * from static code. onCreate stores the instance first, then starts Firebase, the ThreeTen
 * time-zone data and the notification channel, and builds the Engine last. The companion offers
 * the stored instance, plus helpers for connectivity and crash logging.
 */
package uk.org.tellalia.walkreg

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen

import uk.org.tellalia.walkreg.engine.Engine

class WalkLeadersApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Stored before anything else so that code run from the steps below can already read
        // instance.
        app = this
        // Reads the Firebase options from the string resources.
        FirebaseApp.initializeApp(this)
        AndroidThreeTen.init(this)
        createNotificationChannel()
        // Comes last, so the services started above are in place before any controller is built.
        Engine.init(this)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8 (API 26); on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(getString(R.string.notification_channel_id),
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        private lateinit var app: WalkLeadersApplication

        @get:JvmName("instance")
        val instance: WalkLeadersApplication
            get() = app

        @JvmStatic
        fun getInstance(): WalkLeadersApplication = app

        @JvmStatic
        fun isOnline(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null active network counts as offline.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

        @JvmStatic
        fun logCrash(tag: String, msg: String) {
            Log.e(tag, msg)
            // Besides logcat, the line is added to the log that Crashlytics attaches to its next
            // crash report.
            FirebaseCrashlytics.getInstance().log("$tag: $msg")
        }
    }
}
