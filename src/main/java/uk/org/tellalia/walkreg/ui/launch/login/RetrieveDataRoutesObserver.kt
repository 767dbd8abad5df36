/*
 * Handles the routes download, the last step of the login chain, by running setup on each route,
 * storing the routes and recording the update time. Every outcome of onNext and onError moves the
 * app to the next screen and then stores the access token from the credentials that
 * RetrieveDataObserver carries. Bundled routes are loaded as a fallback only when no routes are
 * stored.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import android.util.Log

import rx.Observer

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutesResponse
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.DateUtils

internal class RetrieveDataRoutesObserver(private val observer: RetrieveDataObserver) : Observer<RoutesResponse> {

    override fun onCompleted() {
        Log.d(observer.presenter.TAG, "getAllRoutesRemotely: It was successful")
    }

    /**
     * This path loads bundled routes only when none exist, then leaves the login screen and, as
     * onNext does, stores the access token.
     */
    override fun onError(e: Throwable?) {
        Log.d(observer.presenter.TAG, "getAllRoutesRemotely: something went wrong = " + e?.message)
        if (Engine.instance.tellaliaDataController.getAllRoutes().isNullOrEmpty()) {
            Log.d(observer.presenter.TAG, "getAllRoutesRemotely: Getting the routes from the file")
            Engine.instance.tellaliaDataController.getRoutesFromRaw()
        }
        observer.presenter.view.goToNextScreen()
        observer.credentials.accessToken?.let { Engine.instance.authController.setUserAccessToken(it) }
    }

    override fun onNext(retrofitResponse: RoutesResponse?) {
        val presenter = observer.presenter
        if (retrofitResponse != null) {
            try {

                var routesList = retrofitResponse.tellalia.routesList.toList()

                for (rp in routesList) {
                    // Each route is set up before the whole list is stored.
                    rp.setup()
                }

                Log.d(presenter.TAG, "getAllRoutesRemotely: We saved " + routesList.size + " routes from the " + retrofitResponse.tellalia.routesList.size + " on the feed")

                Engine.instance.tellaliaDataController.setJSONRoutes(routesList)

                // Stored in seconds, so 90,500 ms becomes 90; only a successfully parsed download
                // updates this value.
                Prefs.putLong("date_last_update", DateUtils.getNowInMillis() / 1000)

                presenter.view.goToNextScreen()

            } catch (e: Exception) {

                // Navigation happens before any fallback to bundled routes is loaded.
                presenter.view.goToNextScreen()

                Log.d(presenter.TAG, "getAllRoutesRemotely: something went wrong = " + e)

                if (Engine.instance.tellaliaDataController.getAllRoutes().isNullOrEmpty()) {
                    Log.d(presenter.TAG, "getAllRoutesRemotely: Getting the routes from the file")
                    Engine.instance.tellaliaDataController.getRoutesFromRaw()                }
            }
        } else {
            Log.d(presenter.TAG, "getAllRoutesRemotely: The call didn't return any result")
            presenter.view.goToNextScreen()
        }
        // Runs after every onNext branch, even when the response was null or failed to parse.
        observer.credentials.accessToken?.let { Engine.instance.authController.setUserAccessToken(it) }
    }
}
