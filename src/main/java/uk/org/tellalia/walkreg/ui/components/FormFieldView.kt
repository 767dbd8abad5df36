/*
 * Builds a titled input from view_form_field, configured by XML attributes for title, hint, error
 * message, title colour, validation switch and field type. The field type sets the keyboard input
 * type during init and picks the rule that isValid applies. An internal text watcher and focus
 * listener both route through updateValidation, which restyles the box only when validation was
 * enabled in XML and the box is not empty. Callers read and write the content with getText and
 * setText, and can call isValid at any time.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.utils.Constants

class FormFieldView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Only onTextChanged acts: each edit revalidates, so error styling appears or clears while the
     * user types.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateValidation()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Leaving the field shows its validation result; entering it clears the error styling, which
     * the text watcher reapplies on the next edit if the text is still invalid.
     */
    private val focusChangeListener: OnFocusChangeListener = object : OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (!hasFocus) updateValidation() else resetValidation()
        }
    }

    /**
     * Set only from the validationEnabled attribute; while false, updateValidation changes
     * nothing, but isValid still answers.
     */
    private var validationEnabled = false

    /**
     * Stays TEXT when the view has no attributes, and then the input-type switch below is skipped,
     * keeping the layout's own input type.
     */
    private var fieldType = FieldType.TEXT

    init {
        LayoutInflater.from(context).inflate(R.layout.view_form_field, this, true)

        if (attributeSet != null) {
            val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.custom_view)
            try {
                val title = typedArray.getText(R.styleable.custom_view_customText)
                title?.let{
                    findViewById<TextView>(R.id.formFieldTitle).text = title
                }

                val hint = typedArray.getText(R.styleable.custom_view_hintText)
                hint?.let{
                    findViewById<AppCompatEditText>(R.id.formFieldContent).hint = hint
                }

                val validationMessage = typedArray.getText(R.styleable.custom_view_validationMessage)
                validationMessage?.let{
                    findViewById<TextView>(R.id.formFieldValidationMessage).text = validationMessage
                }

                // Opaque white is the default and means "not set", so a titleColor of opaque white
                // also leaves the layout's colour in place.
                val titleColor = typedArray.getColor(R.styleable.custom_view_titleColor, 0xffffffff.toInt())
                if (titleColor != 0xffffffff.toInt()) findViewById<TextView>(R.id.formFieldTitle).setTextColor(titleColor)

                validationEnabled = typedArray.getBoolean(R.styleable.custom_view_validationEnabled, false)

                // The attribute integer is used as an index into the enum's declaration order, so
                // 3 gives POSTCODE; a value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
                fieldType = FieldType.values()[typedArray.getInt(R.styleable.custom_view_fieldType, FieldType.TEXT.ordinal)]
            } finally {
                typedArray.recycle()
            }

            when(fieldType) {
                FieldType.TEXT -> findViewById<AppCompatEditText>(R.id.formFieldContent).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                FieldType.NUMBER -> findViewById<AppCompatEditText>(R.id.formFieldContent).inputType = InputType.TYPE_CLASS_NUMBER
                FieldType.EMAIL -> findViewById<AppCompatEditText>(R.id.formFieldContent).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                // The caps flag only suggests capitals to the keyboard. The AllCaps filter forces
                // them, pasted text included, and it is appended to any filters set in the layout
                // rather than replacing them.
                FieldType.POSTCODE -> {
                    findViewById<AppCompatEditText>(R.id.formFieldContent).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_VARIATION_URI
                    val allCaps: InputFilter = InputFilter.AllCaps()
                    findViewById<AppCompatEditText>(R.id.formFieldContent).filters = findViewById<AppCompatEditText>(R.id.formFieldContent).filters.plus(allCaps)
                }
                // Touching the field no longer gives it focus, so a tap opens no keyboard and does
                // not fire the focus listener.
                FieldType.LIST -> findViewById<AppCompatEditText>(R.id.formFieldContent).isFocusableInTouchMode = false
                else -> {
                }
            }
        }

        // These listeners are attached after the attribute block, so fields built without
        // attributes get them too.
        findViewById<AppCompatEditText>(R.id.formFieldContent).onFocusChangeListener = focusChangeListener
        findViewById<AppCompatEditText>(R.id.formFieldContent).addTextChangedListener(textWatcher)
    }

    /**
     * Adds the caller's watcher beside the internal one; the validation watcher keeps running.
     */
    fun addTextChangedListener(textWatcher: TextWatcher) {
        findViewById<AppCompatEditText>(R.id.formFieldContent).addTextChangedListener(textWatcher)
    }

    fun getText(): String {
        return findViewById<AppCompatEditText>(R.id.formFieldContent).text.toString()
    }

    fun setText(value: String) {
        findViewById<AppCompatEditText>(R.id.formFieldContent).setText(value)
    }

    private fun resetValidation(){
        findViewById<TextView>(R.id.formFieldValidationMessage).visibility = GONE
        findViewById<AppCompatEditText>(R.id.formFieldContent).setTextColor(ContextCompat.getColor(context, R.color.black))
        findViewById<AppCompatEditText>(R.id.formFieldContent).background = ResourcesCompat.getDrawable(resources, R.drawable.view_form_field_background, null)
    }

    private fun updateValidation(){
        if(validationEnabled){
            // An empty field keeps its last styling: clearing the text after an error leaves the
            // error showing until the field regains focus.
            if(findViewById<AppCompatEditText>(R.id.formFieldContent).text.isNullOrEmpty()) return

            val valid = isValid()
            if(valid) {
                findViewById<TextView>(R.id.formFieldValidationMessage).visibility = GONE
                findViewById<AppCompatEditText>(R.id.formFieldContent).setTextColor(ContextCompat.getColor(context, R.color.black))
                findViewById<AppCompatEditText>(R.id.formFieldContent).background = ResourcesCompat.getDrawable(resources, R.drawable.view_form_field_background, null)
            } else if(!valid){
                findViewById<TextView>(R.id.formFieldValidationMessage).visibility = VISIBLE
                findViewById<AppCompatEditText>(R.id.formFieldContent).setTextColor(ContextCompat.getColor(context, R.color.form_field_error))
                findViewById<AppCompatEditText>(R.id.formFieldContent).background = ResourcesCompat.getDrawable(resources, R.drawable.view_form_field_error_background, null)
            }
        }
    }

    /**
     * Applies the field type's rule regardless of validationEnabled; a null pattern in Constants
     * makes POSTCODE and EMAIL invalid.
     */
    fun isValid(): Boolean {
        return when(fieldType){
            FieldType.POSTCODE -> {
                var text = findViewById<AppCompatEditText>(R.id.formFieldContent).text.toString()
                // Spaces are stripped first, so "A B" becomes "AB", length 2, which passes the
                // length test and must then fully match POST_CODE_PATTERN.
                text = text.replace(" ","")
                return if(text.length <= 1) false else return Constants.POST_CODE_PATTERN?.matcher(text)?.matches() == true
            }
            FieldType.EMAIL -> {
                // A null Editable counts as valid here, while the default branch treats it as
                // invalid.
                val text = findViewById<AppCompatEditText>(R.id.formFieldContent).text ?: return true

                return Constants.EMAIL_ADDRESS_PATTERN?.matcher(text)?.matches() == true && text.length > 1
            }
            else -> {
                // TEXT, NUMBER and LIST need at least two characters: "a" fails and "ab" passes.
                val textLength = findViewById<AppCompatEditText>(R.id.formFieldContent).text?.length ?: return false
                return textLength > 1
            }
        }
    }

    /**
     * Requesting focus fires the focus listener, which clears any error styling, before the
     * keyboard is asked to show; SHOW_IMPLICIT marks the request as not explicitly made by the
     * user.
     */
    fun setFocus() {
        findViewById<AppCompatEditText>(R.id.formFieldContent).requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById(R.id.formFieldContent), InputMethodManager.SHOW_IMPLICIT)
    }

    interface Listener {
        fun onImeOptionAction()
        fun onFocusChange(hasFocus: Boolean)
    }

    /**
     * Each value equals its ordinal, and init indexes by ordinal, so reordering the entries would
     * change which type each attribute integer selects.
     */
    enum class FieldType(val value: Int) {
        TEXT(0), NUMBER(1), EMAIL(2), POSTCODE(3), LIST(4)
    }
}
