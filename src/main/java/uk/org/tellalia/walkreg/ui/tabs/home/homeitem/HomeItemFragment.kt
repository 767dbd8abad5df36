/*
 * Shows one walk as a card on the home tab. The walk's data comes from a presenter built over the
 * fragment's arguments. Layout follows the walk's kind: events hide duration, distance and
 * difficulty, and walks with images show a picture instead of a live map. When the map is shown,
 * the fragment forwards the lifecycle calls to the MapView itself, and only while the map is
 * visible. Tapping the card or the map saves the walk to the engine's data controller, opens the
 * walk details screen and records an analytics event.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homeitem

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.utils.DateUtils
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

class HomeItemFragment : Fragment(), HomeItemContract.HomeItemView {
    /**
     * Stays null until onCreateView runs; every later read uses ?. and most use !!, so a read
     * before that point throws NullPointerException.
     */
    private var presenter: HomeItemContract.HomeItemPresenter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The arguments are the Bundle built by newInstance, with the walk as JSON under
        // "WALK_INFO". The presenter is created here so it exists before onViewCreated reads it.
        presenter = HomeItemPresenter(this, arguments)
        return inflater.inflate(R.layout.list_item_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialize Map if it should show

        arguments?.let {
            // Called before any presenter getter below is read.
            presenter?.setWalk()

            // Both route rows of the shared list_item_details layout are always hidden in this
            // card.
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes1).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes2).visibility =
                View.GONE
            // The title is capped at one line and the location at two, and both end in an ellipsis
            // when cut.
            requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).ellipsize =
                TextUtils.TruncateAt.END
            requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).maxLines = 1
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).ellipsize =
                TextUtils.TruncateAt.END
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).maxLines = 2
            requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).text =
                presenter?.walkTitle
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).text =
                presenter?.formattedSubtitle
            // The !! means a null walkDateTime throws here rather than showing an empty date.
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDate).setText(
                DateUtils.getWalkDetailsFormattedDateString(
                    presenter?.walkDateTime!!
                )
            )

            // Visibility is set explicitly in both branches, so events hide all three detail views
            // and other walks show and fill them.
            if (presenter?.isEvent!!) {
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght).visibility =
                    View.GONE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).visibility =
                    View.GONE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty).visibility =
                    View.GONE
            } else {
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght).visibility =
                    View.VISIBLE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght).setText(
                    presenter?.formattedDuration!!
                )
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).visibility =
                    View.VISIBLE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).setText(
                    presenter?.formattedDistance!!
                )
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty).visibility =
                    View.VISIBLE
                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty)
                    .setLevel(presenter?.difficulty!!)
            }

            // A walk with images shows its picture and hides the map. Otherwise the image and its
            // placeholder are hidden and the map is shown.
            if (presenter?.containsImages()!!) {
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.mapListItemDetailsImage).visibility =
                    View.VISIBLE
                ImageUtil.setImage(
                    requireView().findViewById(R.id.mapListItemDetailsImage),
                    presenter?.imageUrl
                )
            } else {
                requireView().findViewById<ImageView>(R.id.mapListItemDetailsImage).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.placeholderContainer).visibility =
                    View.GONE
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).visibility =
                    View.VISIBLE
                // The MapView gets its onCreate with the saved state before getMapAsync. This
                // happens only in this branch, which is why the lifecycle methods below check that
                // the map is visible before forwarding.
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap)
                    .onCreate(savedInstanceState)
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap)
                    .getMapAsync(onMapReadyCallback)
            }

            val textViewNotSubmitted =
                requireView().findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted)

            // The not-submitted label is always hidden on the home card.
            textViewNotSubmitted.visibility = View.GONE

            // Tapping anywhere on the card does the same as tapping the map.
            requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsLayoutContainer)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        goToWalkDetails()
                    }
                })
        }

    }

    /**
     * Stores the walk in the engine's data controller and sets the "come_from_home" pref before
     * switching screens. The hosting activity must implement Navigator, or the cast throws
     * ClassCastException. The analytics event carries the walk's id under "walkId".
     */
    fun goToWalkDetails() {
        Engine.getInstance().getTellaliaDataController().saveWalk(presenter?.walkObject!!)
        Prefs.putBoolean("come_from_home", true)
        (activity as Navigator).switchDetailsFragment(
            WalkDetailsFragment(),
            R.anim.slide_in_left,
            R.anim.slide_in_left
        )
        Engine.getInstance().getAnalyticsController().trackEvent(
            EventFactory.homeWalkDetails(
                hashMapOf("walkId" to presenter?.walkId!!)
            )
        )

    }

    /**
     * Runs once the map loaded by getMapAsync is ready, which may be after the fragment has left
     * its activity.
     */
    private val onMapReadyCallback: OnMapReadyCallback = object : OnMapReadyCallback {
        override fun onMapReady(map: GoogleMap) {
            // A null context means the fragment is no longer attached, so the map is left
            // untouched.
            if (context != null) {
                // Clearing first leaves the walk's pin as the only marker.
                map.clear()
                val mapSettings = map.uiSettings
                mapSettings.isMyLocationButtonEnabled = false
                mapSettings.isMapToolbarEnabled = false
                mapSettings.isZoomControlsEnabled = false
                // With scrolling and the zoom controls off, the preview stays fixed on the pin.
                mapSettings.isScrollGesturesEnabled = false
                MapViewHelper.displayMarker(
                    resources, presenter?.location!!,
                    presenter?.walkId!!, map, R.drawable.map_pin_walks
                )
                // Centres the camera on the walk's location at zoom level 13.
                map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        presenter?.location,
                        13.0f
                    )
                )
                val mapViewer = requireView().findViewById<MapView>(R.id.mapListItemDetailsMap)
                mapViewer.visibility = View.VISIBLE

                // A tap on the map opens the same details screen as a tap on the card.
                map.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                    override fun onMapClick(latLng: LatLng) {
                        goToWalkDetails()
                    }
                })

                // Clearing the marker click listener leaves no custom handling for taps on the
                // pin.
                map.setOnMarkerClickListener(null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards only when the map is visible, which matches the one branch of onViewCreated
        // that called onCreate on the MapView.
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null && requireView().findViewById<MapView>(
                R.id.mapListItemDetailsMap
            ).visibility == View.VISIBLE
        ) requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onResume()
    }

    override fun onPause() {
        super.onPause()
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null && requireView().findViewById<MapView>(
                R.id.mapListItemDetailsMap
            ).visibility == View.VISIBLE
        ) requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onPause()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view is looked up with view?, so a fragment without a view skips the forwarding
        // instead of throwing.
        if (view?.findViewById<MapView>(R.id.mapListItemDetailsMap) != null && requireView().findViewById<MapView>(
                R.id.mapListItemDetailsMap
            ).visibility == View.VISIBLE
        ) requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onSaveInstanceState(
            outState
        )
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Same visibility gate as onResume, so onLowMemory reaches only a map that was created.
        if (view?.findViewById<MapView>(R.id.mapListItemDetailsMap) != null && requireView().findViewById<MapView>(
                R.id.mapListItemDetailsMap
            ).visibility == View.VISIBLE
        ) requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onLowMemory()
    }

    override fun onDestroyView() {
        // The map is released with the view that holds it.
        if (requireView().findViewById<MapView>(R.id.mapListItemDetailsMap) != null && requireView().findViewById<MapView>(
                R.id.mapListItemDetailsMap
            ).visibility == View.VISIBLE
        ) requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onDestroy()
        // super is called last, so requireView still returns the view during the check above.
        super.onDestroyView()
    }

    companion object {
        /**
         * Gson serializes the walk to JSON and stores it under "WALK_INFO". That string is how the
         * walk reaches HomeItemPresenter.
         */
        fun newInstance(walk: WalkInfo): HomeItemFragment {

            val fragment = HomeItemFragment()
            val args = Bundle()
            args.putString("WALK_INFO", Gson().toJson(walk))
            fragment.arguments = args
            return fragment
        }
    }
}
