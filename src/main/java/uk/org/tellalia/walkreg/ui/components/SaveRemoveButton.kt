/*
 * A two-state button that inflates the shared view_tellalia_button layout and switches its label,
 * text colour, text size, left icon and background between a save look and a remove look. Callers
 * set mode, and its setter pushes every visual change into the inflated child views before
 * recording the new state. Clicks are routed to the background child view, so the listener belongs
 * to that child and not to this layout.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import uk.org.tellalia.walkreg.R

class SaveRemoveButton
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attributeSet, defStyleAttr) {

    // The two visual states; each one maps to a fixed label, colour, text size, left icon and
    // background in the mode setter.
    enum class Mode { SAVE, REMOVE }

    // Backing state for mode. It starts as SAVE, but the init block still assigns mode so that the
    // SAVE visuals are actually applied to the views.
    private var mMode: Mode = Mode.SAVE

    var mode: Mode
        get() = mMode
        set(newMode) {
            // Every assignment re-applies all visuals, even when newMode equals the current mode,
            // because there is no early return. Text sizes come from getDimension, which already
            // yields pixels, so COMPLEX_UNIT_PX is used to avoid scaling them twice.
            when (newMode) {
                Mode.SAVE -> {
                    findViewById<AppCompatTextView>(R.id.tellaliaButtonText).text = "Save"
                    findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
                            .setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                    findViewById<AppCompatTextView>(R.id.tellaliaButtonText).setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            resources.getDimension(R.dimen.tellalia_button_textsize),
                    )
                    // A drawable lookup that returns null is skipped by let, which leaves the
                    // previous icon or background in place.
                    ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.tab_walking_savedwalks_btn,
                            null
                    )?.let { setLeftIcon(it) }

                    ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.view_tellalia_primary_button_selector,
                            null
                    )?.let { setCustomBackground(it) }
                }

                // REMOVE puts ocean text at the smaller dimension on the white selector, the
                // reverse of SAVE's white text on the primary selector.
                Mode.REMOVE -> {
                    findViewById<AppCompatTextView>(R.id.tellaliaButtonText).text = "Remove"
                    findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
                            .setTextColor(ResourcesCompat.getColor(resources, R.color.ocean, null))
                    findViewById<AppCompatTextView>(R.id.tellaliaButtonText).setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            resources.getDimension(R.dimen.tellalia_button_textsize_small),
                    )
                    ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.tab_walking_removeroute_btn,
                            null
                    )?.let { setLeftIcon(it) }
                    ResourcesCompat.getDrawable(resources,
                            R.drawable.view_tellalia_white_button_selector, null)?.let { setCustomBackground(it) }
                }
            }
            // The state is stored only after the views are updated, and invalidate then requests a
            // redraw.
            mMode = newMode
            this.invalidate()
        }

    init {
        // Reuses the TellaliaButton layout. The centre and right icons are hidden because only the
        // left icon is used here.
        LayoutInflater.from(context).inflate(R.layout.view_tellalia_button, this, true)

        // Inflation must come before these lookups and before the mode assignment below, because
        // both find children of the inflated layout.
        findViewById<ImageView>(R.id.tellaliaButtonIcon).visibility = View.GONE
        findViewById<ImageView>(R.id.tellaliaButtonRightIcon).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tellaliaButtonText).typeface = Typeface.DEFAULT_BOLD

        mode = Mode.SAVE
    }

    // Shows the left icon and re-anchors the text container beside it. The mode setter calls this
    // on every change, so the container's layout params are rebuilt each time.
    fun setLeftIcon(icon: Drawable) {
        findViewById<ImageView>(R.id.tellaliaButtonLeftIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.tellaliaButtonLeftIcon).scaleType =
                ImageView.ScaleType.CENTER_CROP
        findViewById<ImageView>(R.id.tellaliaButtonLeftIcon).setImageDrawable(icon)

        val txtLayout = findViewById<RelativeLayout>(R.id.tellaliaButtonTextContainer)
        // Same rules and start margin as TellaliaButton's "right" layout.
        txtLayout.layoutParams =
                RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                        .apply {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.START_OF, R.id.tellaliaButtonLeftIcon)
                            addRule(RelativeLayout.END_OF, R.id.ramblerButtonBackground)
                            marginStart = resources.getDimension(R.dimen.tellalia_button_start).toInt()
                        }
    }

    // View.setForeground exists from API 23, so newer devices draw the selector over the
    // background image view. Older ones set it as that view's background instead.
    fun setCustomBackground(backGround: Drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.ramblerButtonBackground).foreground = backGround
        } else {
            findViewById<ImageView>(R.id.ramblerButtonBackground).background = backGround
        }
    }

    // The listener is attached to the background child instead of this layout, so clicks are
    // handled on the view that shows the selector drawable.
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<View>(R.id.ramblerButtonBackground).setOnClickListener(l)
    }
}
