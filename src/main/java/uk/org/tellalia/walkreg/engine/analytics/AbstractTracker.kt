package uk.org.tellalia.walkreg.engine.analytics

import android.app.Activity
import android.util.Log

import uk.org.tellalia.walkreg.engine.controllers.AnalyticsController

/**
 * Base class for classes which send notifications of Analytics Events to analytics tracking
 * services.
 *
 * @param E the event type of the Analytics package being wrapped
 */
abstract class AbstractTracker<E> : AnalyticsController.Observer {

  // implementation for AnalyticsController.Observer.eventPosted()
  override fun eventPosted(event: Event, activity: Activity?) {
    // acceptEvent runs first and may handle the event itself. Only when it returns true is the
    // event transformed and posted, so a rejected event is never converted.
    if (acceptEvent(event, activity)) {
      postEvent(transformEvent(event))
    }
  }

  // override to send notification of the transformed event
  protected abstract fun postEvent(transformedEvent: E)

  // override to transform an Event into an event of the type required by the Analytics package
  protected abstract fun transformEvent(event: Event): E

  // override to return false if the event should not be notified or processed further by the
  // analytics package
  protected abstract fun acceptEvent(event: Event, activity: Activity? = null): Boolean

  private fun logEvent(event: Event) {
    Log.d("logEvent() ", "$event")
  }
}
