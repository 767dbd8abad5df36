/*
 * Wraps an AlertDialog.Builder: callers create it through newInstance, optionally set the two
 * listeners and cancelable, then call show, which builds and shows a new dialog each time.
 */
package uk.org.tellalia.walkreg.ui.components

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/**
 * Alert with a title, a message and one button, or two when the second copy is not empty. Each
 * button runs its listener, if set, and closes the alert.
 */
class CustomAlertDialog private constructor(private val activity: FragmentActivity?, private val title: String,
                                            private val message: String, private val firstCopy: String,
                                            private val secondCopy: String) {

    private var firstListener: AlertDialogCallback? = null
    private var secondaryListener: AlertDialogCallback? = null
    /**
     * Copied into the builder when show runs, so it must be set before then.
     */
    private var cancelable = true

    fun setFirstButtonListener(listener: AlertDialogCallback) {
        firstListener = listener
    }

    fun setSecondaryButtonListener(listener: AlertDialogCallback) {
        secondaryListener = listener
    }

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun show() {
        // A null activity throws NullPointerException here.
        val builder = AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(firstCopy) { _, _ -> firstListener?.callback() }
        if (secondCopy.isNotEmpty()) {
            builder.setNegativeButton(secondCopy) { _, _ -> secondaryListener?.callback() }
        }
        builder.show()
    }

    companion object {
        fun newInstance(activity: FragmentActivity?, title: String, message: String, firstCopy: String, secondCopy: String) =
                CustomAlertDialog(activity, title, message, firstCopy, secondCopy)
    }
}
