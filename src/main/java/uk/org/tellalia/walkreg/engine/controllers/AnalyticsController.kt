/*
 * Passes analytics events on to registered observers. trackEvent gives each event, with an
 * optional Activity, to the injected notifier through notifyAsync, and the notifier reaches the
 * observers added through addObserver.
 */
package uk.org.tellalia.walkreg.engine.controllers

import android.app.Activity
import uk.org.tellalia.walkreg.engine.analytics.Event
import uk.org.tellalia.walkreg.engine.utils.observer.Notifier
import uk.org.tellalia.walkreg.engine.utils.observer.Observable

class AnalyticsController(private val notifier: Notifier<AnalyticsController.Observer> = Notifier()) : Observable<AnalyticsController.Observer> {

    interface Observer {
        /**
         * activity defaults to null, so observers must handle events posted without an Activity.
         */
        fun eventPosted(event: Event, activity: Activity? = null)
    }

    fun trackEvent(event: Event, activity: Activity? = null) {
        notifier.notifyAsync { it.eventPosted(event, activity) }
    }

    override fun addObserver(observer: Observer) {
        notifier.addObserver(observer)
    }

    override fun removeObserver(observer: Observer) {
        notifier.removeObserver(observer)
    }

}
