/*
 * A search bar view that inflates its layout and reads an icon, a hint and a background colour
 * from XML attributes. It reports what the user does to an ISearchParent set through setListener.
 * Each edit is saved to Prefs under "walks_search" and passed to synchronizedSearch, the GO key
 * passes the text to onSearch, and the X button clears both the field and the saved search. The
 * hint also serves as a focus marker: gaining focus blanks it, losing focus on an empty field
 * restores mHint, and the text watcher treats input as a search only while the hint differs from
 * mHint. Every callback uses listener!!, so setListener must be called before any of these events.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.KeyboardUtils

class SearchView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RelativeLayout(context, attrs, defStyle) {

    /**
     * Read back whenever the field is empty and unfocused, so the hint returns. It is assigned
     * only inside the attrs branch of init, and stays empty without attrs.
     */
    private var mHint: String = ""
    private var listener: ISearchParent? = null

    // Listener for Search field search
    private val onEditorActionListener = TextView.OnEditorActionListener { textView, id, _ ->
        if (textView != null) {
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Only the action bits of the id are compared, so the search fires just for GO; other
            // actions fall through to return false and keep their default handling.
            if (id and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_GO) {
                val searchString = textView.text.toString()
                listener!!.onSearch(searchString)
                // The keyboard is dismissed through the input field's window token and again
                // through KeyboardUtils; returning true marks the action as consumed.
                inputManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.searchInputField).windowToken, 0)
                KeyboardUtils.hideKeyboard(context, textView)
                return@OnEditorActionListener true
            }
        }
        return@OnEditorActionListener false
    }

    // Search field focus listener
    private val inputFieldChangeListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            // Gaining focus turns the divider golden and blanks the hint, and that blank hint is
            // what lets onTextChanged treat typing as a search.
            findViewById<View>(R.id.searchViewDivider).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.golden, null))
            KeyboardUtils.showKeyboard(context)
            findViewById<EditText>(R.id.searchInputField).hint = ""
        } else {
            findViewById<View>(R.id.searchViewDivider).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.white, null))
            // Losing focus keeps a non-empty query in Prefs; an empty field gets mHint back, which
            // marks it as idle for onTextChanged again.
            if (findViewById<EditText>(R.id.searchInputField).text.toString() != "") {
                Prefs.putString("walks_search", findViewById<EditText>(R.id.searchInputField).text.toString())
            } else {
                findViewById<EditText>(R.id.searchInputField).hint = mHint
            }
            KeyboardUtils.hideKeyboard(context, this@SearchView)
        }

    }

    // Listener for x text clear
    private val xButtonListener = OnClickListener {
        // The field is cleared only after focus is dropped. setText("") then runs the empty branch
        // of onTextChanged, which hides the X and calls onXClicked. The saved search is removed
        // after the focus loss, which saves the text still in the field.
        findViewById<EditText>(R.id.searchInputField).clearFocus()
        Prefs.remove("walks_search")
        findViewById<EditText>(R.id.searchInputField).setText("")
        findViewById<EditText>(R.id.searchInputField).hint = mHint
        KeyboardUtils.hideKeyboard(context, findViewById<EditText>(R.id.searchInputField))
        listener!!.onXClicked()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true)
        if (attrs != null) {
            // Indices into the custom_view styleable
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_view)
            try {
                val drawable = typedArray.getDrawable(R.styleable.custom_view_iconSrc)
                if (drawable != null)
                    findViewById<ImageView>(R.id.searchInputIcon).setImageDrawable(drawable)

                // A missing hintText attribute leaves the hint as an empty string.
                mHint = typedArray.getString(R.styleable.custom_view_hintText) ?: ""

                // -1 is returned when buttonBackground is not set, which selects coolGrey; any
                // other id is read as a colour resource.
                val backgroundId = typedArray.getResourceId(R.styleable.custom_view_buttonBackground, -1)
                if (backgroundId < 0)
                    findViewById<RelativeLayout>(R.id.searchContainer).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.coolGrey, null))
                else
                    findViewById<RelativeLayout>(R.id.searchContainer).setBackgroundColor(ResourcesCompat.getColor(resources, backgroundId, null))
            } finally {
                typedArray.recycle()
            }
        }

        findViewById<EditText>(R.id.searchInputField).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                // Example: after focus the hint is "", so typing "oak" shows the X, saves "oak"
                // and calls synchronizedSearch("oak"). A setText("oak") while unfocused, with the
                // hint still mHint, hides the X and calls onXClicked instead. When mHint is empty
                // the hint always equals it, so only the else branch runs.
                if (!TextUtils.isEmpty(charSequence) && findViewById<EditText>(R.id.searchInputField).hint.toString() != mHint) {
                    findViewById<ImageView>(R.id.searchXButton).visibility = View.VISIBLE
                    Prefs.putString("walks_search", charSequence.toString())
                    listener!!.synchronizedSearch(charSequence.toString())
                } else {
                    findViewById<ImageView>(R.id.searchXButton).visibility = View.GONE
                    listener!!.onXClicked()
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        findViewById<EditText>(R.id.searchInputField).onFocusChangeListener = inputFieldChangeListener
        findViewById<EditText>(R.id.searchInputField).setOnEditorActionListener(onEditorActionListener)
        // This is set after the attrs block so the field shows the parsed hint; the X stays hidden
        // until a search edit shows it.
        findViewById<EditText>(R.id.searchInputField).hint = mHint
        findViewById<ImageView>(R.id.searchXButton).visibility = View.GONE
        findViewById<ImageView>(R.id.searchXButton).setOnClickListener(xButtonListener)
        // Icon taps go straight to onIconClicked and leave the field unchanged.
        findViewById<ImageView>(R.id.searchInputIcon).setOnClickListener {
            listener!!.onIconClicked()
        }
    }

    fun setListener(listener: ISearchParent) {
        this.listener = listener
    }

    /**
     * Runs through the same TextWatcher as typing, so the hint state decides whether this counts
     * as a search.
     */
    fun setText(text: String) {
        findViewById<EditText>(R.id.searchInputField).setText(text)
    }

    /**
     * onSearch is called for GO, synchronizedSearch for each edit while the hint is blank,
     * onXClicked when the field empties or the X is tapped, and onIconClicked for the icon.
     */
    interface ISearchParent {
        fun onSearch(searchString: String)
        fun synchronizedSearch(searchString: String)
        fun onXClicked()
        fun onIconClicked()
    }
}
