/*
 * Forwards events to Firebase Analytics. eventPosted in the base class calls acceptEvent, then
 * transformEvent copies the Event into a name and Bundle, and postEvent logs them.
 */
package uk.org.tellalia.walkreg.engine.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Wrapper for Firebase Analytics
 */
class FirebaseTracker(val context: Context) : AbstractTracker<FirebaseTracker.FirebaseAnalyticsEvent>() {

  private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

  override fun postEvent(transformedEvent: FirebaseAnalyticsEvent) {
    firebaseAnalytics.logEvent(transformedEvent.name, transformedEvent.bundle)
  }

  override fun transformEvent(event: Event): FirebaseAnalyticsEvent {
    return FirebaseAnalyticsEvent(event)
  }

  /**
   * A SCREEN_VIEW lacking an activity or a "screen_name" param is dropped silently, since false is
   * returned either way.
   */
  override fun acceptEvent(event: Event, activity: Activity?): Boolean {
    if (event.eventType == EventType.SCREEN_VIEW) {
      if (activity != null)
        event.params?.get("screen_name")?.apply {
          firebaseAnalytics.setCurrentScreen(activity, this, null)
        }
      // NOTE - screen views are handled here so return false
      return false
    }
    return true
  }

  class FirebaseAnalyticsEvent(event: Event) {
    val bundle: Bundle = Bundle()
    val name: String

    init {
      if (event.params != null) {
        // Every param is stored as a string value; with null params the bundle stays empty.
        for (entry in event.params.entries) {
          bundle.putString(entry.key, entry.value)
        }
      }
      name = event.eventType.eventName
    }
  }
}
