/*
 * Shows walks or routes on a Mapbox map and in a list. A toolbar switches between the two layouts
 * and opens the filter screen, the sort dialog and the back action. The fragment is the view half
 * of a presenter pair: it builds MapFragmentPresenter in onCreateView and asks it for titles,
 * items, GeoJSON features, camera moves and map layers. Start-up runs in order: onViewCreated
 * wires listeners and requests the map, mapReadyCallback loads the style, and its style-loaded
 * step prepares pins, location and clustering before setupListItems fills the map source and the
 * list. The Prefs keys "walking_filter_list" and "option_selected" hold filter and sort state
 * across screens and are cleared on back and on destroy. Results from the filter screen come back
 * through onActivityResult, which redraws everything.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.io.Serializable
import rx.Observer
import rx.Subscription
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.FilterListHelper
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Constants
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.PermissionsRequester
import uk.org.tellalia.walkreg.ui.components.CustomDialogInterface
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.components.MapLayerDialog
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.tabs.walking.filter.WalkingFilter
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.adapters.WalkCalloutAdapter
import uk.org.tellalia.walkreg.ui.utils.DateUtils
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.KeyboardUtils

/**
 * Serves as the presenter's view, receives list row events from MapListAdapter, the sort dialog's
 * result through CustomDialogInterface and the chosen map layer through MapLayerDialog's callback;
 * it also forwards every lifecycle call the MapView needs.
 */
class MapFragment : Fragment(), MapFragmentContract.MapFragmentView, MapListAdapter.WalkListListener, CustomDialogInterface, MapLayerDialog.MapLayerDialogCallback {

    /**
     * Built in onCreateView, before any listener or map callback can run, so later methods reach
     * the model through this one instance.
     */
    var presenter: MapFragmentContract.MapFragmentPresenter? = null
    /**
     * Used only as the log tag for the route path request messages in showRouteDetails.
     */
    private val TAG: String = MapFragment::class.java.name
    // The route path request in flight, if any, dropped when the fragment is destroyed.
    private var routePathSubscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)

        view?.apply {
            // The root must be focusable in touch mode so it can take focus below and receive
            // hardware key events.
            isFocusableInTouchMode = true
        }
        view?.apply {
            requestFocus()
            // Only the back key's ACTION_DOWN is consumed, and it is turned into a click on the
            // toolbar back arrow, so the hardware key clears the same Prefs keys as the arrow; the
            // matching ACTION_UP and every other key return false and pass on.
            setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            requireView().findViewById<ImageView>(R.id.fragmentMapToolbarBackBtn).performClick()
                            return true
                        }
                    }
                    return false
                }
            })
        }
        // Built from the arguments set in newInstance ("walkType" and "dataType") before the view
        // is returned, so onViewCreated can already ask it for the toolbar title and layout
        // manager.
        presenter = MapFragmentPresenter(this, arguments)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The whole setup is skipped when the fragment has no activity; then no listeners are
        // attached and the map is never requested.
        activity?.let{ activity ->
            requireView().findViewById<ProgressBar>(R.id.loadingSpinner).apply { visibility = View.VISIBLE }
            KeyboardUtils.hideKeyboardTappingOutside(activity.applicationContext, requireView().findViewById(R.id.tabWalksContainer))
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarTitle).text = presenter?.getToolbarTitle()
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarFilterBtn).setOnClickListener(filterBtnClickListener)
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarMapLayout).setOnClickListener(showMapLayoutListener)
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarListLayout).setOnClickListener(showListLayoutListener)
            requireView().findViewById<RelativeLayout>(R.id.fragmentMapToolbarSortContainer).setOnClickListener(sortButtonListener)
            requireView().findViewById<ImageView>(R.id.fragmentMapToolbarBackBtn).setOnClickListener(onBackBtnClickListener)
            // The presenter keeps the layout manager and the list uses that same
            // LinearLayoutManager, which is what lets isItemVisible cast it back.
            presenter?.setLayoutManager(LinearLayoutManager(activity.applicationContext))
            requireView().findViewById<RecyclerView>(R.id.tabWalksList).layoutManager = presenter?.getLayoutManager()
            // MapView must get onCreate with the saved state before getMapAsync; the lifecycle
            // overrides below forward the rest of the calls.
            requireView().findViewById<MapView>(R.id.tabWalksMap).onCreate(savedInstanceState)
            // Returns at once; mapReadyCallback runs later, once the map is ready.
            requireView().findViewById<MapView>(R.id.tabWalksMap).getMapAsync(mapReadyCallback)
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_fullscreen).setOnClickListener(fabListener)
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_view).setOnClickListener(fabListener)
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_user_location).setOnClickListener(fabListener)
            // The "refine" button of the empty-results panel opens the same filter screen as the
            // toolbar button.
            requireView().findViewById<TellaliaButton>(R.id.walk_list_no_results_refine).setOnClickListener(filterBtnClickListener)
            // Simulated tap so the screen always opens in map layout, running
            // showMapLayoutListener (its analytics event, hidden list and sort, tab styling 0).
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarMapLayout).performClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each lifecycle override relays the matching call to the MapView, which depends on its
        // host to drive it.
        requireView().findViewById<MapView>(R.id.tabWalksMap)?.onResume()
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.tabWalksMap)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.tabWalksMap)?.onStop()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.tabWalksMap)?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses view?. rather than requireView, so nothing happens when the state is saved after
        // the view is gone.
        view?.findViewById<MapView>(R.id.tabWalksMap)?.apply {
            onSaveInstanceState(outState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Same null-safe lookup: a low-memory signal can arrive while the fragment has no view.
        view?.findViewById<MapView>(R.id.tabWalksMap)?.apply {
            onLowMemory()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is destroyed with the view, which is already gone by onDestroy.
        view?.findViewById<MapView>(R.id.tabWalksMap)?.apply {
            onDestroy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the stored filter list and sort option means the next map screen starts
        // unfiltered and with the default sort; the back arrow does the same.
        Prefs.remove("walking_filter_list")
        Prefs.remove("option_selected")
        // A route path request still running can no longer open the details, so it is dropped
        // with its progress dialog.
        routePathSubscription?.takeUnless { it.isUnsubscribed }?.let {
            it.unsubscribe()
            (activity as? MainActivity)?.hideProgressBar()
        }
    }

    companion object {
        /**
         * "dataType" holds the page index. Elsewhere 0 is treated as routes, 1 as led walks and 2
         * as events, so newInstance("x", 0) gives a route map.
         */
        fun newInstance(walkType: String, currentPage: Int) = MapFragment().apply {
            arguments = Bundle().apply {
                putString("walkType", walkType)
                putInt("dataType", currentPage)
            }
        }
    }

    /**
     * Redraws map and list from the presenter's current items; called after the style loads and
     * after any activity result. The GeoJSON goes into the source named MapViewHelper.SOURCE_NAME,
     * and getStyle runs its block only once a style is loaded. The camera case comes from the
     * presenter: USER_LOCATION centres on the search location at zoom 11, BOUNDS uses the
     * presenter's default update, SOLE_ITEM centres on the first list item at zoom 11, and null
     * leaves the camera where it is.
     */
    fun setupListItems() {
        requireView().findViewById<MapView>(R.id.tabWalksMap)?.apply {
            getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(mapboxMap: MapboxMap) {
                    mapboxMap.getStyle {
                        it.getSourceAs<GeoJsonSource>(MapViewHelper.SOURCE_NAME)
                                ?.setGeoJson(presenter?.getFeatureCollection())
                    }
                    when (presenter?.getCameraPosition()) {
                        MapFragmentModel.CAMERA_POSITION.USER_LOCATION -> {
                            presenter?.updateCamera(presenter?.getSearchLocation(), 11.0)
                        }
                        MapFragmentModel.CAMERA_POSITION.BOUNDS -> {
                            presenter?.updateCamera()
                        }
                        MapFragmentModel.CAMERA_POSITION.SOLE_ITEM -> {
                            presenter?.updateCamera(presenter?.getLocationListItem(0), 11.0)
                        }
                        null -> {}
                    }

                    // With items, the adapter is first set to null and then replaced, so the
                    // RecyclerView drops the old rows rather than reusing them. With no items, the
                    // empty panel is shown and an alert is raised as well.
                    if(presenter?.areThereItems()!!){
                        requireView().findViewById<LinearLayout>(R.id.tabWalksNoWalks).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.tabWalksList).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.tabWalksList).adapter = null
                        requireView().findViewById<RecyclerView>(R.id.tabWalksList).adapter = MapListAdapter(this@MapFragment, this@MapFragment, presenter?.getItems()!!, presenter?.isWalkList()!!)
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.tabWalksNoWalks).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.tabWalksList).visibility = View.GONE
                        showErrorDialog(getString(R.string.no_walks))
                    }

                    // Resets the list to the top and slides the toolbar and list back to
                    // translationY 0, decelerating with factor 2, in case they were moved off
                    // screen.
                    requireView().findViewById<RecyclerView>(R.id.tabWalksList).scrollToPosition(0)
                    requireView().findViewById<RelativeLayout>(R.id.tabWalksToolbar).animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f)).start()
                    requireView().findViewById<RelativeLayout>(R.id.tabWalksListLayout).animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f)).start()
                    // Shows the item count, for example 12 items gives "12 Results".
                    requireView().findViewById<TextView>(R.id.tabWalksToolbarFilterTitle).text = "${presenter?.getItems()!!.size} Results"
                    // The badge is refreshed here because this method also runs when the filter
                    // screen returns.
                    updateBadge()
                }
            })
        }
    }

    /**
     * Value 1 marks the list tab as selected (ocean text on the right tab); any other value marks
     * the map tab.
     */
    private fun styleTabLayout(currentSelected: Int) {
        when(currentSelected) {
            1 -> {
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarListLayout).setTextColor(ResourcesCompat.getColor(resources, R.color.ocean, null))
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarListLayout).background = ResourcesCompat.getDrawable(resources, R.drawable.tab_map_right_select, null)
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarMapLayout).setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarMapLayout).background = ResourcesCompat.getDrawable(resources, R.drawable.tab_map_left_unselect, null)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarMapLayout).setTextColor(ResourcesCompat.getColor(resources, R.color.ocean, null))
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarMapLayout).background = ResourcesCompat.getDrawable(resources, R.drawable.tab_left_select, null)
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarListLayout).setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                requireView().findViewById<TextView>(R.id.fragmentMapToolbarListLayout).background = ResourcesCompat.getDrawable(resources, R.drawable.tab_map_right_unselect, null)
            }
        }
    }

    //region - MapFragmentView
    override fun showMapCalloutItem(itemId: String) {
        // A second tap on the same pin closes the open callout: the id is compared with the one
        // kept in Prefs under "pin_clicked", whose default "-1" matches no real id.
        if (requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility == View.VISIBLE &&
                itemId == Prefs.getString("pin_clicked", "-1")) {
            requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.GONE
        } else {
            // The pager used for grouped pins is hidden first; if the lookup below finds nothing,
            // the container keeps its earlier visibility without the pager.
            requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutPagerIndex).visibility = View.INVISIBLE

            // Data type 0 shows a route from the data controller; any other type shows a walk.
            // Each branch hides the rows that belong only to the other kind.
            if (presenter?.getDataType() == 0) {
                Engine.getInstance().tellaliaDataController.getRoute(itemId)?.apply {
                    requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutTitleContainer).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutPropertiesContainer).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutPagerIndex).visibility = View.INVISIBLE
                    requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutWalks1).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutWalks2).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tabWalkMapCalloutTitle).text = title
                    requireView().findViewById<TextView>(R.id.tabWalkMapCalloutLocation).text = getFormattedSubtitle(resources)
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutRouteTimeLength).setText(getFormattedDuration())
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutRouteDistance).setText(getFormattedDistance())
                    // The route's circular flag picks both the label and the icon together.
                    if (circular) {
                        requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutKind).setText("Circular")
                        requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutKind).setIcon(ResourcesCompat.getDrawable(resources, R.drawable.circular_route, null)!!)
                    } else {
                        requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutKind).setText("Linear")
                        requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutKind).setIcon(ResourcesCompat.getDrawable(resources, R.drawable.linear_route, null)!!)
                    }
                    // INVISIBLE rather than GONE keeps the public transport slot's space, so the
                    // row layout does not shift.
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutPublicTransport).visibility = if (publicTransport) View.VISIBLE else View.INVISIBLE

                    // Tapping the callout opens the route details, which needs a network request
                    // (see showRouteDetails).
                    requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).setOnClickListener { showRouteDetails(this) }
                }
            } else {
                Engine.getInstance().tellaliaDataController.getWalk(itemId)?.apply {
                    requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutTitleContainer).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutPropertiesContainer).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutPagerIndex).visibility = View.INVISIBLE
                    requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutRoutes1).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutRoutes2).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tabWalkMapCalloutTitle).text = title
                    requireView().findViewById<TextView>(R.id.tabWalkMapCalloutLocation).text = getFormattedSubtitle(resources)
                    // Only walks have a date and difficulty level; routes show duration, distance
                    // and kind instead.
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutDate).setText(DateUtils.getWalkDetailsFormattedDateString(dateTime))
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutTimeLenght).setText(getFormattedDuration())
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutDistance).setText(getFormattedDistance())
                    requireView().findViewById<WalkDetailView>(R.id.tabWalkMapCalloutDifficulty).setLevel(difficulty)

                    // Tapping the callout saves the walk and opens its details screen.
                    requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).setOnClickListener { showWalkDetails(this) }
                }
            }

        }

    }

    /**
     * Used for grouped pins: the title and property rows are hidden and a pager shows one page per
     * child id, built by WalkCalloutAdapter for the current data type.
     */
    override fun showMapCalloutItemList(childrenIds: Array<String>) {
        requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutTitleContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.tabWalkMapCalloutPropertiesContainer).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutPagerIndex).visibility = View.VISIBLE
        requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).visibility = View.VISIBLE

        val adapter = WalkCalloutAdapter(activity!!, childrenIds, presenter?.getDataType()!!)
        requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).adapter = adapter
        requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).registerOnPageChangeCallback(onPageChangeListener)
        // Keeps up to ten pages on each side of the current one alive, so moving through a group
        // does not rebuild its pages.
        requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).offscreenPageLimit = 10
        (requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).getChildAt(0) as RecyclerView).layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        requireView().findViewById<ImageView>(R.id.tabWalkMapCalloutPagerIndexLeftArrow).setOnClickListener(leftArrowListener)
        requireView().findViewById<ImageView>(R.id.tabWalkMapCalloutPagerIndexRightArrow).setOnClickListener(rightArrowListener)
        // Both arrows bounce to hint at paging until the user reaches a later page, when
        // onPageChangeListener clears the animations.
        val animationLeft = AnimationUtils.loadAnimation(context, R.anim.bounce_left)
        requireView().findViewById<ImageView>(R.id.tabWalkMapCalloutPagerIndexLeftArrow).startAnimation(animationLeft)
        val animationRight = AnimationUtils.loadAnimation(context, R.anim.bounce_right)
        requireView().findViewById<ImageView>(R.id.tabWalkMapCalloutPagerIndexRightArrow).apply {
            startAnimation(animationRight)
        }
        // The index always starts at the first page; for example four child ids give "1 of 4".
        requireView().findViewById<TextView>(R.id.tabWalkMapCalloutPagerIndexText).text = "1 of ${childrenIds.size}"
    }

    /**
     * Hides the whole callout, whether it shows one item or a group.
     */
    override fun hideCallout() {
        requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.GONE
    }

    private val leftArrowListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val displayedItem: Int = requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).currentItem
            // Moves one page back. On the first page, index 0, the pager stays where it is.
            if (displayedItem > 0) {
                requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).currentItem = displayedItem - 1
            } else if (displayedItem == 0) {
                requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).currentItem = displayedItem
            }
        }
    }

    private val rightArrowListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val displayedItem: Int = requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).currentItem
            // Moves one page forward from the current page.
            requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).currentItem = displayedItem + 1
        }
    }

    private val onPageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // The hint animations stop once any page after the first is shown; returning to page 0
            // does not restart them.
            if (position > 0) {
                requireView().findViewById<ImageView>(R.id.tabWalkMapCalloutPagerIndexLeftArrow).clearAnimation()
                requireView().findViewById<ImageView>(R.id.tabWalkMapCalloutPagerIndexRightArrow).clearAnimation()
            }
            // Index text is 1-based against the adapter's count; for example position 2 of 5 pages
            // shows "3 of 5".
            requireView().findViewById<TextView>(R.id.tabWalkMapCalloutPagerIndexText).text = "${position + 1} of ${requireView().findViewById<ViewPager2>(R.id.tabWalkMapCalloutPager).adapter!!.itemCount}"
        }
    }
    //endregion

    //region - MapLayerDialogCallback
    override fun mapLayerCallback(optSelected: String) {
        // The layer choice is passed on only while the fragment has a context. It is also called
        // directly after the style loads, to apply the layer already selected.
        if (context != null) {
            presenter?.updateMapboxLayer(optSelected)
        }
    }
    //endregion

    //region - OnClickListeners
    private val mapBoxOnClickListener = object : MapboxMap.OnMapClickListener {
        // Hands the tapped point and the activity to the presenter, only when attached. Returning
        // true tells Mapbox the click is consumed, so later click listeners do not get it.
        override fun onMapClick(point: LatLng): Boolean {
            activity?.let { activity ->
                presenter?.onMapClicked(activity, point)
            }
            return true
        }
    }

    private val onBackBtnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Clears the same filter and sort keys as onDestroy, then leaves through the
            // activity's normal back handling.
            Prefs.remove("walking_filter_list")
            Prefs.remove("option_selected")
            activity?.onBackPressed()
        }
    }

    private val filterBtnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Opens WalkingFilter with the data type as the "items" extra. onActivityResult
            // redraws the list whatever the request or result code.
            startActivityForResult(Intent(activity?.applicationContext, WalkingFilter::class.java).apply {
                putExtra("items", presenter?.getDataType() as Serializable?)
            }, Constants.FILTER_RESULT_CALLBACK)
        }
    }

    private val showMapLayoutListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Map layout: hides the sort control and list, drops the list adapter and any callout,
            // and shows the three map buttons.
            Engine.getInstance().analyticsController.trackEvent(EventFactory.walkingMap())
            requireView().findViewById<RelativeLayout>(R.id.fragmentMapToolbarSortContainer).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tabWalksListLayout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.tabWalksList).adapter = null
            requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_fullscreen).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_view).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_user_location).visibility = View.VISIBLE
            styleTabLayout(0)
        }
    }

    private val showListLayoutListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            Engine.getInstance().analyticsController.trackEvent(EventFactory.walkingList())
            requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_fullscreen).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_view).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fab_map_user_location).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.tabWalksListLayout).visibility = View.VISIBLE
            // List layout: the callout and map buttons are hidden, and a fresh adapter is built
            // from the presenter's current items each time.
            requireView().findViewById<RecyclerView>(R.id.tabWalksList).adapter = MapListAdapter(this@MapFragment, this@MapFragment, presenter?.getItems()!!, presenter?.isWalkList()!!)
            requireView().findViewById<RelativeLayout>(R.id.fragmentMapToolbarSortContainer).visibility = View.VISIBLE
            styleTabLayout(1)
        }
    }

    private val sortButtonListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            activity?.let{activity ->
                var optionSelected = Prefs.getString("option_selected", "")
                if (optionSelected.isEmpty()) {
                    optionSelected = Engine.getInstance().tellaliaDataController.searchQuerySortType()
                }
                if (optionSelected.isEmpty()) {
                    if (presenter?.isWalkList()!!) {
                        optionSelected = "Date"
                    }
                }
                // The result comes back through dialogCallback, which acts only on dialog type 1.
                val sortDialog: CustomSelectionDialog = CustomSelectionDialog.newInstance(optionSelected, 1, presenter?.getDataType()!!)
                sortDialog.setCallback(this@MapFragment)
                sortDialog.show(activity.supportFragmentManager, "")
            }

        }
    }

    private val fabListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.fab_map_fullscreen -> {
                    // Toggles the list container. Hiding it also closes the callout, and the icon
                    // switches between map_close and map_open to match.
                    if (requireView().findViewById<LinearLayout>(R.id.tabWalksListContainer).visibility == View.VISIBLE) {
                        requireView().findViewById<RelativeLayout>(R.id.tabWalkMapCalloutContainer).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.tabWalksListContainer).visibility = View.GONE
                        requireView().findViewById<FloatingActionButton>(R.id.fab_map_fullscreen).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.map_close, null))
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.tabWalksListContainer).visibility = View.VISIBLE
                        requireView().findViewById<FloatingActionButton>(R.id.fab_map_fullscreen).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.map_open, null))
                    }
                }
                R.id.fab_map_view -> {
                    activity?.let{
                        // The layer dialog opens on the presenter's current layer; the choice
                        // comes back through mapLayerCallback.
                        MapLayerDialog.newInstance(presenter?.getMapLayerSelected()!!).apply {
                            setCallback(this@MapFragment)
                        }.show(it.supportFragmentManager, "")
                    }

                }
                R.id.fab_map_user_location -> {
                    // Centres the camera on the location MapViewHelper reports for the user.
                    presenter?.updateCamera(MapViewHelper.getUserLatLngLocation(), 0.0)
                }
            }
        }
    }
    //endregion

    //region - MapboxMap callbacks
    private val mapReadyCallback = object : OnMapReadyCallback {
        // Does nothing when there is no context. Rotation is disabled, map taps go to the
        // presenter, and any pan first deselects the pin. The style-loaded steps run in a fixed
        // order: the style is stored before pebbles and the location component read it; clustering
        // is set up after the pebbles; the saved layer is applied; and only then are the source
        // and list filled and the spinner hidden.
        override fun onMapReady(mapboxMap: MapboxMap) {
            context?.let { context ->
                with(mapboxMap) {
                    uiSettings.isRotateGesturesEnabled = false
                    addOnMapClickListener(mapBoxOnClickListener)
                    addOnMoveListener(object : MapboxMap.OnMoveListener {
                        override fun onMoveBegin(detector: MoveGestureDetector) {
                            presenter?.deselectPin()
                        }
                        override fun onMove(detector: MoveGestureDetector) {}
                        override fun onMoveEnd(detector: MoveGestureDetector) {}
                    })
                    // The style URL comes from the presenter, which decides which base map is
                    // loaded.
                    val mapBoxStyle: Style.Builder = Style.Builder().fromUri(presenter?.getMapBoxStyleUrl()!!)
                    setStyle(mapBoxStyle, object : Style.OnStyleLoaded {
                        override fun onStyleLoaded(style: Style) {
                            presenter?.setMapBoxStyle(style)
                            presenter?.addPebbles(layoutInflater)
                            MapViewHelper.enableLocationComponent(context, presenter?.getMapBoxStyle()!!, locationComponent)
                            presenter?.setupPebblesClustering()
                            presenter?.setSelectedLayout()
                            mapLayerCallback(presenter?.getMapLayerSelected()!!)
                            setupListItems()
                            requireView().findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.GONE
                        }
                    })
                }
                // The presenter gets the map as soon as the style has been requested, without
                // waiting for it to load.
                presenter?.setMapBoxVariable(mapboxMap)
            }
        }
    }
    //endregion

    //region - Filter badge
    fun updateBadge() {
        // The badge shows the total filter count, for example 3 active filters shows "3"; a count
        // of 0 or less hides it.
        val totalFiltercount = FilterListHelper.totalFilterCount()

        if (totalFiltercount > 0) {
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarFilterBadge).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarFilterBadge).text = "$totalFiltercount"
        } else {
            requireView().findViewById<TextView>(R.id.fragmentMapToolbarFilterBadge).visibility = View.GONE
        }
    }
    //endregion

    //region - Helper methods
    fun showErrorDialog(message: String) {
        // Shown only while attached, as a single-button alert titled "Map Results".
        activity?.let {activity ->
            DialogUtil.showAlert(activity, "Map Results", message, "OK", "", false)
        }
    }

    override fun showWalkDetails(walk: WalkInfo) {
        // The walk is saved in the data controller before WalkDetailsFragment is created with no
        // arguments, so that screen reads it from there. Navigation happens only when the activity
        // is a Navigator; the analytics event is sent either way.
        Engine.getInstance().tellaliaDataController.saveWalk(walk)
        (activity as? Navigator)?.apply {
            switchDetailsFragment(WalkDetailsFragment(), R.anim.slide_in_left, R.anim.slide_in_left)
        }
        Engine.getInstance().analyticsController.trackEvent(EventFactory.walkDetails(hashMapOf("walkId" to walk.getWalkId())))
    }

    override fun showRouteDetails(route: RouteInfo) {
        // Needs a context and a connection. It shows a progress dialog, saves the route as current
        // and requests its path; the subscription is kept so onDestroy can cancel it.
        context?.let { context ->
            if (WalkLeadersApplication.isOnline(context)) {
                (activity as MainActivity).showProgressDialog()
                Engine.getInstance().tellaliaDataController.saveCurrentRoute(route)
                routePathSubscription = Engine.getInstance().tellaliaDataController.requestRoutePath(route.getRouteId()).subscribe(object : Observer<RoutePathResponse?> {
                    override fun onCompleted() {
                        Log.d(TAG, "requestRoutePath: It was successful");
                    }

                    override fun onError(e: Throwable?) {
                        Log.d(TAG, "requestRoutePath: something went wrong = " + e?.message);
                        // Check if the routes are loaded
                        val allRoutes: Array<RouteInfo>? = Engine.getInstance().tellaliaDataController.getAllRoutes()
                        // After a failed request, the offline path for this route is asked for
                        // only when no routes are loaded. In every case the progress bar is closed
                        // and no screen change follows.
                        if (allRoutes == null || allRoutes.isEmpty()) {
                            Log.d(TAG, "requestRoutePath: Getting the route path off line(if it exists)");
                            Engine.getInstance().tellaliaDataController.getOfflineRoutePath(route.getRouteId())
                        }
                        (activity as MainActivity).hideProgressBar()
                    }

                    override fun onNext(retrofitResponse: RoutePathResponse?) {
                        // The current path is stored even when the response is null. The routePath
                        // and the navigation below happen only for a non-null response; the
                        // progress dialog is closed either way.
                        Engine.getInstance().tellaliaDataController.sessionDataManager.currentPath = retrofitResponse
                        if (retrofitResponse != null) {
                            // Line features sort with key 0 and every other feature by its name
                            // parsed as an integer, so the line comes first and points follow in
                            // numeric order. For example, names "3", "1" and a LineString give
                            // LineString, "1", "3". Names of non-line features must be integer
                            // strings.
                            Engine.getInstance().tellaliaDataController.setRoutePath(retrofitResponse.features.sortedWith(Comparator { o, o2 ->
                                var o1Key = if (o.geometry!!.type != "LineString") o.name!!.toInt() else 0
                                var o2Key = if (o2.geometry!!.type != "LineString") o2.name!!.toInt() else 0
                                compareValues(o1Key, o2Key)
                            }).toTypedArray());
                            (activity as MainActivity).hideProgressBar()
                            (activity as Navigator?)!!.switchDetailsFragment(RouteDetailsFragment(), R.anim.slide_in_left, R.anim.slide_in_left)
                            // The route details event is logged only after a non-null response has
                            // opened the details screen.
                            Engine.getInstance().analyticsController.trackEvent(EventFactory.routeDetailsEvent(hashMapOf("routeId" to route.getRouteId())))
                        } else {
                            Log.d(TAG, "requestRoutePath: The call didn't return any result");
                            (activity as MainActivity).hideProgressBar()
                        }
                    }
                })
            } else {
                // With no connection, an alert is shown instead, and no request or progress dialog
                // is made.
                DialogUtil.showAlert(activity, "Offline", "You must be online to view this walk. Please check your connection and try again", "OK", "", false)
            }
        }
    }

    /**
     * The range is inclusive of the first and last visible rows, for example rows 4 to 9 contain
     * position 9. When nothing is laid out both ends are RecyclerView.NO_POSITION (-1).
     */
    override fun isItemVisible(position: Int): Boolean {
        val firstVisibleItem = (requireView().findViewById<RecyclerView>(R.id.tabWalksList).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisibleItem = (requireView().findViewById<RecyclerView>(R.id.tabWalksList).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        return position in firstVisibleItem..lastVisibleItem
    }

    /**
     * Only dialog type 1, the sort dialog, is handled. The analytics label follows the data type
     * (1 "led walks", 2 "event", anything else "routes"). The data controller's filtered results
     * are then re-sorted by the saved option and handed to the presenter, and the list gets a
     * fresh adapter.
     */
    override fun dialogCallback(dialogType: Int) {
        when {
            dialogType == 1 -> {
                val optSelected = Prefs.getString("option_selected", "")
                when (presenter?.getDataType()) {
                    1 -> {
                        Engine.getInstance().analyticsController.trackEvent(EventFactory.walksSortDialog(hashMapOf("type" to "led walks", "sort" to optSelected)))
                    }
                    2 -> {
                        Engine.getInstance().analyticsController.trackEvent(EventFactory.walksSortDialog(hashMapOf("type" to "event", "sort" to optSelected)))
                    }
                    else -> {
                        Engine.getInstance().analyticsController.trackEvent(EventFactory.walksSortDialog(hashMapOf("type" to "routes", "sort" to optSelected)))
                    }
                }

                presenter?.apply {
                    // Sorts the filtered results, not the full list, so any filter that is on
                    // stays applied after sorting.
                    setMapList(Engine.getInstance().tellaliaDataController.sortWalks(Engine.getInstance().tellaliaDataController.filteredResults, optSelected).toTypedArray())
                }
                requireView().findViewById<RecyclerView>(R.id.tabWalksList).adapter = MapListAdapter(this@MapFragment, this@MapFragment, presenter?.getItems()!!, presenter?.isWalkList()!!)
            }
        }
    }
    //endregion

    //region - onActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result, including the filter screen's, leads to a full redraw of map features,
        // camera, list and badge.
        super.onActivityResult(requestCode, resultCode, data)
        setupListItems()
    }
    //endregion

}
