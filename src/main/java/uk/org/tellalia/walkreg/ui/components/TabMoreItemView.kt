/*
 * A RelativeLayout item that inflates view_tab_more_item and fills its label and icon from the
 * customText and iconSrc attributes. After construction only the label can change, through
 * setText, because setDrawable is private.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import uk.org.tellalia.walkreg.R

class TabMoreItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?=null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    // region Initialization
    init {
        LayoutInflater.from(context).inflate(R.layout.view_tab_more_item, this, true)
        if (attrs != null) {
            // Indices into the custom_view styleable
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_view)
            try {
                val buttonText = typedArray.getText(R.styleable.custom_view_customText)
                // Styled text is a Spanned, so it is turned into a plain String.
                buttonText?.let { setText(it.toString()) }

                val drawable = typedArray.getDrawable(R.styleable.custom_view_iconSrc)
                // A missing iconSrc leaves the layout's own icon in place.
                drawable?.let { setDrawable(it) }
            } finally {
                typedArray.recycle()
            }
        }
    }
    // endregion

    // region Accessors
    private fun setDrawable(resDrawable: Drawable) {
        findViewById<ImageView>(R.id.moreItemViewIcon).setImageDrawable(resDrawable)
    }

    /**
     * Takes a String, so callers cannot pass styled text.
     */
    fun setText(text: String) {
        findViewById<TextView>(R.id.moreItemViewText).text = text
    }
    // endregion
}
