/*
 * Receives the walks download started by LoginPresenter.retrieveData, normalises and stores the
 * walks, then either leaves the login screen or chains a routes download.
 * RetrieveDataRoutesObserver gets this object so it can reach the presenter and the credentials.
 * On a stream error, bundled walks are loaded only if none are stored, and the app moves straight
 * to the next screen without fetching routes.
 */
package uk.org.tellalia.walkreg.ui.launch.login

import android.util.Log

import com.auth0.android.result.Credentials

import rx.Observer

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkProperties
import uk.org.tellalia.walkreg.engine.controllers.RemoteDataController

internal class RetrieveDataObserver(val presenter: LoginPresenter, val credentials: Credentials) : Observer<List<WalkProperties>> {

    override fun onCompleted() {
        Log.d(presenter.TAG, "getAllWalksRemotely: It was successful")
    }

    override fun onError(e: Throwable?) {
        Log.d(presenter.TAG, "getAllWalksRemotely: something went wrong = " + e?.message)
        if (Engine.instance.tellaliaDataController.getAllWalks().isNullOrEmpty()) {
            Log.d(presenter.TAG, "getAllWalksRemotely: Getting the walks from the file")
            Engine.instance.tellaliaDataController.getWalksFromRaw()
        }
        presenter.view.goToNextScreen()
    }

    override fun onNext(response: List<WalkProperties>?) {
        if (response != null) {
            try {

                // Only the first response element is read, and an empty list throws here into the
                // catch below.
                var walksList = response[0].tellalia.walksList.toList()

                for (info in walksList) {
                    info.filledDateTime()
                    // A duration that is null, blank or "0" is replaced by "Unknown".
                    if (info.duration.isNullOrBlank() || info.duration == "0")
                        info.duration = "Unknown"
                }

                Log.d(presenter.TAG, "getAllWalksRemotely: We saved " + walksList.size + " walks from the " + response[0].tellalia.walksList.size + " on the feed")

                Engine.instance.tellaliaDataController.setJSONWalks(walksList)
            } catch (e: Exception) {

                Log.d(presenter.TAG, "getAllWalksRemotely: something went wrong = " + e)

                // Error C27 appears only when no walks are stored at all, and the flow still
                // continues to the routes step.
                if (Engine.instance.tellaliaDataController.getAllWalks().isNullOrEmpty()) {
                    Log.d(presenter.TAG, "getAllWalksRemotely: Getting the walks from the file")
                    presenter.showLoginError("C27")                 }
            }
        } else {
            Log.d(presenter.TAG, "getAllWalksRemotely: The call didn't return any result")
            // After showing code "9", execution still falls through to the routes step below.
            presenter.showLoginError("9")        }

        presenter.view.setLoadingText("Refreshing Routes..")

        // The route download is skipped only when shouldDownloadRoutes is false and routes are
        // already loaded.
        if (!RemoteDataController.shouldDownloadRoutes(presenter.context) && Engine.instance.tellaliaDataController.getAllRoutes()?.isNotEmpty() ?: false) {
            presenter.view.goToNextScreen()
        } else {
            // Passing this observer gives the routes step access to the presenter and the
            // credentials.
            Engine.instance.tellaliaDataController.getAllRoutesRemotely().subscribe(RetrieveDataRoutesObserver(this))
        }
    }
}
