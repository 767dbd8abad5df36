/*
 * Shows the details of one walk and lets the user register for it, take a photo, call a contact,
 * get directions or open an enlarged map. In onViewCreated the fragment creates a
 * WalkDetailsPresenter, takes the walk from it and fills every label, then chooses between an
 * image pager and a small static map. It wires the buttons and forwards the MapView lifecycle
 * calls. The Prefs flag "walk_details_fullscreen_map" is the shared state for map size: map taps,
 * marker taps and the pager set it, fullScreenMap reads it to hide or show the other sections, and
 * onBackPressed clears it.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.helpers.CameraHelper
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.PermissionsRequester
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.components.WhiteTriangle
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.adapters.WalkImagesAdapter
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.adapters.WalkImagesAdapterListener
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class WalkDetailsFragment : Fragment(), WalkDetailsContract.WalkDetailsView, WalkImagesAdapterListener {

    /**
     * Set only in onViewCreated, and only when an activity is attached; later code dereferences it
     * with !!, so those paths assume onViewCreated has already run.
     */
    private var presenter: WalkDetailsContract.WalkDetailsPresenter? = null

    /**
     * Passed to the error dialog in goBack, so confirming it leaves the screen; the cast requires
     * the host activity to implement Navigator.
     */
    private val alertDialogCallback = object : AlertDialogCallback {
        override fun callback() {
            (activity as Navigator).navigateBack()
        }
    }

    /**
     * Opens TakeRegisterFragment through the Navigator with slide-in-left and slide-out-right
     * animations.
     */
    private val registerClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            (activity as Navigator).switchDetailsFragment(TakeRegisterFragment(), R.anim.slide_in_left, R.anim.slide_out_right)
        }

    }

    private val takePictureClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            activity?.let {
                // goToCamera runs only when requestPermissions returns true; otherwise this click
                // does nothing further.
                if ((it as PermissionsRequester).requestPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                    presenter?.goToCamera(it)
                }
            }
        }
    }

    /**
     * Runs once the MapView has loaded; all setup is skipped if the fragment has lost its context
     * by then.
     */
    private val mapReadyCallback = object : OnMapReadyCallback {
        override fun onMapReady(googleMap: GoogleMap) {
            context?.let {
                // Now that map has loaded, let's reset it
                googleMap.clear()

                // Starts as a static preview with scrolling and controls off; fullScreenMap later
                // turns scroll gestures on or off to match the map's size.
                val settings = googleMap.uiSettings
                settings.isMyLocationButtonEnabled = false
                settings.isMapToolbarEnabled = false
                settings.isZoomControlsEnabled = false
                settings.isScrollGesturesEnabled = false

                presenter?.displayPin(googleMap, it.resources)

                // Centers the map on the presenter's location at zoom level 13.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(presenter?.getLocation(), 13f))

                // A tap anywhere on the map sets the fullscreen flag before calling
                // fullScreenMap(false), because that method takes its expand or collapse decision
                // from the flag.
                googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {
                        Prefs.putBoolean("walk_details_fullscreen_map", true)
                        Engine.getInstance().analyticsController.trackEvent(
                            EventFactory.viewScreen(ScreenName.WALK_DETAILS_MAP), activity)
                        fullScreenMap(false)
                    }
                })
                // The first marker tap enlarges the map, and a second tap while enlarged opens
                // directions. Returning true consumes the event, so the map's default marker
                // behavior is skipped.
                googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker): Boolean {
                        if (Prefs.getBoolean("walk_details_fullscreen_map", "false")) {
                            showMapsDirection(presenter!!.getLatitude(), presenter!!.getLongitude())
                        } else {
                            Prefs.putBoolean("walk_details_fullscreen_map", true)
                            fullScreenMap(false)
                        }
                        return true
                    }

                })
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        val rootView = inflater.inflate(R.layout.fragment_walk_details, container, false)

        rootView?.let {
            // The root view must be focusable and focused, or its key listener never receives the
            // back key.
            it.setFocusableInTouchMode(true)
            it.requestFocus()
            it.setOnKeyListener(object : View.OnKeyListener {
                        override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                            // Only ACTION_DOWN is handled, so one press triggers onBackPressed
                            // once rather than for both the down and up events.
                            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_DOWN) {
                                // Intercept the Android back button
                                onBackPressed()
                                return true
                            }
                            return false
                        }
                    })
            }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // The presenter receives savedInstanceState; its getFragmentBundle result is later
            // handed to MapView.onCreate.
            presenter = WalkDetailsPresenter(this, savedInstanceState)

            // The "come_from_home" flag decides which screen name is logged, HOME_WALK_DETAILS or
            // WALK_DETAILS.
            if (Prefs.getBoolean("come_from_home", "false")) {
                Engine.getInstance().analyticsController.trackEvent(
                        EventFactory.viewScreen(ScreenName.HOME_WALK_DETAILS), it)
            } else {
                Engine.getInstance().analyticsController.trackEvent(
                        EventFactory.viewScreen(ScreenName.WALK_DETAILS), it)
            }

            // The CameraHelper receives both the activity and this fragment.
            presenter?.setHelper(CameraHelper(it, this))

            // Throws if the presenter has no walk; every label below reads from this object.
            val walk = presenter?.getWalk()!!

            val notSubmitted = requireView().findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted)
            notSubmitted.setTypeface(Typeface.DEFAULT_BOLD)

            val title = requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle)
            title.setTypeface(Typeface.DEFAULT_BOLD)

            val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbarTitle)
            toolbarTitle.setText(getString(R.string.back))

            val toolBarWalkId = requireView().findViewById<TextView>(R.id.toolbarWalkId)
            toolBarWalkId.setText("ID: " + walk.getFormattedWalkId())

            val toolBarListener = requireView().findViewById<RelativeLayout>(R.id.toolbarListener)
            toolBarListener.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onBackPressed()
                }
            })

            // Both route rows are always hidden on this screen.
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes2).visibility = View.GONE

            title.text = walk.title
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).text = walk.getFormattedSubtitle(resources)
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDate).setText(presenter?.getWalkDate()!!)
            requireView().findViewById<TextView>(R.id.walkDetailsGroup).text = presenter?.getWalkGroup()

            val text = presenter?.getWalkDescription(getString(R.string.walk_no_decription))
            requireView().findViewById<TextView>(R.id.walkDetailsDescription).text = text

            // The long description is parsed as HTML in legacy mode; LinkMovementMethod makes
            // links inside it tappable.
            val spannedText = HtmlCompat.fromHtml(walk.getLongDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<TextView>(R.id.walkDetailsDescriptionLong).text = spannedText
            requireView().findViewById<TextView>(R.id.walkDetailsDescriptionLong).setClickable(true)
            requireView().findViewById<TextView>(R.id.walkDetailsDescriptionLong).movementMethod = LinkMovementMethod.getInstance()

            // Events have no duration, distance or difficulty, so those three rows are hidden
            // instead of filled.
            if (walk.isEvent()) {
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght).visibility = View.GONE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).visibility = View.GONE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty).visibility = View.GONE
            } else {
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght).setText(walk.getFormattedDuration())
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).setText(walk.getFormattedDistance())
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty).setLevel(walk.getDifficulty())
            }

            // With images, the pager replaces the small map. PagerSnapHelper snaps one image per
            // swipe, and the adapter gets this fragment as its listener, which serves
            // fullScreenMap(true), isItemVisible and goToImageViewer.
            if (presenter!!.containImages()) {
                requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.walkDetailsImagesContainer).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.walkDetailsImagesSize).text = walk.getImagesSize().toString()
                val layoutManager = LinearLayoutManager(activity,  RecyclerView.HORIZONTAL, false)
                requireView().findViewById<RecyclerView>(R.id.walkDetailsImages).layoutManager = layoutManager
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.walkDetailsImages))
                requireView().findViewById<RecyclerView>(R.id.walkDetailsImages).adapter = WalkImagesAdapter(this, this, walk.getWalkImages())
            } else {
                requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.walkDetailsImagesContainer).visibility = View.GONE
            }

            requireView().findViewById<LinearLayout>(R.id.placeholderContainer).visibility = View.GONE
            // MapView needs onCreate before getMapAsync, and the lifecycle calls forwarded in
            // onResume, onPause, onSaveInstanceState, onLowMemory and onDestroyView.
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onCreate(presenter?.getFragmentBundle())
            // Triggers mapReadyCallback, which sets up the pin, camera and click handling.
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).getMapAsync(mapReadyCallback)

            // The call row is made visible only for a non-null, non-empty number; otherwise it
            // keeps the layout's visibility and no click listener is set.
            if (walk.contactNumber != null && walk.contactNumber!!.isNotEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.walk_details_call_container).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.walk_details_call_title).text = walk.getWalkContactName()
                requireView().findViewById<RelativeLayout>(R.id.walk_details_call_container).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        activity?.let {
                            presenter?.contactBtnPressed(it, walk.getWalkContactName())
                        }
                    }
                })
            }

            // The presenter builds the register button label from the default string resource.
            requireView().findViewById<TellaliaButton>(R.id.walkDetailsRegister).setText(presenter?.getRegisterText(resources.getString(R.string.walk_details_register_button)))
            requireView().findViewById<TellaliaButton>(R.id.walkDetailsRegister).setOnClickListener(registerClickListener)

            requireView().findViewById<TellaliaButton>(R.id.walkDetailsPicture).setOnClickListener(takePictureClickListener)

            // Tapping the location text opens directions; the !! calls throw if the presenter
            // returns null coordinates.
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    activity?.let {
                        showMapsDirection(presenter?.getLatitude()!!, presenter?.getLongitude()!!)
                    }
                }
            })
        }
    }

    /**
     * Lets the presenter toggle the "not submitted" label.
     */
    override fun setNotSubmittedVisibility(visibility: Int) {
        requireView().findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted).visibility = visibility
    }

    /**
     * Logs a directions event keyed by walkId, which throws if the id is null, then starts the
     * maps intent that MapViewHelper builds from the coordinate pair.
     */
    private fun showMapsDirection(latitude: Double, longitude: Double) {
        Engine.getInstance().analyticsController.trackEvent(
            EventFactory.walkDetailsDirections(hashMapOf<String, String>("walkId" to presenter?.getWalkId()!!)))
        val mapsIntent: Intent = MapViewHelper.mapsActivity(arrayOf(latitude, longitude))
        startActivity(mapsIntent)
    }

    override fun onResume() {
        super.onResume()
        // MapView needs each lifecycle call forwarded by hand; this one runs only while an
        // activity is attached.
        if (activity != null && requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null) {
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null) {
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onPause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null) {
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onSaveInstanceState(outState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null) {
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onLowMemory()
        }
    }

    override fun onDestroyView() {
        // The map is released with the view that holds it.
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null) {
            // Called before super.onDestroyView, while requireView still returns the view.
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onDestroy()
        }
        super.onDestroyView()
    }

    /**
     * The walk is removed only when the fragment itself is destroyed, not when just its view is,
     * so it stays available if the view is recreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        Engine.getInstance().tellaliaDataController.removeWalk()
    }

    /**
     * When the map is not enlarged, back leaves the screen; when it is, back shrinks the map and
     * keeps the user here.
     */
    private fun onBackPressed() {
        // Check if fullscreen is on or not
        if (!Prefs.getBoolean("walk_details_fullscreen_map", "false")) {
            (activity as Navigator).navigateBack()
        } else {
            // The pager is restored here because the collapse branch of fullScreenMap never
            // touches the images container, while fullScreenMap(true) had hidden it.
            if (presenter!!.containImages()) {
                requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.walkDetailsImagesContainer).visibility = View.VISIBLE
            }
            Prefs.putBoolean("walk_details_fullscreen_map", false)
            fullScreenMap(false)
        }
    }

    override fun goBack() {
        DialogUtil.showAlert(activity, "Walk Details", "There was a problem retrieving the walk data selected, please try again", "OK", "", true, alertDialogCallback, null)
    }

    /**
     * comesFromPager true means an image was tapped, so the flag is set and the pager swapped for
     * the map before the flag is read. For example, a pager tap leads to flag true and then the
     * expand branch.
     */
    override fun fullScreenMap(comesFromPager: Boolean) {
        if (comesFromPager) {
            Prefs.putBoolean("walk_details_fullscreen_map", true)
            requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.walkDetailsImagesContainer).visibility = View.GONE
        }

        val fullscreen = Prefs.getBoolean("walk_details_fullscreen_map", "false")
        if (fullscreen) {
            requireView().findViewById<RelativeLayout>(R.id.walkDetailsContainer).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsDataContainer).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.walkDetailsButtonContainer).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted).visibility = View.GONE

            val mapView = requireView().findViewById<MapView>(R.id.mapListItemDetailsMap)

            // The sections hidden just above still report their last laid-out height, so the map's
            // new height is the scroll area plus the button bar, filling the space both used.
            mapView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, requireView().findViewById<ScrollView>(R.id.walkDetailsScroll).height + requireView().findViewById<LinearLayout>(R.id.walkDetailsButtonContainer).height)

            // Requested again only to switch scroll gestures on; the callback receives the map
            // once it is ready.
            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).getMapAsync( object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    val settings = googleMap.uiSettings
                    settings.isScrollGesturesEnabled = true
                }
            })

            // The call row and triangle are hidden, and the toolbar shows the fullscreen title.
            requireView().findViewById<RelativeLayout>(R.id.walk_details_call_container).visibility = View.GONE
            requireView().findViewById<WhiteTriangle>(R.id.walk_right_white_triangle).visibility = View.GONE

            val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbarTitle)
            toolbarTitle.setText(getString(R.string.walk_details_fullscreen_toolbar))

            requireView().findViewById<View>(R.id.walk_details_top_divider).visibility = View.GONE

        } else {
            requireView().findViewById<RelativeLayout>(R.id.walkDetailsContainer).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsDataContainer).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.walkDetailsButtonContainer).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.walk_details_top_divider).visibility = View.VISIBLE

            val mapView = requireView().findViewById<MapView>(R.id.mapListItemDetailsMap)
            // Shrinks the map back to the fixed height from the walk_details_map_height dimension.
            mapView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.walk_details_map_height).toInt())

            requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).getMapAsync( object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    val settings = googleMap.uiSettings
                    settings.isScrollGesturesEnabled = false
                }
            })
            requireView().findViewById<WhiteTriangle>(R.id.walk_right_white_triangle).visibility = View.VISIBLE


            // The call row comes back only when the presenter has a non-empty contact number,
            // matching the rule in onViewCreated.
            val contactNumber = presenter?.getContactNumber()
            if (contactNumber != null && contactNumber.isNotEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.walk_details_call_container).visibility = View.VISIBLE
            }

            // Visibility comes from the presenter; the !! throws if it returns null.
            requireView().findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted).visibility = presenter?.getUnSubmittedVisibility()!!

            val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbarTitle)
            toolbarTitle.setText(getString(R.string.back_to_walks_toobar))
        }
    }

    /**
     * True when the position lies in the inclusive range of visible rows. For example, first 2 and
     * last 3 make position 3 true and position 4 false. With no visible items, both calls return
     * NO_POSITION (-1), so only -1 matches.
     */
    override fun isItemVisible(position: Int): Boolean {
        val firstVisibleItem = (requireView().findViewById<RecyclerView>(R.id.walkDetailsImages).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisibleItem = (requireView().findViewById<RecyclerView>(R.id.walkDetailsImages).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        return position >= firstVisibleItem && position <= lastVisibleItem
    }

    /**
     * "WALK" is stored under IMAGE_VIEWER_TYPE before the viewer opens; nothing opens when no
     * activity is attached.
     */
    override fun goToImageViewer() {
        Prefs.putString("IMAGE_VIEWER_TYPE", "WALK")
        activity?.let {
            (activity as Navigator).openImageViewer()
        }
    }

}
