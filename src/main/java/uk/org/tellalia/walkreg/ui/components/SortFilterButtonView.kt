/*
 * A FrameLayout button that inflates view_sort_filter_button and takes its label from the
 * customText attribute. It underlines that label on screens denser than the default density, and
 * setText and getText both work on the same label TextView.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import uk.org.tellalia.walkreg.R

class SortFilterButtonView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {

    // region Initialization
    init {
        LayoutInflater.from(context).inflate(R.layout.view_sort_filter_button, this, true)
        if (attrs != null) {
            // Index into the custom_view styleable
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_view)
            try {
                val buttonText = typedArray.getText(R.styleable.custom_view_customText)
                buttonText?.let { setText(buttonText) }
            } finally {
                typedArray.recycle()
            }
        }

        val metrics = resources.displayMetrics
        // DENSITY_DEFAULT is 160 dpi, so a 320 dpi screen gets the underline and a 160 dpi screen
        // does not.
        if (metrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT) {
            // Added to the existing paint flags, so anti-aliasing stays.
            findViewById<TextView>(R.id.sortFilterText)!!.paintFlags = findViewById<TextView>(R.id.sortFilterText)!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }
    // endregion

    // region Accessors
    fun setText(text: CharSequence?) {
        findViewById<TextView>(R.id.sortFilterText)!!.text = text
    }

    /**
     * Returns a plain String, so any styling spans on the label are dropped.
     */
    fun getText(): String {
        return findViewById<TextView>(R.id.sortFilterText)!!.text.toString()
    }
    // endregion
}
