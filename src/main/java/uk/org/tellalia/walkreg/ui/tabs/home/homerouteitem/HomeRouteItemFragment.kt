/*
 * Shows one route as a compact card and opens that route's details when it is tapped. newInstance
 * stores the route as JSON in the arguments, onCreateView hands those arguments to a new
 * HomeRouteItemPresenter, and onViewCreated fills the card from the presenter. The card shows
 * either the route's image or a live MapView, and MapReadyCallback draws the pin on that map. Only
 * when the map is visible do the lifecycle overrides pass their events on to it. A tap on the card
 * or on the map calls goToWalkDetails, which stores the route, requests its path and then switches
 * to RouteDetailsFragment.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homerouteitem

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.MapView
import com.google.gson.Gson

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

class HomeRouteItemFragment : Fragment(), HomeRouteItemContract.HomeItemView {

    /**
     * Set in onCreateView, so it is null before then; internal so MapReadyCallback can read the
     * route's location and id through it.
     */
    internal var presenter: HomeRouteItemContract.HomeItemPresenter? = null
    /**
     * One callback per fragment, handed to getMapAsync only when onViewCreated takes the map
     * branch.
     */
    private val onMapReadyCallback = MapReadyCallback(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        presenter = HomeRouteItemPresenter(this, arguments)
        return inflater.inflate(R.layout.list_item_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments nothing is bound, no image or map is set up and no click listener is
        // attached.
        if (arguments != null) {
            // Called first, ahead of every presenter getter used below.
            presenter?.setWalk()


            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsWalks1).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsWalks2).visibility = View.GONE

            // Title is cut to one line and location to two, each ending in an ellipsis, so long
            // text stops at those line counts.
            requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).ellipsize = TextUtils.TruncateAt.END
            requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).maxLines = 1
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).ellipsize = TextUtils.TruncateAt.END
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).maxLines = 2

            // Linear is the default, and a circular route swaps both icon and label; a null
            // presenter or null answer therefore shows as Linear.
            var drawable = ResourcesCompat.getDrawable(resources, R.drawable.linear_route, null)
            val type = if (presenter?.routeCircular() == true) {
                drawable = ResourcesCompat.getDrawable(resources, R.drawable.circular_route, null)
                "Circular"
            } else {
                "Linear"
            }
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsKind).setText(type)
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsKind).setIcon(drawable!!)
            requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle).text = presenter?.getWalkTitle()
            requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation).text = presenter?.getFormattedSubtitle()
            // The date row is always hidden on this card, while duration and distance come as
            // formatted strings from the presenter.
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDate).visibility = View.GONE
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsRouteTimeLength).setText(presenter?.getFormattedDuration()!!)
            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsRouteDistance).setText(presenter?.getFormattedDistance()!!)

            // With images the map stays hidden and the image is loaded from the presenter's URL;
            // without them the placeholder is hidden too and the map is shown and started here.
            if (presenter?.containsImages()!!) {
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.mapListItemDetailsImage).visibility = View.VISIBLE
                ImageUtil.setImage(requireView().findViewById(R.id.mapListItemDetailsImage), presenter?.getImageUrl())

            } else {
                requireView().findViewById<ImageView>(R.id.mapListItemDetailsImage).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.placeholderContainer).visibility = View.GONE
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).visibility = View.VISIBLE
                // MapView needs its own onCreate, with the fragment's saved state, before
                // getMapAsync; the overrides below pass on the later lifecycle events.
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).onCreate(savedInstanceState)
                requireView().findViewById<MapView>(R.id.mapListItemDetailsMap).getMapAsync(onMapReadyCallback)
            }

            requireView().findViewById<TextView>(R.id.mapListItemDetailsNotSubmitted).visibility = View.GONE

            // MapReadyCallback points the map's own click listener at the same method.
            requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsLayoutContainer).setOnClickListener { goToWalkDetails() }
        }
    }

    /**
     * Stores the route as current, then requests its path. A non-null path is stored sorted, opens
     * the details and sends an analytics event. An error also opens the details, while a null path
     * only hides the progress.
     */
    internal fun goToWalkDetails() {
        // Returns early when detached, since the progress dialog and navigation both need the host
        // activity.
        if (context == null) {
            return
        }

        // No walk from the presenter means no progress dialog and no request.
        val walkObject = presenter?.getWalkObject() ?: return
        // Held so the answer hides the progress even after this page has left the activity.
        val mainActivity = (activity as MainActivity?)!!
        mainActivity.showProgressDialog()
        // Saved before the request, so the route stays current even if the path request fails.
        Engine.getInstance().getTellaliaDataController().saveCurrentRoute(walkObject)
        android.util.Log.d("TOROOUTEDETAILS", "SJOWING ROUTE DETAILS: ${walkObject.title}")
        Engine.getInstance().getTellaliaDataController().requestRoutePath(walkObject.getRouteId()).subscribe(object : rx.Observer<RoutePathResponse> {

            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                android.util.Log.d("TOROOUTEDETAILS", "DID ERROR: $e")
                // An offline path is requested only when the controller holds no routes at all; in
                // every case the progress is hidden and the details screen opens.
                if (Engine.getInstance().getTellaliaDataController().getAllRoutes().isNullOrEmpty()) {
                    android.util.Log.d("TOROOUTEDETAILS", "GETTING OFFLINE ROUTEPATH")
                    Engine.getInstance().getTellaliaDataController().getOfflineRoutePath(walkObject.getRouteId())
                }
                mainActivity.hideProgressBar()
                (activity as Navigator?)?.switchDetailsFragment(RouteDetailsFragment(), R.anim.slide_in_left, R.anim.slide_in_left)
            }

            override fun onNext(routePathResponse: RoutePathResponse?) {
                android.util.Log.d("TOROOUTEDETAILS", "$routePathResponse")
                // The session path is overwritten even when the response is null.
                Engine.getInstance().getTellaliaDataController().sessionDataManager.currentPath = routePathResponse
                if (routePathResponse != null) {
                    android.util.Log.d("TOROOUTEDETAILS", "GOT RESPONSE: " + routePathResponse.toString())
                    // Every LineString gets key 0 and every other feature is keyed by its name as
                    // an integer, so with names "3" and "1" the order is LineString, "1", "3".
                    // sortedBy is stable, so LineStrings keep their relative order, and any
                    // non-LineString name must parse as a number or toInt throws.
                    Engine.getInstance().getTellaliaDataController().setRoutePath(routePathResponse.features
                            .sortedBy {
                                if (it.geometry!!.type != "LineString") {
                                    it.name!!.toInt()
                                } else {
                                    0
                                }
                            }.toTypedArray())

                    mainActivity.hideProgressBar()
                    (activity as Navigator?)?.switchDetailsFragment(RouteDetailsFragment(), R.anim.slide_in_left, R.anim.slide_in_left)
                    // The event carries only the route id and is sent after navigation has been
                    // requested.
                    Engine.getInstance().getAnalyticsController().trackEvent(
                            EventFactory.routeDetailsEvent(hashMapOf(
                                    Pair("routeId", walkObject.getRouteId())
                            ))
                    )
                } else {
                    // A null path leaves the card on screen with the progress hidden.
                    mainActivity.hideProgressBar()
                }
            }
        })
    }

    /**
     * The map only runs when onViewCreated made it visible, so each lifecycle forward checks
     * visibility first.
     */
    override fun onResume() {
        super.onResume()
        if (view!!.findViewById<MapView>(R.id.mapListItemDetailsMap) != null
            && view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).visibility == View.VISIBLE) {
            view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (view!!.findViewById<MapView>(R.id.mapListItemDetailsMap) != null
            && view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).visibility == View.VISIBLE) {
            view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).onPause()
        }
    }

    /**
     * The map is destroyed before super, while the fragment's view is still reachable.
     */
    override fun onDestroyView() {
        // The map is released with the view that holds it.
        if (view!!.findViewById<MapView>(R.id.mapListItemDetailsMap) != null
            && view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).visibility == View.VISIBLE) {
            view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).onDestroy()
        }
        super.onDestroyView()
    }

    /**
     * Uses view?. because this can run when the fragment has no view; the map writes into the same
     * bundle that later reaches MapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (view?.findViewById<MapView>(R.id.mapListItemDetailsMap) != null
            && view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).visibility == View.VISIBLE) {
            view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).onSaveInstanceState(outState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (view?.findViewById<MapView>(R.id.mapListItemDetailsMap) != null
            && view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).visibility == View.VISIBLE) {
            view!!.findViewById<MapView>(R.id.mapListItemDetailsMap).onLowMemory()
        }
    }

    companion object {
		/**
		 * The route travels as JSON under "WALK_INFO", so a fragment rebuilt from its arguments
		 * still has it.
		 */
		fun newInstance(walk: RouteInfo): HomeRouteItemFragment {
            val fragment = HomeRouteItemFragment()
            val args = Bundle()
            args.putString("WALK_INFO", Gson().toJson(walk))
            fragment.arguments = args
            return fragment
        }
    }
}
