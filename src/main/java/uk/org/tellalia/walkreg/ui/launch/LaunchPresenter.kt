package uk.org.tellalia.walkreg.ui.launch

import androidx.fragment.app.FragmentActivity

import uk.org.tellalia.walkreg.engine.Engine

class LaunchPresenter(val view: LaunchContract.LaunchView) : LaunchContract.LaunchPresenter {

  init {
    // The settings are fetched first; the view then loads the CMS content.
    Engine.getInstance().remoteDataController.fetchRemoteConfig().subscribe { view.retrieveRemoteConfig() }
  }

  /**
   * True when the installed version is below the settings' minimum_app_version.
   */
  override fun isAppUpdateRequired(activity: FragmentActivity?): Boolean {
    val minimumVersion = Engine.getInstance().remoteDataController.getRemoteConfigParameter("minimum_app_version").toFloatOrNull() ?: return false
    val installedVersion = activity?.packageManager?.getPackageInfo(activity.packageName, 0)?.versionName?.toFloatOrNull() ?: return false
    return installedVersion < minimumVersion
  }
}
