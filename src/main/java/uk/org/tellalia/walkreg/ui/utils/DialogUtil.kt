/*
 * Static helpers for showing toasts and CustomAlertDialog prompts, and for reading the default
 * display's pixel size. The shorter showAlert delegates to the full one with no callbacks.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.CustomAlertDialog

class DialogUtil {

  companion object {

    fun showToast(context: Context, message : String, length : Int = Toast.LENGTH_LONG)  {
      val toast = Toast.makeText(context, message, length)
      toast.show()
    }

    fun showAlert(activity: FragmentActivity?, title: String, message: String, firstButtonCopy: String, secondButtonCopy: String, forceAnswer: Boolean) {
      showAlert(activity, title, message, firstButtonCopy, secondButtonCopy, forceAnswer, null, null)
    }

    /**
     * Callbacks are attached only when non-null. forceAnswer true makes the dialog non-cancelable.
     * A null activity reaches newInstance, then throws at the isFinishing check. The dialog isn't
     * shown while the activity is finishing.
     */
    fun showAlert(activity: FragmentActivity?, title: String, message: String, firstButtonCopy: String, secondButtonCopy: String, forceAnswer: Boolean, firstCallback: AlertDialogCallback?, secondaryCallback: AlertDialogCallback?) {
      val dlg = CustomAlertDialog.newInstance(activity, title, message, firstButtonCopy, secondButtonCopy)
      if (null != firstCallback) {
        dlg.setFirstButtonListener(firstCallback)
      }
      if (null != secondaryCallback) {
        dlg.setSecondaryButtonListener(secondaryCallback)
      }
      dlg.setCancelable(!forceAnswer)
      if (!activity!!.isFinishing) {
        dlg.show()
      }
    }

    /**
     * Returns width then height, in pixels.
     */
    fun getScreenSize(activity: Activity): IntArray {
      val displayMetrics = DisplayMetrics()
      val windowManager: WindowManager = activity.getWindowManager()
      windowManager.defaultDisplay.getMetrics(displayMetrics)
      return intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }
  }


}
