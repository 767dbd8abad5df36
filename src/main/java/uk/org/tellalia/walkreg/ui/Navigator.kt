/*
 * Navigation that MainActivity provides: swapping root and detail fragments, going back, selecting
 * tabs, opening login, logging out, and opening the browser or image viewer.
 */
package uk.org.tellalia.walkreg.ui

import androidx.fragment.app.Fragment

interface Navigator {
    fun switchFragment(fragment: Fragment)
    fun switchDetailsFragment(fragment: Fragment, enterAnim :Int, exitAnim :Int)
    fun goToLogin()
    fun logOutUser()
    fun launchBrowser(url: String)
    fun openImageViewer()
    fun navigateBack()
    fun performClick(tabNumber:Int)
}
