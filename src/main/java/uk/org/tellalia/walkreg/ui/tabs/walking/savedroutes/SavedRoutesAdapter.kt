/*
 * Binds an array of saved routes to rows of a shared walk-list layout. Each bind hides the
 * walk-only sections and the map, then fills in the title, start point, distance, duration,
 * public-transport flag, route kind and a preview image. The row's icon and click handlers depend
 * on whether the engine reports the route as expired. Expired rows show a warning icon and open a
 * refresh-or-remove dialog. Other rows show a delete icon and open the route details. Every dialog
 * answer and row tap is passed back to the owning SavedRoutesFragment, which holds the presenter.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

/**
 * The array is kept as given, and no method here changes it or calls a notify method. After a
 * route is removed or refreshed, the list changes only when the fragment installs a new adapter.
 */
class SavedRoutesAdapter(
    val parent: SavedRoutesFragment,
    private val routesList: Array<RouteInfo>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return routesList.size
    }

    /**
     * In this method, parent is the RecyclerView's ViewGroup and shadows the fragment property.
     * The row is inflated without being attached, because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_walks_list, parent, false)
        return WalksListHolder(view)
    }

    /*
        Take data from list of routes and assign them to the views in the view Holder
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns a WalksListHolder for every view type.
        val walksViewHolder: WalksListHolder = holder as WalksListHolder
        val routeDetails: RouteInfo = routesList[position]
        /*mapListItemDetailsWalks1*/
        val linearLayoutWalk: LinearLayout =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsWalks1)
        // Rows are recycled, so each visibility, icon and listener is set again on every bind.
        // Without this, a row could keep the state of the route it showed before.
        linearLayoutWalk.visibility = View.GONE
        /*mapListItemDetailsWalks2*/
        val linearLayoutWalk2: LinearLayout =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsWalks2)
        linearLayoutWalk2.visibility = View.GONE
        /*mapListItemDetailsRoutes1*/
        val linearLayoutRoute: LinearLayout =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsRoutes1)
        linearLayoutRoute.visibility = View.VISIBLE
        /*mapListItemDetailsRoutes2*/
        val linearLayoutRoute2: LinearLayout =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsRoutes2)
        linearLayoutRoute2.visibility = View.VISIBLE
        /*mapListItemDetailsTitle*/
        val textViewTitle: TextView =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsTitle)
        textViewTitle.text = routeDetails.title
        /*mapListItemDetailsLocation*/
        val textViewLocation: TextView =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsLocation)
        textViewLocation.text = routeDetails.startPoint
        /*mapListItemDetailsRouteDistance*/
        val routeDistance: WalkDetailView =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsRouteDistance)
        routeDistance.setText(routeDetails.getFormattedDistance())
        /*mapListItemDetailsRouteTimeLength*/
        val routeTimeLength: WalkDetailView =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsRouteTimeLength)
        routeTimeLength.setText(routeDetails.getFormattedDuration())
        /*mapListItemDetailsPublicTransport*/
        val routePublicTransport: WalkDetailView =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsPublicTransport)
        // GONE removes the transport detail and its space, so it appears only for routes with
        // publicTransport set to true.
        if (routeDetails.publicTransport) {
            routePublicTransport.visibility = View.VISIBLE
        } else {
            routePublicTransport.visibility = View.GONE
        }
        // The row starts with the linear label and icon. A route with circular = true replaces
        // both, showing "Circular" with the circular_route drawable.
        var routeType = "Linear"
        var image: Drawable? = ResourcesCompat.getDrawable(
            parent.resources, R.drawable.linear_route,
            null
        )
        if (routeDetails.circular) {
            routeType = "Circular"
            image = ResourcesCompat.getDrawable(
                parent.resources, R.drawable.circular_route,
                null
            )
        }
        /*mapListItemDetailsKind*/
        val routeKind: WalkDetailView =
            walksViewHolder.view.findViewById(R.id.mapListItemDetailsKind)
        routeKind.setText(routeType)
        // The !! requires the drawable resource to resolve.
        routeKind.setIcon(image!!)
        /*mapListItemDetailsMap*/
        val imageMap: MapView = walksViewHolder.view.findViewById(R.id.mapListItemDetailsMap)
        // The map is hidden in every row; a static preview image is shown instead.
        imageMap.visibility = View.GONE
        /*mapListItemDetailsImage*/
        if (!routeDetails.imagesPath.isEmpty()) {
            val previewImage: ImageView =
                walksViewHolder.view.findViewById(R.id.mapListItemDetailsImage)
            ImageUtil.setImage(
                previewImage,
                routeDetails.imagesPath.get(0),
                ImageView.ScaleType.CENTER_CROP
            )
        } else {
            val url = Engine.instance.remoteDataController
                .getRemoteConfigParameter("route_map_preview_url")
            val previewImage: ImageView =
                walksViewHolder.view.findViewById(R.id.mapListItemDetailsImage)
            ImageUtil.setImage(
                previewImage,
                url + routeDetails.getRouteId() + ".png",
                ImageView.ScaleType.CENTER_CROP
            )
        }

        val removeBtn: ImageView = walksViewHolder.view.findViewById(R.id.mapListItemRemove)
        // The button is made visible for every saved route. Its icon and click action are set in
        // the branch below.
        removeBtn.setVisibility(View.VISIBLE)

        /* if route is expired allow refresh */
        if (Engine.instance.tellaliaDataController.isRouteExpired(routeDetails)) {
            Log.d("ROUTEEXPIRED", "ROJTE IS EXPIRED")
            walksViewHolder.view.findViewById<ImageView>(R.id.mapListItemRemove)
                .setImageDrawable(
                    ResourcesCompat.getDrawable(
                        parent.resources,
                        R.drawable.ic_warning_red,
                        null
                    )
                )
            // The warning icon forwards its click to the row with performClick. Tapping either the
            // icon or the row therefore opens the refresh dialog.
            walksViewHolder.view.findViewById<ImageView>(R.id.mapListItemRemove).setOnClickListener(object :
                View.OnClickListener {

                override fun onClick(v: View?) {
                    walksViewHolder.view.performClick()
                }

            })
            // This replaces any details listener left on the recycled row by an earlier, unexpired
            // route.
            walksViewHolder.view.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    showRefreshDialog(routeDetails.getRouteId())

                }
            })

        } else {

            Log.d("ROUTEEXPIRED", "ROJTE IS NOT ")
            walksViewHolder.view.findViewById<ImageView>(R.id.mapListItemRemove)
                .setImageDrawable(
                    ResourcesCompat.getDrawable(
                        parent.resources,
                        R.drawable.ic_delete_red,
                        null
                    )
                )
            // For a route that has not expired, the icon asks for confirmation before removing the
            // route.
            walksViewHolder.view.findViewById<ImageView>(R.id.mapListItemRemove).setOnClickListener(object :
                View.OnClickListener {

                override fun onClick(v: View?) {

                    showRemoveDialog(routeDetails.getRouteId())
                }

            })
            // A tap on the row goes to the fragment, which decides between online and offline
            // loading of the route's path.
            walksViewHolder.view.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    parent.goToRouteDetails(routeDetails)
                }
            })

        }
    }
    /**
     * The holder keeps only the row view, so every child view is looked up with findViewById on
     * each bind.
     */
    inner class WalksListHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The two callbacks are passed in the same order as the Refresh and Remove labels. They call
     * the fragment's refreshRoute and removeRoute with the route id captured when the row was
     * bound.
     */
    private fun showRefreshDialog(routeId: String) {
        DialogUtil.showAlert(parent.activity,
            "Route Expired",
            "Would you like to Remove or Refresh this Route?",
            "Refresh",
            "Remove",
            false,
            object : AlertDialogCallback {
                override fun callback() {
                    parent.refreshRoute(routeId)
                }
            },
            object : AlertDialogCallback {
                override fun callback() {
                    parent.removeRoute(routeId)
                }
            })


    }

    /**
     * Only the first callback is given, and it calls removeRoute. Null is passed for the Cancel
     * callback, so the adapter takes no action of its own when Cancel is chosen.
     */
    private fun showRemoveDialog(routeId: String) {
        DialogUtil.showAlert(parent.activity,
            "Delete Route",
            "Would you like to remove this Route from your Offline Routes List?",
            "Remove",
            "Cancel",
            false,
            object : AlertDialogCallback {
                override fun callback() {
                    parent.removeRoute(routeId)
                }
            },

            null)


    }
}
