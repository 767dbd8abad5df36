package uk.org.tellalia.walkreg.ui.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    fun hideKeyboard(context: Context?, view: View) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(context: Context?) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * A touch on the view itself (not on a child that takes the touch) hides the keyboard.
     */
    fun hideKeyboardTappingOutside(context: Context, view: View) {
        view.setOnTouchListener { v, _ ->
            hideKeyboard(context, v)
            false
        }
    }
}
