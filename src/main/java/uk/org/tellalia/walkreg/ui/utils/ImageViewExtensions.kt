/*
 * Defers f until a layout pass gives the ImageView a non-zero size, runs it once, then unregisters
 * the listener.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.view.ViewTreeObserver
import android.widget.ImageView

inline fun ImageView.afterMeasured(crossinline f: ImageView.() -> Unit) {
  viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
      if (measuredWidth > 0 && measuredHeight > 0) {
        f()
        viewTreeObserver.removeOnGlobalLayoutListener(this)
      }
    }
  })
}
