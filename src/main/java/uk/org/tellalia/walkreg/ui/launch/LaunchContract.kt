/*
 * Launch-screen contract: the view fetches remote config and shows errors, and the presenter
 * decides whether an update is forced.
 */
package uk.org.tellalia.walkreg.ui.launch

import androidx.fragment.app.FragmentActivity

interface LaunchContract {
  interface LaunchView {
    fun retrieveRemoteConfig()
    fun showErrorMessage(message: String)
  }

  interface LaunchPresenter {
    fun isAppUpdateRequired(activity: FragmentActivity?): Boolean
  }
}
