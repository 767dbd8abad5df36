/*
 * Compound view that inflates an icon-and-text row and fills it from the customText and iconSrc
 * XML attributes, or at run time through setText, setIcon and setLevel. setLevel maps a walk grade
 * to one of four level drawables plus a display label, then reuses setIcon and setText, so every
 * path ends in the same two child views.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo.WalkGrade

class WalkDetailView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyle: Int = 0
) : RelativeLayout(context, attributeSet, defStyle) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_walk_detail, this, true)
        attributeSet?.also {
            // Only attributes set in XML are applied, and the typed array is recycled in finally
            // even if reading one fails.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.custom_view)

            try {
                typedArray.getString(R.styleable.custom_view_customText)?.also { setText(it) }
                typedArray.getDrawable(R.styleable.custom_view_iconSrc)?.also { setIcon(it) }
            } finally {
                typedArray.recycle()
            }
        }
    }

    fun setLevel(difficulty: WalkGrade) {
        // Grades share drawables by band: level1 for unknown, easy and leisurely; level2 for
        // medium and moderate; level3 for technical, difficult and hard; level4 for strenuous.
        val iconAndName = when (difficulty) {
            WalkGrade.UNKNOWN -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level1, null), "Unknown")
            WalkGrade.EASY -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level1, null), "Easy")
            WalkGrade.LEISURELY -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level1, null), "Leisurely")
            WalkGrade.MEDIUM -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level2, null), "Medium")
            WalkGrade.MODERATE -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level2, null), "Moderate")
            WalkGrade.TECHNICAL -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level3, null), "Technical")
            WalkGrade.DIFFICULT -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level3, null), "Difficult")
            WalkGrade.HARD -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level3, null), "Hard")
            WalkGrade.STRENUOUS -> Pair(ResourcesCompat.getDrawable(resources, R.drawable.level4, null), "Strenuous")
        }

        val (icon, text) = iconAndName
        // A drawable that fails to load leaves the previous icon in place, but the label is still
        // updated.
        icon?.also { setIcon(it) }
        setText(text)
    }

    fun setText(name: String) {
        findViewById<TextView>(R.id.walkDetailViewText).also { it.text = name }
    }

    fun setIcon(icon: Drawable) {
            findViewById<ImageView>(R.id.walkDetailViewIcon).setImageDrawable(icon)
    }
}
