/*
 * Fills a RecyclerView from a single item layout, showing either walks or routes according to the
 * adapter-wide isWalksList flag. onBindViewHolder sets text, images and the not-submitted tag,
 * then stores the item on the holder. onViewAttachedToWindow later reads that stored item and, for
 * walks without images, loads a lite-mode SupportMapFragment into the row's MapView and draws one
 * marker. The map callback first asks the listener whether the row is still visible, using the
 * position recovered from frameId. Clicks on the row, image or map reach the listener through the
 * holder, and walk clicks save the walk to the data controller first.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.utils.DateUtils
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

/**
 * Shows walks or routes in one list. Every element of items must be a WalkInfo when isWalksList
 * is true and a RouteInfo otherwise, or the casts throw ClassCastException.
 */
class MapListAdapter(
    val fragment: Fragment,
    val listener: WalkListListener,
    val items: Array<Any>,
    val isWalksList: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG = MapListAdapter::class.java.canonicalName
    /**
     * Base added to an item's position to make its holder's frameId, so the position can be
     * recovered by subtracting it again.
     */
    var myGeneratedFrameLayoutId = 10101010

    /**
     * One holder type serves both list kinds. Its row click action is chosen once, in init, from
     * isWalksList, which is a val and so cannot change for the adapter's life.
     */
    inner class WalksListHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set only as the last step of onBindViewHolder, so it stays null until the holder's first
         * bind; onViewAttachedToWindow skips holders whose value is still null.
         */
        var walkDetails: Any? = null
        /**
         * Created lazily by getMapFragmentAndCallback and then kept for the holder's lifetime, so
         * a recycled holder reuses the same map fragment for a new item.
         */
        var mapFragment: SupportMapFragment? = null
        /**
         * Starts at -1 and is set only when a walk without images is bound, to position plus
         * myGeneratedFrameLayoutId; for position 3 that gives 10101013, and the map callback
         * subtracts the base again to ask the listener about position 3.
         */
        var frameId: Int = -1

        init {
            if (isWalksList) {
                view.setOnClickListener { goToWalkDetails() }
            } else {
                view.setOnClickListener { goToRouteDetails() }
            }
        }

        /**
         * The frame and the lite-mode fragment are created once per holder. Later calls reuse
         * them. The frame's view id is generated, not taken from frameId, so no two holders' frames
         * share an id however their positions change.
         */
        fun getMapFragmentAndCallback(callback: OnMapReadyCallback) {
            if (mapFragment == null) {
                // The frame needs a context, and the not-null assertion throws if the hosting
                // fragment has no context at that moment.
                val frameLayout = FrameLayout(fragment.context!!)
                frameLayout.id = View.generateViewId()
                frameLayout.setOnClickListener(null)
                // The new frame goes inside the MapView as a child; the replace below looks up
                // child 0 of that MapView, so it relies on this frame being its first child.
                view.findViewById<MapView>(R.id.mapListItemDetailsMap).addView(frameLayout)
                val options = GoogleMapOptions()
                options.liteMode(true)
                // Lite mode draws a static, non-interactive map image, which keeps many list rows
                // cheap to render.
                mapFragment = SupportMapFragment.newInstance(options)
            }
            // Each call registers a fresh callback, which the map invokes once it is ready, so
            // re-attaching a recycled holder redraws the map for whatever item it now holds.
            mapFragment!!.getMapAsync(callback)
            // The transaction targets the frame's generated id; commit schedules it rather than
            // running it at once.
            fragment.childFragmentManager.beginTransaction().replace(
                view.findViewById<MapView>(R.id.mapListItemDetailsMap).getChildAt(0).getId(),
                mapFragment!!
            ).commit()
        }

        /**
         * The walk is saved through the data controller before the listener is told to show it.
         * The cast throws if walkDetails is not a WalkInfo. This method is also used by the image
         * click and map click handlers set up elsewhere in this adapter.
         */
        fun goToWalkDetails() {
            val tellaliaDataController = Engine.getInstance().tellaliaDataController
            tellaliaDataController.saveWalk(walkDetails as WalkInfo)
            listener.showWalkDetails(walkDetails as WalkInfo)
        }

        private fun goToRouteDetails() {
            val routeDetails = walkDetails as RouteInfo
            listener.showRouteDetails(routeDetails)
        }
    }

    /**
     * Both list kinds inflate the same layout, and viewType is ignored because there is only one
     * holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(fragment.context).inflate(
            R.layout.item_walks_list, parent, false
        )
        return WalksListHolder(v)
    }

    /**
     * The holder may have been recycled from another item, so every view whose state varies
     * between items is set explicitly in both directions here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val walksListHolder = holder as WalksListHolder
        val walkDetails = items[position]
        // The register state is looked up by the item's id and may be null; the walk branch below
        // handles a null result.
        val walkRegisterState =
            Engine.getInstance().tellaliaDataController
                .getRegisterState(getString(walkDetails, "id"))
        // The two walk sections and the two route sections are always shown opposite to each
        // other, decided only by isWalksList.
        walksListHolder.itemView.findViewById<LinearLayout>(R.id.mapListItemDetailsWalks1)
            .setVisibility(if (isWalksList) View.VISIBLE else View.GONE)
        walksListHolder.itemView.findViewById<LinearLayout>(R.id.mapListItemDetailsWalks2)
            .setVisibility(if (isWalksList) View.VISIBLE else View.GONE)
        walksListHolder.itemView.findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes1)
            .setVisibility(if (isWalksList) View.GONE else View.VISIBLE)
        walksListHolder.itemView.findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes2)
            .setVisibility(if (isWalksList) View.GONE else View.VISIBLE)

        walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsTitle)
            .setText(getString(walkDetails, "title"))

        if (isWalksList) { // PopulateWalkData
            val walkInfo = walkDetails as WalkInfo
            (walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDate))
                .setText(DateUtils.getWalkDetailsFormattedDateString(walkInfo.dateTime))
            walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsLocation)
                .setText(walkInfo.getFormattedSubtitle(fragment.getResources()))
            // Events hide duration, distance and difficulty. Ordinary walks make those views
            // visible again and fill them, which matters when a holder moves from an event to a
            // walk.
            if (walkInfo.isEvent()) { // Events
                ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght))
                    .setVisibility(View.GONE))
                ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance))
                    .setVisibility(View.GONE))
                ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty))
                    .setVisibility(View.GONE))
            } else { // Walks
                ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght))
                    .setVisibility(View.VISIBLE))
                (walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsTimeLenght))
                    .setText(walkInfo.getFormattedDuration())
                ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance))
                    .setVisibility(View.VISIBLE))
                (walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance))
                    .setText(walkInfo.getFormattedDistance())
                ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty))
                    .setVisibility(View.VISIBLE))
                (walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty)).setLevel(
                    walkInfo.difficulty
                )
            }

            if (walkInfo.containsImages()) { // Set WalkImage into miniImage holder
                (walksListHolder.itemView.findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer))
                    .setVisibility(View.GONE)
                (walksListHolder.itemView.findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer))
                    .setVisibility(View.VISIBLE)
                (walksListHolder.itemView.findViewById<ImageView>(R.id.mapListItemDetailsImage))
                    .setVisibility(View.VISIBLE)
                (walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted))
                    .setVisibility(View.GONE)
                // The image URL is the remote-config base plus the walk's first image path, joined
                // by plain string concatenation.
                val cloudBaseUrl = Engine.getInstance().remoteDataController
                    .getRemoteConfigParameter("image_bucket_url")
                val image1 = cloudBaseUrl + walkInfo.walkImages!!.image1
                ImageUtil.setImage(
                    walksListHolder.itemView.findViewById<ImageView>(R.id.mapListItemDetailsImage),
                    image1
                )
                // The image gets its own click listener, so a tap on the picture also opens the
                // walk details.
                walksListHolder.itemView.findViewById<ImageView>(R.id.mapListItemDetailsImage)
                    .setOnClickListener(View.OnClickListener { v: View? -> walksListHolder.goToWalkDetails() })
            } else { // Show map
                (walksListHolder.itemView.findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer))
                    .setVisibility(View.VISIBLE)
                (walksListHolder.itemView.findViewById<ImageView>(R.id.mapListItemDetailsImage))
                    .setVisibility(View.GONE)
                // With no images, the row shows the map container instead, and frameId is recorded
                // so the map callback can recover this position later.
                walksListHolder.frameId = (position + myGeneratedFrameLayoutId)
            }
            // Show the not-submitted tag only for unsubmitted or failed walks
            (walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted))
                .setVisibility(View.GONE)
            // With no register state the tag stays hidden and the padding goes back to the
            // default.
            if (walkRegisterState != null) {
                // Only UNSUBMITTED and FAILED walks show the tag. Both inner branches make it
                // visible, and the container then gets bottom padding of double_horizontal_padding
                // to make room for it.
                if (walkRegisterState.state == WalkRegisterState.State.UNSUBMITTED || walkRegisterState.state == WalkRegisterState.State.FAILED) {
                    if (walkInfo.containsImages()) {
                        (walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted))
                            .setVisibility(View.VISIBLE)
                    } else {
                        (walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted))
                            .setVisibility(View.VISIBLE)
                    }
                    walksListHolder.itemView.findViewById<LinearLayout>(R.id.placeholderContainer)
                        .setPadding(
                            0,
                            0,
                            0,
                            holder.itemView.getContext().getResources()
                                .getDimension(R.dimen.double_horizontal_padding).toInt()
                        )
                } else {
                    // Any other state clears the bottom padding, undoing padding left behind by an
                    // earlier bind of this holder.
                    walksListHolder.itemView.findViewById<LinearLayout>(R.id.placeholderContainer)
                        .setPadding(0, 0, 0, 0) // Default padding
                }
            } else {
                walksListHolder.itemView.findViewById<LinearLayout>(R.id.placeholderContainer)
                    .setPadding(0, 0, 0, 0) // Default padding
            }
        } else { // Routes
            // The route branch always hides the MapView and shows an image instead, so routes
            // never get a live map.
            val routeInfo = walkDetails as RouteInfo
            ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsRouteDistance))
                .setText(routeInfo.getFormattedDistance()))
            ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsRouteTimeLength))
                .setText(routeInfo.getFormattedDuration()))
            ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsPublicTransport))
                .setVisibility(if (routeInfo.publicTransport) View.VISIBLE else View.GONE))
            walksListHolder.itemView.findViewById<TextView>(R.id.mapListItemDetailsLocation)
                .setText(routeInfo.getFormattedSubtitle(fragment.getResources()))
            // A route defaults to the linear icon and the "Linear" label, and both are replaced
            // when circular is true.
            var kindResource = ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.linear_route, null)
            var kindText = "Linear"
            if (routeInfo.circular) {
                kindResource = ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.circular_route, null)
                kindText = "Circular"
            }
            ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsKind))
                .setText(kindText))
            ((walksListHolder.itemView.findViewById<WalkDetailView>(R.id.mapListItemDetailsKind))
                .setIcon(kindResource!!))
            ((walksListHolder.itemView.findViewById<MapView>(R.id.mapListItemDetailsMap))
                .setVisibility(View.GONE)) // Routes only have images
            // The first stored image path is used when any exist. Otherwise the preview URL is
            // built as base + routeId + ".png"; for example, a route id "R12" gives base followed
            // by "R12.png".
            if (!routeInfo.imagesPath.isEmpty()) {
                ImageUtil.setImage(
                    walksListHolder.itemView.findViewById<ImageView>(R.id.mapListItemDetailsImage),
                    routeInfo.imagesPath.get(0),
                    ImageView.ScaleType.CENTER_CROP
                )
            } else {
                val routeImageBaseUrl = Engine.getInstance().remoteDataController
                    .getRemoteConfigParameter("route_map_preview_url")
                ImageUtil.setImage(
                    walksListHolder.itemView.findViewById<ImageView>(R.id.mapListItemDetailsImage),
                    routeImageBaseUrl + routeInfo.getRouteId() + ".png",
                    ImageView.ScaleType.CENTER_CROP
                )
            }
        }
        // Stored after all view setup so that click handlers and onViewAttachedToWindow act on the
        // item that was just bound.
        walksListHolder.walkDetails = walkDetails
    }

    /**
     * Map loading happens on attach rather than bind, so map work is done only for rows that
     * actually reach the window.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Route lists never load a map here, which matches their MapView being hidden in
        // onBindViewHolder.
        if (isWalksList) {
            val walksListHolder = holder as WalksListHolder

            val walkDetails = walksListHolder.walkDetails
            if (walksListHolder.walkDetails != null) {
                // Inside this block isWalksList is true, so the result comes from
                // WalkInfo.containsImages().
                val containsImages = if (isWalksList) (walkDetails as WalkInfo).containsImages() else !(walkDetails as RouteInfo).imagesPath
                    .isEmpty()
                if (!containsImages) {
                    Log.d(
                        "Testing",
                        "onViewAttachedToWindow: The map is visible. WalkId = " + (if (isWalksList) (walkDetails as WalkInfo).getWalkId() else (walkDetails as RouteInfo).getRouteId())
                    )
                    // The placeholder stays visible until the map has been drawn, and the callback
                    // hides it at the end.
                    walksListHolder.itemView.findViewById<LinearLayout>(R.id.placeholderContainer)
                        .setVisibility(View.VISIBLE)
                    walksListHolder.getMapFragmentAndCallback(OnMapReadyCallback { googleMap: GoogleMap? ->
                        if (listener.isItemVisible(walksListHolder.frameId - myGeneratedFrameLayoutId)) {
                            googleMap!!.clear()
                            // The marker icon depends on the item: one pin for routes, one for
                            // events and one for ordinary walks.
                            val latLng = getLatLng(walkDetails)
                            if (walkDetails is RouteInfo) {
                                MapViewHelper.displayMarker(
                                    holder.itemView.getContext().getResources(),
                                    latLng,
                                    getString(walkDetails, "id"),
                                    googleMap,
                                    R.drawable.map_pin_routes
                                )
                            } else {
                                if ((walkDetails as WalkInfo).isEvent()) { // Is an Event
                                    MapViewHelper.displayMarker(
                                        holder.itemView.getContext().getResources(),
                                        latLng,
                                        getString(walkDetails, "id"),
                                        googleMap,
                                        R.drawable.map_pin_events
                                    )
                                } else { // Is a Walk
                                    MapViewHelper.displayMarker(
                                        holder.itemView.getContext().getResources(),
                                        latLng,
                                        getString(walkDetails, "id"),
                                        googleMap,
                                        R.drawable.map_pin_walks
                                    )
                                }
                            }
                            // The map toolbar is turned off, a tap anywhere on the map opens the
                            // walk details, and marker taps are disabled.
                            googleMap.getUiSettings().setMapToolbarEnabled(false)
                            googleMap.setOnMapClickListener(GoogleMap.OnMapClickListener { latLng: LatLng? -> walksListHolder.goToWalkDetails() })
                            googleMap.setOnMarkerClickListener(null) // Disable marker click
                            // Adjust the map's camera position
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    latLng,
                                    13.0f
                                )
                            )
                            holder.itemView.findViewById<LinearLayout>(R.id.placeholderContainer)
                                .setVisibility(View.GONE)
                        }
                    })
                } else {
                    Log.d("Testing", "onViewAttachedToWindow: The map is hidden")
                }
            }
        }
    }

    /**
     * The array is fixed for the adapter's life, so the count changes only if a new adapter is
     * created.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Chooses the cast from isWalksList, not from the object's runtime type. A field other than
     * "id" or "title" returns an empty string.
     */
    fun getString(details: Any?, field: String): String {
        when (field) {
            "id" -> {
                return if (isWalksList) (details as WalkInfo).getWalkId() else (details as RouteInfo).getRouteId()
            }

            "title" -> {
                return if (isWalksList) (details as WalkInfo).title else (details as RouteInfo).title
            }
        }
        return ""
    }

    /**
     * Like getString, it casts according to isWalksList, so a mismatched item throws
     * ClassCastException.
     */
    fun getLatLng(details: Any?): LatLng {
        return if (isWalksList) {
            LatLng(
                (details as WalkInfo).getLatitude(),
                details.getLongitude()
            )
        } else {
            LatLng(
                (details as RouteInfo).getLatitude(),
                details.getLongitude()
            )
        }
    }

    /**
     * isItemVisible receives an adapter position recovered from a holder's frameId, not a view id.
     */
    interface WalkListListener {
        fun isItemVisible(position: Int): Boolean
        fun showWalkDetails(walk: WalkInfo)
        fun showRouteDetails(route: RouteInfo)
    }
}
