/*
 * Inflates view_list_item into this RelativeLayout to make a row whose label is bold and whose
 * checkbox starts checked. Later calls only change the label text.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import uk.org.tellalia.walkreg.R

class ListItemView @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attributeSet, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_list_item, this, true)
        val oView = findViewById<TextView>(R.id.listItemViewText)
        oView.typeface = Typeface.DEFAULT_BOLD
        val oCheckbox = findViewById<CheckBox>(R.id.listItemViewCheckBox)
        oCheckbox.isChecked = true
    }

    /**
     * Looks up the label view again on each call instead of keeping a reference, and leaves the
     * checkbox as it is.
     */
    fun setText(name: String) {
        val oView = findViewById<TextView>(R.id.listItemViewText)
        oView.text = name
    }
}
