/*
 * Shows a horizontal strip of walk images followed by one small map of the walk's location as the
 * last item. walkDetails is read once from the engine when the adapter is built, and every map
 * holder uses it. Binding a map holder stores walkDetails and a frame id built from the position.
 * Attaching the holder to the window then creates a lite-mode map fragment in a container with
 * that id and configures the map once it is ready. Taps are passed to WalkImagesAdapterListener:
 * image taps open the image viewer and map taps open the full-screen map, and both first log an
 * analytics event.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.LatLng
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

class WalkImagesAdapter(
    val fragment: Fragment, val mListener: WalkImagesAdapterListener,
    val walkImages: ArrayList<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private var TYPE_MAP = 0
    private val TYPE_IMAGE = 1
    /**
     * Base value added to an adapter position to make a frame container id. Subtracting it again
     * gives the position back for the visibility check.
     */
    var myGeneratedFrameLayoutId = 10101010

    /**
     * May be null. If so, map holders never get a map, because onViewAttachedToWindow skips them.
     */
    val walkDetails: WalkInfo? = Engine.getInstance().tellaliaDataController.getWalk()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        return when (viewType) {

            TYPE_MAP -> MapViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.walk_image_map_view_pager, parent, false)
            )
            else -> ImageViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.walk_image_view_pager, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == TYPE_MAP) {
            val mapViewHolder = holder as MapViewHolder
            mapViewHolder.walkDetails = walkDetails
            // The frame id encodes the adapter position on top of a base id
            mapViewHolder.frameId = myGeneratedFrameLayoutId + position
            // The map item has no click listener on its root view. Map taps are handled by the
            // GoogleMap click listener set in onViewAttachedToWindow.
            mapViewHolder.itemView.setOnClickListener(null)
        } else {
            ImageUtil.setImage(
                (holder as ImageViewHolder).itemView.findViewById<ImageView>(R.id.walkImagePagerImage),
                walkImages[position]
            )
            // The URL is read with adapterPosition when the tap happens, not with the position
            // captured at bind time.
            holder.itemView.setOnClickListener {
                Engine.getInstance().analyticsController.trackEvent(
                    EventFactory.walkImageViewer(
                        hashMapOf(
                            "walkId" to walkDetails!!.getWalkId(),
                            "imageURL" to walkImages[holder.adapterPosition]
                        )
                    )
                )
                mListener.goToImageViewer()

            }
        }
    }

    /**
     * The extra slot is the map. With 3 images, positions 0–2 are images and position 3 is the
     * map.
     */
    override fun getItemCount() = walkImages.size + 1

    override fun getItemViewType(position: Int): Int {
        // Only the position just past the last image is the map, so the map is always the final
        // page.
        return if (position == walkImages.size)
            TYPE_MAP
        else
            TYPE_IMAGE
    }

    /**
     * The map is set up on attach rather than on bind, so the fragment transaction runs once the
     * holder's view is in the window.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder is MapViewHolder) {
            super.onViewAttachedToWindow(holder)

            holder.walkDetails?.let { walkDetails ->
                holder.getMapFragmentAndCallback(OnMapReadyCallback { googleMap ->
                    if (mListener.isItemVisible(holder.frameId - myGeneratedFrameLayoutId)) {
                        val walkPosition = LatLng(walkDetails.getLatitude(), walkDetails.getLongitude())
                        MapViewHelper.displayMarker(
                            holder.itemView.context.resources,
                            walkPosition,
                            walkDetails.getWalkId(),
                            googleMap,
                            R.drawable.map_pin_walks
                        )
                        // The preview is static: it has no location button, toolbar, zoom controls
                        // or scrolling.
                        val settings: UiSettings = googleMap.uiSettings
                        settings.isMyLocationButtonEnabled = false
                        settings.isMapToolbarEnabled = false
                        settings.isZoomControlsEnabled = false
                        settings.setScrollGesturesEnabled(false)
                        // A tap records the full-screen preference and a screen-view event, then
                        // asks the listener to show the full-screen map.
                        googleMap.setOnMapClickListener(object :
                            GoogleMap.OnMapClickListener {
                            override fun onMapClick(latLng: LatLng) {
                                Prefs.putBoolean("walk_details_fullscreen_map", true)
                                Engine.getInstance().analyticsController.trackEvent(
                                    EventFactory.viewScreen(
                                        ScreenName.WALK_DETAILS_MAP
                                    )
                                )
                                mListener.fullScreenMap(true)
                            }
                        })
                        // Centres the camera on the walk at zoom level 13.
                        googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    walkDetails.getLatitude(),
                                    walkDetails.getLongitude()
                                ), 13F
                            )
                        )
                        // Adds right padding only, equal to the double_horizontal_padding
                        // dimension.
                        googleMap.setPadding(
                            0,
                            0,
                            holder.itemView.context.resources.getDimension(R.dimen.double_horizontal_padding)
                                .toInt(),
                            0
                        )
                    }
                }
                )
            }
        }
    }

    inner class MapViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var walkDetails: WalkInfo? = null
        /**
         * Set in onBindViewHolder before attach. It becomes the id of the FrameLayout that hosts
         * the map fragment.
         */
        var frameId: Int = -1

        /**
         * Created once per holder and reused whenever the holder is attached again.
         */
        var mapFragment: SupportMapFragment? = null
        fun getMapFragmentAndCallback(callback: OnMapReadyCallback) {
            if (mapFragment == null) {
                // Requires the hosting fragment to be attached, because its context is
                // dereferenced with !!.
                val frameLayout = FrameLayout(fragment.context!!)
                frameLayout.id = frameId
                frameLayout.setOnClickListener(null)
                view.findViewById<MapView>(R.id.walkImagePagerMap).addView(frameLayout)

                val options = GoogleMapOptions()
                // Lite mode draws a static map image, which suits a small preview.
                options.liteMode(true)
                mapFragment = SupportMapFragment.newInstance(options)
            }
            // Registers the ready callback on every call, including when the fragment is reused.
            mapFragment!!.getMapAsync(callback)
            // Puts the fragment into the MapView's first child, which is the FrameLayout added
            // above. It uses the hosting fragment's child fragment manager.
            val transaction: FragmentTransaction = fragment.childFragmentManager.beginTransaction()
            transaction.replace(
                view.findViewById<MapView>(R.id.walkImagePagerMap).getChildAt(0).id,
                mapFragment!!
            ).commit()
        }
    }

    /**
     * Has no members. Its image view is looked up again on each bind.
     */
    inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
