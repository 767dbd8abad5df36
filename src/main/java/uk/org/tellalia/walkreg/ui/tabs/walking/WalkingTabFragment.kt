/*
 * Runs the walking tab: a first page with three tab pebbles (routes, walks, events) and a second
 * search page, with taps handed to a WalkingPresenter that keeps the current page and calls back
 * into showPage, search and setLoading. Typed search text is saved in Prefs under "walks_search"
 * before the presenter's onSearch is called, and the same key is read back when a location
 * permission answer arrives, so the search re-runs with what was typed. A query of "User Location"
 * goes through the permission check and MapViewHelper first; any other non-empty query goes
 * straight to showResults, which filters data through the Engine's data controller and opens a
 * MapFragment if anything matched. The two pages are swapped by fading their alpha over 180 ms,
 * and page2 is set GONE once its fade-out ends.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking

import android.Manifest
import android.animation.Animator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.tab_walking_fragment.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.tabs.walking.map.MapFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes.SavedRoutesFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.KeyboardUtils

class WalkingTabFragment : Fragment(), WalkingContract.WalkingView {
    /**
     * Null until onCreateView runs, so every presenter?. call made before then is skipped.
     */
    private var presenter: WalkingContract.WalkingPresenter? = null
    // Set once this screen has asked for location, so a refusal then shows the settings toast
    // instead of asking again.
    private var locationPermissionAsked = false

    /**
     * The presenter is built before the view is inflated and is given this fragment as its view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        presenter = WalkingPresenter(this)
        return inflater.inflate(R.layout.tab_walking_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All wiring below runs only while an activity is attached; with none, no listeners are
        // set.
        activity?.let { activity ->
            Engine.getInstance().getAnalyticsController().trackEvent(EventFactory.viewScreen(ScreenName.WALKING), activity)
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            // The value passed is the button height plus the horizontal padding, both in pixels.
            presenter?.setDelta(resources.getDimension(R.dimen.tellalia_button_height) + resources.getDimension(R.dimen.global_horizontal_padding))
            // The host activity must implement Navigator, since a plain cast throws otherwise.
            tab_walking_savewalks_btn.setOnClickListener { (activity as Navigator).switchDetailsFragment(SavedRoutesFragment(), R.anim.fade_in, R.anim.slide_out_right) }

            // The three tabs share one handler, told apart by the id of the view tapped.
            tab_walking_tablayout_routes.setOnClickListener { presenter?.onTabClick(it.id) }
            tab_walking_tablayout_walks.setOnClickListener { presenter?.onTabClick(it.id) }
            tab_walking_tablayout_events.setOnClickListener { presenter?.onTabClick(it.id) }
            tab_walking_container_group_btn.setOnClickListener { presenter?.onGroupClick() }
            tab_walking_container_area_btn.setOnClickListener { presenter?.onAreaClick() }
            tab_walking_container_search.setOnClickListener(onSearchClickedListener)
            tab_walking_back_btn.setOnClickListener(onBackButtonClickedListener)
            // Both back buttons use the same listener, which runs animateBack.
            page2_back_btn.setOnClickListener(onBackButtonClickedListener)
            page2_search.addTextChangedListener(textWatcherListener)
            page2_search.setOnEditorActionListener(onEditorActionListener)
            page2_search_btn.setOnClickListener(onSearchBtnClickedListener)
            page2_searchXButton.setOnClickListener(xButtonListener)

            page2_back_title.typeface = Typeface.DEFAULT_BOLD
            page2_title.typeface = Typeface.DEFAULT_BOLD

            tab_walking_container_search_userlocation.setOnClickListener { presenter?.onLocationSearch() }

            // The saved pebble is restored by simulating a tap, so the normal click path runs. 1
            // selects walks, 2 events, and anything else, null included, selects routes.
            when (presenter?.getPebbleSelected()) {
                1 -> tab_walking_tablayout_walks.performClick()
                2 -> tab_walking_tablayout_events.performClick()
                else -> tab_walking_tablayout_routes.performClick()
            }
        }
    }

    /**
     * The current tab gets its own coloured pebble and white text, and the other two get the white
     * pebble and black text. Walks and events hide the title and fade the button row in; routes
     * shows the title and hides the row at once.
     */
    override fun showPage() {
        // One drawable instance is set on both unselected pebbles.
        val whitePebble = ResourcesCompat.getDrawable(resources, R.drawable.tab_walking_white_pebble, null)
        val white = ResourcesCompat.getColor(resources, R.color.white, null)
        val black = ResourcesCompat.getColor(resources, R.color.black, null)

        when (presenter?.getCurrentPage()) {
            1 -> {
                tab_walking_tablayout_walks_pebble.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.tab_walking_walks_pebble, null))
                tab_walking_tablayout_walks_text.setTextColor(white)

                tab_walking_container_subtitle.text = "All Led Walks in..."
                tab_walking_search_text.text = "Search by location"

                tab_walking_tablayout_routes_pebble.setImageDrawable(whitePebble)
                tab_walking_tablayout_routes_text.setTextColor(black)

                tab_walking_tablayout_events_pebble.setImageDrawable(whitePebble)
                tab_walking_tablayout_events_text.setTextColor(black)

                tab_walking_container_title.visibility = View.GONE
                tab_walking_container_btn_layout.animate().alpha(1f).setDuration(180).start()
                
            }
            2 -> {
                tab_walking_tablayout_events_pebble.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.tab_walking_events_pebble, null))
                tab_walking_tablayout_events_text.setTextColor(white)

                tab_walking_container_subtitle.text = "All Events in..."
                tab_walking_search_text.text = "Search by location"

                tab_walking_tablayout_routes_pebble.setImageDrawable(whitePebble)
                tab_walking_tablayout_routes_text.setTextColor(black)

                tab_walking_tablayout_walks_pebble.setImageDrawable(whitePebble)
                tab_walking_tablayout_walks_text.setTextColor(black)

                tab_walking_container_title.visibility = View.GONE
                tab_walking_container_btn_layout.animate().alpha(1f).setDuration(180).start()
            }
            else -> {
                // This branch covers page 0 and a null presenter. The subtitle is not set here, so
                // it keeps whatever text it had before.
                tab_walking_tablayout_routes_pebble.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.tab_walking_routes_pebble, null))
                tab_walking_tablayout_routes_text.setTextColor(white)

                tab_walking_search_text.text = "Search"

                tab_walking_tablayout_walks_pebble.setImageDrawable(whitePebble)
                tab_walking_tablayout_walks_text.setTextColor(black)

                tab_walking_tablayout_events_pebble.setImageDrawable(whitePebble)
                tab_walking_tablayout_events_text.setTextColor(black)

                tab_walking_container_title.visibility = View.VISIBLE;
                // Set directly rather than animated, so the row vanishes at once when routes is
                // chosen.
                tab_walking_container_btn_layout.alpha = 0f
            }
        }
    }


    override fun search(searchQuery: String) {
        val context = page2_search.context
        // The keyboard is hidden and the spinner shown before the query is checked. Each branch
        // either turns the spinner off or leads to showResults, which turns it off.
        KeyboardUtils.hideKeyboard(context, page2_search)
        setLoading(true)

        activity?.let { activity->
            if (searchQuery.isEmpty()) {
                DialogUtil.showToast(activity, "Please enter a valid search query to continue.")
                setLoading(false)
            } else if (searchQuery == "User Location") {
                // Both parts are needed: a denial that happened before this screen asked still
                // leads to a new request rather than the toast.
                if (locationPermissionAsked && MapViewHelper.permissionDenied(activity)) {
                    DialogUtil.showToast(activity, "Please enable location services for the Trailside App in your system settings to use this feature.")
                    setLoading(false)

                } else if (MapViewHelper.locationPermissionGranted(activity)) {
                    // Results are shown only from the callback that MapViewHelper runs once
                    // updates start.
                    MapViewHelper.startLocationUpdates(activity) {
                        showResults(searchQuery)
                    }
                } else
                    // The spinner stays up until the answer re-runs the search.
                    requestPermissions()

            } else
                showResults(searchQuery)
        }
    }

    /**
     * The current page number picks which data set the query filters, and the presenter's dataType
     * goes to the map together with that page.
     */
    fun showResults(searchQuery:String) {
        presenter?.let { presenter ->
            val search = Engine.getInstance().getTellaliaDataController().getFilteredResults(presenter.getCurrentPage(), searchQuery)
            setLoading(false)

            Log.d("SEARCH RESULTS", "CURRENT PAGE: ${presenter.getCurrentPage().toString()}")

            // No matches shows an alert and stays here. Otherwise the map opens, but only if the
            // host implements Navigator, because the safe cast makes this a no-op otherwise.
            if (search.size == 0)
                DialogUtil.showAlert(activity, "No Results", "There were no results found for this search. Please try a different one", "OK", "", false)
            else
                (activity as? Navigator)?.switchFragment(MapFragment.newInstance(presenter.dataType, presenter.getCurrentPage()))
        }
    }

    // Returns true when both location permissions are granted. Otherwise both are asked for, and
    // the answer arrives in onRequestPermissionsResult.
    fun requestPermissions(): Boolean {
        // Stays false on API 22 and below, since the check is skipped there and nothing is asked.
        var permissionAllowed = false

        activity?.let { activity ->
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if ((ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    permissionAllowed = true
                else {
                    // Marked before asking, so the answer's re-run of search can recognise a
                    // refusal.
                    locationPermissionAsked = true
                    // Request code 2 is not checked when the answer comes back.
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 2)
                }
            }
        }

        return permissionAllowed
    }

    /**
     * Every answer, granted or refused and whatever the request code, re-runs the search with the
     * stored query; the flag set before asking then routes a refusal to the settings toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        search(Prefs.getString("walks_search", ""))
    }

    /**
     * Fades page1 in and page2 out, then tells the presenter and hides the keyboard.
     */
    fun animateBack() {
        page1.animate().alpha(1f).setDuration(180).start()

        page2.animate().alpha(0f).setDuration(180)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) { }

                    override fun onAnimationEnd(animator: Animator) {
                        // GONE after the fade so the hidden page no longer takes touches or space.
                        page2.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animator: Animator) { }

                    override fun onAnimationStart(animator: Animator) { }
                }).start()

        presenter?.onBackClick()

        val context = page2_search.context
        KeyboardUtils.hideKeyboard(context, page2_search)
    }

    override fun setLoading(loading: Boolean) {
        // Guards against a call after the view is gone, when the synthetic lookup gives null.
        if (page2_search_btn != null) {
            if (page2_search_btn.visibility == View.VISIBLE) {
                // The icon is toggled only while the button is shown.
                page2_search_btn.setIconHidden(loading)
            }
            tab_walking_container_loading_spinner.visibility = if (loading) View.VISIBLE else View.GONE
            tab_walking_container_loading_spinner.animate()
        }
    }

    override fun showErrorDialog(title: String, message: String) {
        DialogUtil.showAlert(activity, title, message, "Ok", "", false)

    }

    /**
     * Only IME_ACTION_GO is handled. Other actions return false so the system's default handling
     * still runs.
     */
    private val onEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        var handled = false

        v?.let { textView ->
            val imm = textView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // This masks with EditorInfo.IME_MASK_ACTION to drop the flag bits. For
            // example, IME_ACTION_GO with IME_FLAG_NO_EXTRACT_UI set still compares equal to
            // IME_ACTION_GO.
            val action = actionId and EditorInfo.IME_MASK_ACTION

            when (action) {
                EditorInfo.IME_ACTION_GO -> {
                    // Saved first so that a permission answer can re-run this same query.
                    Prefs.putString("walks_search", textView.text.toString())
                    presenter?.onSearch()
                    KeyboardUtils.hideKeyboard(textView.context, textView)
                    handled = true
                }
            }
        }
        handled
    }

    /**
     * The same path as the keyboard's GO action. Search itself hides the keyboard, so this path
     * does not hide it.
     */
    private val onSearchBtnClickedListener = View.OnClickListener {
        Prefs.putString("walks_search", page2_search.text.toString())

        presenter?.onSearch()
    }

    private val xButtonListener = View.OnClickListener {
        // Dropping the stored query means a later permission answer no longer finds this text.
        Prefs.remove("walks_search")

        tab_walking_container_search_userlocation.animate().alpha(1f).setDuration(180).start()

        page2_search.clearFocus()
        // Clearing the text also fires the text watcher, which hides this X button.
        page2_search.setText("")
        page2_search.hint = "Search"

        KeyboardUtils.hideKeyboard(page2_search.context, page2_search)
    }


    /**
     * The X button shows only while there is text, and the user-location shortcut fades out during
     * typing and back in when the field empties.
     */
    private val textWatcherListener = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) { }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            val isEmpty = TextUtils.isEmpty(charSequence)
            page2_searchXButton.visibility = if (isEmpty) View.GONE else View.VISIBLE

            val alpha = if (isEmpty) 1f else 0f
            tab_walking_container_search_userlocation.animate().alpha(alpha).setDuration(180).start()
        }
    }

    private val onSearchClickedListener = View.OnClickListener {
        // Made visible at alpha 0 so the fade below has something to show, since page2 may have
        // been left GONE by animateBack.
        page2.visibility = View.VISIBLE
        page2.alpha = 0f


        page1.animate().alpha(0f).setDuration(180).start()

        page2.animate()
                .alpha(1f)
                .setDuration(180)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) { }

                    override fun onAnimationEnd(animator: Animator) {
                        page2.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animator: Animator) { }

                    override fun onAnimationStart(animator: Animator) { }
                }).start()


        // Focus is moved to the field before the keyboard is shown, so typing goes straight into
        // the search box.
        page2_search.requestFocus()
        KeyboardUtils.showKeyboard(page2_search.context)
    }

    private val onBackButtonClickedListener = View.OnClickListener {
        animateBack()
    }
}
