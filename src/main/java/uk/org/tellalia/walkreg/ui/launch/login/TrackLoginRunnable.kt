/*
 * Sends a login analytics event through the engine; successLogin runs it on the UI thread.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory

internal object TrackLoginRunnable : Runnable {
    override fun run() {
        Engine.instance.analyticsController.trackEvent(EventFactory.login())
    }
}
