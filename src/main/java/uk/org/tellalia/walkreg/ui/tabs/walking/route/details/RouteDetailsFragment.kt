/*
 * Shows one route's details and lets the user save or remove an offline copy, follow the route,
 * open its PDF, get directions or view its images. The presenter is built in onCreateView and
 * supplies the route, its id and its location; onViewCreated then fills every view from that
 * route, so onCreateView has to run first. The presenter and the data controller report back
 * through downloadComplete, percentageChanged, hideDownloadLayout and goBack, which post their UI
 * changes with runOnUiThread. The fragment forwards its lifecycle to the route map view. It writes
 * the "ROUTE_IMAGE_ID" and "IMAGE_VIEWER_TYPE" keys to Prefs and clears two filter keys when
 * destroyed.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

import kotlinx.android.synthetic.main.fragment_route_details.*
import kotlinx.android.synthetic.main.walk_image_view_pager.view.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.SaveRemoveButton.Mode
import uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes.SavedRoutesFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

/**
 * Serves as the view half of the route details contract and also implements SaveRouteMapInterface;
 * saveButtonListener passes the fragment itself to saveRoute.
 */
class RouteDetailsFragment: Fragment(), RouteDetailsContract.RouteDetailsView, SaveRouteMapInterface {

    /**
     * Stays null until onCreateView runs, so any `presenter?.x()!!` expression here throws if it
     * is reached earlier.
     */
    private var presenter: RouteDetailsContract.RouteDetailsPresenter? = null

// =======================================
// Init methods
// =======================================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each time the view is created, a new presenter is made that is bound to this fragment.
        presenter = RouteDetailsPresenter(this)
        return inflater.inflate(R.layout.fragment_route_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the fragment has no activity, the screen is neither tracked nor filled.
        activity?.let {
            Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.ROUTE_DETAILS), it)
            // The `!!` throws if the presenter is missing or returns no route, so everything below
            // can rely on a non-null route.
            presenter?.getRoute()!!.let { route ->

                mapListItemDetailsWalks1.visibility = GONE
                mapListItemDetailsWalks2.visibility = GONE
                // Only the route rows are shown; the two walk rows were hidden on the lines above.
                mapListItemDetailsRoutes1.visibility = VISIBLE
                mapListItemDetailsRoutes2.visibility = VISIBLE

                // This second map gets onCreate, but its container is hidden. Only
                // route_details_map receives the lifecycle calls forwarded further down.
                mapListItemDetailsMap.onCreate(savedInstanceState)
                mapListItemDetailsMapContainer.visibility = GONE

                // MapView.onCreate must come before getMapAsync and before the onStart/onResume
                // forwarding below.
                route_details_map.onCreate(savedInstanceState)
                route_details_map.setOnClickListener { goToFullScreenMap() }

                // The map arrives later through mapReadyCallback, which hands it to the presenter.
                route_details_map.getMapAsync(mapReadyCallback)

                mapListItemDetailsTitle.text = route.title
                mapListItemDetailsLocation.text = route.getFormattedSubtitle(resources)
                mapListItemDetailsLocation.setOnClickListener { showMapsDirection() }

                mapListItemDetailsRouteDistance.setText(route.getFormattedDistance())
                mapListItemDetailsRouteTimeLength.setText(route.getFormattedDuration())

                mapListItemDetailsPublicTransport.visibility = if (route.publicTransport) VISIBLE else GONE

                // The kind defaults to linear and the circular flag overrides it. For example,
                // circular = true gives the circular_route icon and the label "Circular".
                var icon = ResourcesCompat.getDrawable(resources, R.drawable.linear_route,null)
                var kind = "Linear"
                if (route.circular) {
                    icon = ResourcesCompat.getDrawable(resources, R.drawable.circular_route, null)
                    kind = "Circular"
                }
                mapListItemDetailsKind.setText(kind)
                // This throws if the drawable resource cannot be loaded.
                mapListItemDetailsKind.setIcon(icon!!)

                // All three facility views start hidden, and the loop below shows only the ones
                // the route lists. Unknown values fall into the empty else branch, and duplicates
                // just set VISIBLE again.
                route_details_parking.visibility = GONE
                route_details_toilet.visibility = GONE
                route_details_refreshments.visibility = GONE

                route_details_parking.setOnClickListener(onFacilityPressed)
                route_details_toilet.setOnClickListener(onFacilityPressed)
                route_details_refreshments.setOnClickListener(onFacilityPressed)

                // Each tag holds that view's facility value. All three views share
                // onFacilityPressed, which passes the pressed view on to the presenter.
                route_details_parking.tag = RouteInfo.FACILITIES.parking
                route_details_toilet.tag = RouteInfo.FACILITIES.toilet
                route_details_refreshments.tag = RouteInfo.FACILITIES.refreshments

                for (item in route.facilities) {
                    when (item) {
                        RouteInfo.FACILITIES.parking -> route_details_parking.visibility = VISIBLE
                        RouteInfo.FACILITIES.toilet -> route_details_toilet.visibility = VISIBLE
                        RouteInfo.FACILITIES.refreshments -> route_details_refreshments.visibility = VISIBLE
                        else -> {
                        }
                    }
                }

                // With no facilities, the heading is blanked by clearing its text; the heading
                // view itself stays visible.
                if (route.facilities.isEmpty()) {
                    route_details_facilities_title.text = ""
                }

                // The counter shows the total number of images, e.g. three paths give "3".
                route_details_image_counter_title.text = route.imagesPath.size.toString()
                route_details_images.adapter = RouteImagesAdapter(route.imagesPath)
                // The stored index is reset to 0 for this route. The callback below then keeps it
                // equal to the page on screen, so swiping to the third image stores 2.
                Prefs.putInt("ROUTE_IMAGE_ID", 0)

                route_details_images.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        Prefs.putInt("ROUTE_IMAGE_ID", position)
                    }
                })

                setUpExpandableLists(route)

                route_details_save_btn.setOnClickListener(saveButtonListener)
                // The initial mode comes from the saved state: REMOVE if the route is already
                // stored, otherwise SAVE. saveButtonListener branches on this mode.
                route_details_save_btn.mode = if (Engine.instance.tellaliaDataController.isAlreadySaved(route.getRouteId()))
                        Mode.REMOVE else Mode.SAVE

                route_details_back_btn.setOnClickListener { onBackPressed() }
                route_details_follow_btn.setOnClickListener(followBtnListener)
                route_details_pdf_btn.setOnClickListener(pdfButtonListener)
            }
        }
    }

// =======================================
// Contract methods
// =======================================

    override fun downloadComplete() {
        // The timer is set before the UI update is posted. The UI work goes through runOnUiThread
        // so it runs on the main thread whichever thread calls this.
        presenter?.setDownloadTimer()
        activity?.runOnUiThread {
            // The spinner is replaced by the save button in REMOVE mode, so the next tap offers
            // removal. The banner text changes, and the banner becomes a link to the saved routes
            // list.
            rl_loading_button.visibility = GONE

            route_details_save_btn.visibility = VISIBLE
            route_details_save_btn.mode = Mode.REMOVE
            tv_download_percentage.text = "Route added to Saved Routes"
            li_downloading_view.setOnClickListener(downloadingViewListener)

            val analyticsController = Engine.instance.analyticsController
            // The `!!` throws if the presenter has no route id.
            analyticsController.trackEvent(EventFactory.routeDetailsDownloaded(hashMapOf("routeId" to presenter?.getRouteId()!!)))
        }
    }

    override fun goBack() {
        // Shows an alert only. The callback passed is empty, so this method takes no further step
        // once the user presses OK.
        DialogUtil.showAlert(activity, "Route Details",
                "There was a problem retrieving the route data selected, please check your connection and try again.",
                "OK", "", true, object : AlertDialogCallback {
            override fun callback() {
            }
        }, null)
    }

    override fun percentageChanged(percent: String) {
        activity?.runOnUiThread {
            // A percent string of "42" displays as "Downloading Route: 42%".
            tv_download_percentage.text = "Downloading Route: $percent%"
        }
    }

    override fun hideDownloadLayout() {
        activity?.runOnUiThread {
            li_downloading_view.visibility = GONE
        }
    }

    /**
     * Navigation happens only if the activity implements Navigator, while the analytics event is
     * sent either way. The same animation resource is passed for both enter and exit.
     */
    override fun goToFullScreenMap() {
        // Mark : Navigating Full Screen
        (activity as? Navigator)?.switchDetailsFragment(RouteFollowFragment(), R.anim.slide_in_left, R.anim.slide_in_left)

        val analyticsController = Engine.instance.analyticsController
        analyticsController.trackEvent(EventFactory.routeDetailsFollow(hashMapOf("routeId" to presenter?.getRouteId()!!)))
    }

// =======================================
// Private / Internal methods
// =======================================

    private val saveButtonListener = View.OnClickListener {
        // Acts on the button's current mode: SAVE tries to start a download, and any other mode
        // asks the user to confirm removal.
        activity?.let {
            val id = presenter?.getRouteId()!!

            val btnStatus = route_details_save_btn.mode

            if (btnStatus == Mode.SAVE) {
                // Being offline and a false return from saveRoute both show the same message.
                val isConnectedToInternet = WalkLeadersApplication.isOnline(it.applicationContext)

                if (isConnectedToInternet) {
                    // A true result shows the downloading banner and spinner and hides the save
                    // button until downloadComplete brings it back.
                    if (Engine.instance.tellaliaDataController.saveRoute(id, false, this)) {
                        it.runOnUiThread {
                            li_downloading_view.visibility = VISIBLE
                            rl_loading_button.visibility = VISIBLE
                            route_details_save_btn.visibility = GONE
                            pb_download_map.animate()
                        }
                    } else {
                        // Show alert messaging user
                        DialogUtil.showAlert(it, "Route Details",
                                "There was a problem saving the route, please check your connection and try again",
                                "Ok", "", false)
                    }
                } else {
                    DialogUtil.showAlert(it, "Route Details",
                            "There was a problem saving the route, please check your connection and try again",
                            "Ok", "", false)
                }
            } else {
                // On confirmation, the mode is set back to SAVE before the route is deleted and
                // the removal is tracked. The id was read before the dialog opened.
                DialogUtil.showAlert(it, "Remove Route", "Would you like to remove this Route from your Offline Routes List?",
                        "Yes, Remove", "No, Cancel", true, object : AlertDialogCallback {
                    override fun callback() {
                        // Setting the mode first means the next tap offers saving again.
                        route_details_save_btn.mode = Mode.SAVE
                        Engine.instance.tellaliaDataController.deleteRoute(id)

                        // Analytics tracking
                        Engine.instance.analyticsController.trackEvent(EventFactory.routeDetailsDeleted(hashMapOf("routeId" to id)))
                    }
                }, null)
            }
        }
    }

    private val onFacilityPressed = View.OnClickListener {
        // The presenter is called only when the activity, the presenter and the clicked view are
        // all present. It gets the pressed facility view together with the top content and
        // facilities containers.
        activity?.let { act ->
            presenter?.let { pres->
                it?.let { passedView ->
                    pres.setUpFacilityTimer(act, passedView, route_details_top_content, route_details_facilities_container)
                }
            }
        }
    }

    /**
     * The follow button does the same as tapping the map preview.
     */
    private val followBtnListener = View.OnClickListener { goToFullScreenMap() }

    private val pdfButtonListener = View.OnClickListener {
        // The URL is the config value with the route id appended, e.g. a value "base" and id 17
        // give "base17". The activity is cast to MainActivity without a check.
        val pdfUrl = Engine.instance.remoteDataController.getRemoteConfigParameter("pdf_url")
        (activity as MainActivity).launchBrowser("$pdfUrl${presenter?.getRouteId()}")
    }

    /**
     * This listener is attached to the banner only in downloadComplete, so the banner links to the
     * saved routes list only after a download finishes.
     */
    private val downloadingViewListener = View.OnClickListener { activity?.let { (it as Navigator).switchDetailsFragment(
            SavedRoutesFragment(), R.anim.fade_in, R.anim.slide_out_right) } }

    private val mapReadyCallback = object : OnMapReadyCallback {
        override fun onMapReady(mapboxMap: MapboxMap) {
            // The map can become ready after the fragment has detached, in which case the
            // presenter is not called.
            activity?.let {
                presenter?.setMapBox(it, mapboxMap, route_details_map)
            }
        }
    }

    private fun showMapsDirection() {
        // Analytics tracking
        Engine.instance.analyticsController.trackEvent(EventFactory.routeDetailsDirections(hashMapOf("routeId" to presenter?.getRouteId()!!)))
        // Mark : Getting There action
        val latLng = presenter?.getRouteLatLngLocation()!!
        // The order is latitude first, then longitude, as expected by MapViewHelper.mapsActivity.
        val location = arrayOf(latLng.latitude, latLng.longitude)

        startActivity(MapViewHelper.mapsActivity(location))
    }

    /**
     * Fills the three expandable sections: summary, profile and directions. The profile section
     * gets a fixed height, while the two text sections are sized from their laid-out line count.
     */
    private fun setUpExpandableLists(route: RouteInfo) {
        route.let {
            val info = if (it.routeSummary.isEmpty()) "" else it.routeSummary

            val routeCreator = it.developersname
            // The creator line is added only when developersname is non-null and non-empty. The
            // markup is turned into styled text by ResponseParser.fromHtmlToString.
            val routeInfo = if (routeCreator == null || routeCreator.isEmpty()) info else "${info}<br><br><b>Route Creator: ${it.developersname}</b>"

            // For a summary "Easy" and creator "D", this gives "Easy<br><br><b>Route Creator:
            // D</b><br>"; with no creator it gives "Easy<br>".
            val summary = "${routeInfo}<br>"

            // Each section's header title is set on its parent layout.
            route_details_summary.parentLayout.findViewById<TextView>(R.id.expandable_header_title).text = "Route Summary"
            route_details_profile.parentLayout.findViewById<TextView>(R.id.expandable_header_title).text = "Route Profile"
            route_details_directions.parentLayout.findViewById<TextView>(R.id.expandable_header_title).text = "Getting There"

            // Tapping a header toggles that section between expanded and collapsed.
            route_details_summary.parentLayout.setOnClickListener {
                if (route_details_summary.isExpanded) route_details_summary.collapse() else route_details_summary.expand()
            }

            route_details_profile.parentLayout.setOnClickListener {
                if (route_details_profile.isExpanded) route_details_profile.collapse() else route_details_profile.expand()
            }

            route_details_directions.parentLayout.setOnClickListener {
                if (route_details_directions.isExpanded) route_details_directions.collapse() else route_details_directions.expand()
            }

            // An empty directions string leaves the text blank rather than passing it through the
            // HTML parser.
            route_details_directions.secondLayout.findViewById<TextView>(R.id.gettingthere_expandable_textview).let { template ->
                template.text = if (!route.routeDirections.isEmpty()) ResponseParser.fromHtmlToString(route.routeDirections) else ""

                // lineCount is only known after layout, so the height is set in the first global
                // layout pass. The listener then removes itself so it runs once. For example, a
                // lineHeight of 40, 5 lines and padding of 16 give 200 + 32 = 232 px.
                template.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        route_details_directions.setSecondLayoutHeight((template.lineHeight * template.lineCount)
                                + (this@RouteDetailsFragment.resources.getDimension(R.dimen.global_vertical_padding).toInt() * 2))

                        template.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }

            // Both axis labels follow the same preference: miles gives "Distance (miles)" and
            // "Height (f)", otherwise the labels use km and m.
            val units = if (Prefs.getBoolean("set_to_miles", "true")) "Distance (miles)" else "Distance (km)"
            val altitude = if (Prefs.getBoolean("set_to_miles", "true")) "Height (f)" else "Height (m)"

            route_details_profile.secondLayout.findViewById<TextView>(R.id.profile_expandable_chart_x_title).text = units
            route_details_profile.secondLayout.findViewById<TextView>(R.id.profile_expandable_chart_y_title).text = altitude
            // The chart view is handed to the presenter to fill. Unlike the text sections, the
            // profile section's height comes from a fixed dimension.
            presenter?.setProfileChart(route_details_profile.secondLayout.findViewById(R.id.profile_expandable_chart))
            route_details_profile.setSecondLayoutHeight(this.resources.getDimension(R.dimen.expandable_chart_layout_height).toInt())

            // The summary is sized the same way as the directions, once its first layout pass has
            // run.
            route_details_summary.secondLayout.findViewById<TextView>(R.id.summary_expandable_textview).let { template ->
                template.text = ResponseParser.fromHtmlToString(summary)

                template.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        route_details_summary.setSecondLayoutHeight((template.lineHeight * template.lineCount)
                                + (this@RouteDetailsFragment.resources.getDimension(R.dimen.global_vertical_padding).toInt() * 2))

                        template.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    /**
     * Casts the activity to Navigator without a check.
     */
    private fun onBackPressed() {
        (activity as Navigator).navigateBack()
    }

// =======================================
// Overridden Lifecycle methods
// =======================================

    inner class RouteImagesAdapter(private val imagesList: Array<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The adapter is an inner class so it can reach the activity and the presenter. It shows
         * one page per image path.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ImageViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.walk_image_view_pager, parent, false))
        }

        inner class ImageViewHolder(view: View): RecyclerView.ViewHolder(view)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pager = (holder as ImageViewHolder).itemView
            /**
             * The tag records which page this view is bound to.
             */
            pager.tag = position

            /**
             * The viewer type is stored before the image viewer opens. The analytics event reads
             * adapterPosition at click time rather than the position used for binding.
             */
            pager.setOnClickListener {
                Prefs.putString("IMAGE_VIEWER_TYPE", "ROUTE")
                (activity as Navigator).openImageViewer()

                // Analytics tracking
                val analyticsController = Engine.instance.analyticsController
                analyticsController.trackEvent(EventFactory.routeDetailsImage(hashMapOf(
                        "routeId" to presenter?.getRouteId()!!,
                        "imageURL" to imagesList[holder.adapterPosition])))
            }

            /**
             * Loads the image for the bound position into the page's image view.
             */
            ImageUtil.setImage(pager.walkImagePagerImage, imagesList[position])
        }

        /**
         * An empty path array gives a pager with no pages.
         */
        override fun getItemCount(): Int = imagesList.size

    }

    override fun onResume() {
        super.onResume()
        // The safe call skips the forwarding when the synthetic map view is not available.
        route_details_map?.onResume()
    }

    override fun onStart() {
        super.onStart()
        route_details_map?.onStart()
    }

    override fun onStop() {
        super.onStop()
        // The presenter's download timer is stopped whenever the fragment stops, before the map is
        // stopped.
        presenter?.stopDownloadTimer()
        route_details_map?.onStop()
    }

    override fun onPause() {
        super.onPause()
        route_details_map?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map writes its state into the same bundle that onViewCreated later passes to
        // onCreate.
        route_details_map?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        route_details_map?.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is destroyed with the view. By onDestroy, route_details_map is already null.
        route_details_map?.onDestroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // When the fragment is destroyed, two filter keys are cleared from Prefs.
        Prefs.remove("walking_filter_list")
        Prefs.remove("option_selected")
    }

}
