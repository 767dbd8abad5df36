/*
 * Inflates view_filter_button into this frame and fills its text and icon from the customText and
 * iconSrc attributes. Callers mark the selection state with setLayout, which restyles the existing
 * children. They attach clicks with setListener, which targets the inner filter_btn_view layout.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import uk.org.tellalia.walkreg.R

class FilterButtonView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_filter_button, this, true)

        if (attributeSet != null) {
            // Styled attributes must be recycled once read, so the finally block releases them
            // even if a lookup throws.
            val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.custom_view)
            try {
                val title = typedArray.getText(R.styleable.custom_view_customText)
                // Only attributes that are present overwrite the layout, so an omitted text or
                // icon keeps the layout's default.
                title?.let {
                    findViewById<TextView>(R.id.filter_btn_view_text).text = title
                }

                val iconDrawable = typedArray.getDrawable(R.styleable.custom_view_iconSrc)
                iconDrawable?.let {
                    findViewById<ImageView>(R.id.filter_btn_view_icon).setImageDrawable(iconDrawable)
                }
            } finally {
                typedArray.recycle()
            }
        }

        invalidate()
    }

    fun setLayout(selected: Boolean) {
        // Selected shows bold text and a fully opaque icon; unselected shows normal text and the
        // icon at 30% opacity.
        if (selected) {
            findViewById<TextView>(R.id.filter_btn_view_text).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.filter_btn_view_icon).alpha = 1F
        } else {
            findViewById<TextView>(R.id.filter_btn_view_text).setTypeface(null, Typeface.NORMAL)
            findViewById<ImageView>(R.id.filter_btn_view_icon).alpha = 0.3F
        }
        invalidate()
    }

    fun setListener(listener: OnClickListener) {
        // The listener is set on the inner layout rather than on this FrameLayout itself.
        findViewById<LinearLayout>(R.id.filter_btn_view).setOnClickListener(listener)
    }
}
