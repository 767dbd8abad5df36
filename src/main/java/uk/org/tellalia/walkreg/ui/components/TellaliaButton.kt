/*
 * A configurable button view built from the view_tellalia_button layout, whose children are a
 * background image, a shadow, a centre icon, a text label inside a container, and left and right
 * icons. The init block reads custom XML attributes in a fixed order and pushes each one into
 * those children, often through the same public setters that code can call later. The centre icon
 * and the text are shown one at a time: setText hides the icon and setIcon hides the text. A login
 * flag set in XML swaps the background, removes the shadow and changes the text colours that
 * setEnabled uses.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import uk.org.tellalia.walkreg.R

class TellaliaButton
@JvmOverloads
constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttr) {
    // Set only from XML in init; setEnabled reads it to pick the disabled text colour.
    private var isLoginButton: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_tellalia_button, this, true)

        // With no attribute set, for example when built from code, nothing is configured beyond
        // inflation, so the shadow, font and text size stay as the layout defines them.
        if (attributeSet != null) {
            // The typed array must be recycled, so all reads sit inside try, with recycle in
            // finally.
            val ta = context.obtainStyledAttributes(attributeSet, R.styleable.custom_view)
            try {
                val buttonTextString = ta.getText(R.styleable.custom_view_customText)
                if (buttonTextString != null) {
                    setText(buttonTextString)
                }

                // left button icon on layout XML?
                val leftButtonIcon = ta.getText(R.styleable.custom_view_leftIcon)
                // The attribute is read as text, so only the exact string "true" applies these
                // fixed pixel-sized params. Any other value leaves the icon's params from the
                // layout.
                if (leftButtonIcon != null &&
                        leftButtonIcon == "true") {
                    val iconParams = RelativeLayout.LayoutParams(30, 30)
                    iconParams.marginStart = 10
                    iconParams.addRule(CENTER_VERTICAL)
                    val imageView = findViewById<ImageView>(R.id.tellaliaButtonLeftIcon)
                    imageView.layoutParams = iconParams
                }
                //Set button icon is available as XML as custom attribute
                val buttonIcon = ta.getDrawable(R.styleable.custom_view_iconSrc)
                // This runs after setText, so when both customText and iconSrc are given the icon
                // wins: setText hid the icon, then this block shows it and hides the text.
                if (buttonIcon != null) {
                    val imageView = findViewById<ImageView>(R.id.tellaliaButtonIcon)
                    imageView.visibility = View.VISIBLE
                    val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
                    textView.visibility = View.GONE
                    findViewById<ImageView>(R.id.tellaliaButtonIcon).setImageDrawable(buttonIcon)
                }

                //Set button background is available as XML as custom attribute
                val buttonBackground = ta.getDrawable(R.styleable.custom_view_buttonBackground)
                if (buttonBackground != null) {
                    setButtonBackground(buttonBackground)
                }
                //Set button LEFT Icon is available as XML as custom attribute - set text container params
                val leftIconSource = ta.getDrawable(R.styleable.custom_view_leftIconSrc)
                if (leftIconSource != null) {
                    setLeftIcon(leftIconSource)
                }
                //Set button RIGHT Icon is available as XML as custom attribute - set text container params
                val rightIconSource = ta.getDrawable(R.styleable.custom_view_rightIconSrc)
                // Same display steps as setLeftIcon, but the text container gets the "left"
                // variant of the params, which sets an end margin instead of a start margin.
                if (rightIconSource != null) {
                    val imageView = findViewById<ImageView>(R.id.tellaliaButtonRightIcon)
                    imageView.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.tellaliaButtonRightIcon).scaleType =
                            ImageView.ScaleType.CENTER_CROP
                    findViewById<ImageView>(R.id.tellaliaButtonRightIcon).setImageDrawable(rightIconSource)
                    val txtLayout =
                            findViewById<RelativeLayout>(R.id.tellaliaButtonTextContainer)
                    txtLayout.layoutParams = this.applyLayoutParams("left")
                }

                //Set text font style as custom attribute
                var font: Typeface? = null
                // Example: "medium" gives bold and "regular" gives the default face. Any other
                // value, or a missing attribute, leaves font null, and the check below falls back
                // to bold.
                when (ta.getString(R.styleable.custom_view_buttonFont)) {
                    "medium" -> font = Typeface.DEFAULT_BOLD
                    "regular" -> font = Typeface.DEFAULT
                }


                if (font == null) {
                    font = Typeface.DEFAULT_BOLD
                }
                val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
                textView.typeface = font

                //Set Shadow as custom attribute
                val showShadow = ta.getBoolean(R.styleable.custom_view_showShadow, true)
                setShadow(showShadow)

                //Set if button uses the login style as custom attribute
                val loginButton = ta.getBoolean(R.styleable.custom_view_loginButton, false)
                // The login style is applied last, so its GONE shadow overrides the visibility
                // that showShadow just set.
                this.isLoginButton = loginButton
                val textView1 = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
                // The textSize setter treats the float as sp and defaults to 18 when the attribute
                // is absent. Uniform autosizing is switched on right after, which lets the view
                // scale the text to fit its bounds.
                textView1.textSize = ta.getFloat(R.styleable.custom_view_customTextSize, 18f)
                TextViewCompat.setAutoSizeTextTypeWithDefaults(findViewById(R.id.tellaliaButtonText),
                        TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                if (this.isLoginButton) {
                    this.applyLoginStyle()
                }

            } finally {
                ta.recycle()
            }
        }
    }

    // Swaps in the login selector, using the same foreground/background split as
    // setButtonBackground, and hides the shadow with GONE so it takes no space. A later
    // setEnabled(true) calls setShadow, which makes the shadow VISIBLE again.
    private fun applyLoginStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.ramblerButtonBackground).foreground = context.getDrawable(R.drawable.view_tellalia_login_button_selector)
        } else {
            findViewById<ImageView>(R.id.ramblerButtonBackground).background =
                    ResourcesCompat.getDrawable(context.resources, R.drawable.view_tellalia_login_button_selector, null)
        }
        findViewById<ImageView>(R.id.ramblerButtonShadow).visibility = View.GONE;
    }

    // Builds fresh params for the text container: full width between the background and the left
    // icon, centred vertically. Only "right" gets the start margin. Any other string, including
    // "left", takes the else branch and gets the same value as an end margin.
    private fun applyLayoutParams(direction: String): RelativeLayout.LayoutParams {
        val leftIconParams: RelativeLayout.LayoutParams
        if (direction == "right") {
            leftIconParams =
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT)
            leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL)
            leftIconParams.addRule(RelativeLayout.START_OF, R.id.tellaliaButtonLeftIcon)
            leftIconParams.addRule(RelativeLayout.END_OF, R.id.ramblerButtonBackground)
            leftIconParams.marginStart =
                    resources.getDimension(R.dimen.tellalia_button_start).toInt()
        } else {
            leftIconParams =
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT)
            leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL)
            leftIconParams.addRule(RelativeLayout.START_OF, R.id.tellaliaButtonLeftIcon)
            leftIconParams.addRule(RelativeLayout.END_OF, R.id.ramblerButtonBackground)
            leftIconParams.marginEnd =
                    resources.getDimension(R.dimen.tellalia_button_start).toInt()
        }
        return leftIconParams
    }

    // Null text clears the label. The centre icon is hidden, but the text view is not made visible
    // here, so after setIcon the label stays GONE.
    fun setText(text: CharSequence?) {
        val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
        textView.text = text
        val icon = findViewById<ImageView>(R.id.tellaliaButtonIcon)
        icon.visibility = View.GONE
    }

    // Returns the label's current text as a String, even while the label is hidden.
    fun getText(): String {
        val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
        return textView.text.toString()
    }

    // The value goes straight to setTextColor, so it is used as a colour value and is not looked
    // up as a resource.
    fun setButtonTextColor(colorId: Int) {
        findViewById<AppCompatTextView>(R.id.tellaliaButtonText).setTextColor(colorId)
    }

    fun setIcon(icon: Drawable) {
        val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
        textView.visibility = View.GONE
        val imageView = findViewById<ImageView>(R.id.tellaliaButtonIcon)
        imageView.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.tellaliaButtonIcon).setImageDrawable(icon)
    }

    // INVISIBLE keeps the icon's space in the layout, unlike the GONE that setText uses.
    fun setIconHidden(hidden: Boolean) {
        val imageView = findViewById<ImageView>(R.id.tellaliaButtonIcon)
        imageView.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }

    // Foreground is a View property from API 23. Older versions replace the background image
    // view's background instead, so the drawable sits under the image rather than over it.
    fun setButtonBackground(background: Drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.ramblerButtonBackground).foreground = background
        } else {
            findViewById<ImageView>(R.id.ramblerButtonBackground).background = background
        }
    }

    // Uses the "right" params, which give the text container a start margin after the left icon.
    fun setLeftIcon(leftIcon: Drawable) {
        val icon = findViewById<ImageView>(R.id.tellaliaButtonLeftIcon)
        icon.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.tellaliaButtonLeftIcon).scaleType =
                ImageView.ScaleType.CENTER_CROP
        findViewById<ImageView>(R.id.tellaliaButtonLeftIcon).setImageDrawable(leftIcon)
        val txtLayout = findViewById<RelativeLayout>(R.id.tellaliaButtonTextContainer)
        txtLayout.layoutParams = this.applyLayoutParams("right")
    }

    private fun setShadow(onOff: Boolean) {
        val imageView = findViewById<ImageView>(R.id.ramblerButtonShadow)
        imageView.visibility = if (onOff) View.VISIBLE else View.INVISIBLE
    }

    // Clicks are taken from the background child rather than this layout. setEnabled disables that
    // same child, which stops these clicks from firing.
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        findViewById<View>(R.id.ramblerButtonBackground).setOnClickListener(onClickListener)
    }

    // super.setEnabled is not called, so this layout's own enabled state is left as it was.
    // Example: setEnabled(false) on a normal button sets alpha 0.5, hides the shadow and turns the
    // text ocean, while a login button turns lightGrey. Enabling restores alpha 1, shows the
    // shadow and sets white text in both cases.
    override fun setEnabled(enabled: Boolean) {
        findViewById<View>(R.id.ramblerButtonBackground).isEnabled = enabled
        findViewById<View>(R.id.tellaliaButton).alpha = if (enabled) 1.0f else 0.5f

        setShadow(enabled)

        if (this.isLoginButton) {
            val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
            val color = if (enabled) android.R.color.white else R.color.lightGrey
            textView.setTextColor(
                    ResourcesCompat.getColor(resources, color, null))

        } else {
            val textView = findViewById<AppCompatTextView>(R.id.tellaliaButtonText)
            textView.setTextColor(
                    ResourcesCompat.getColor(resources, if (enabled) android.R.color.white else R.color.ocean, null))
        }
    }
}
