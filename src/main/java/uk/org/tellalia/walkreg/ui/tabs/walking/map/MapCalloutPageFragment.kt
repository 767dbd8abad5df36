/*
 * Shows a small callout card for one map item, either a route or a walk, inside one shared layout.
 * The item is chosen by the "dataType" and "itemId" fragment arguments and looked up through
 * Engine's data controller; route and walk sections of the layout are shown or hidden to match.
 * Tapping a route card saves it as current and fetches its path over Rx when online, or loads the
 * stored path when offline, before opening RouteDetailsFragment. Tapping a walk card saves the
 * walk and opens WalkDetailsFragment. The route path subscription is shared with onDestroy, which
 * cancels it if it is still running and hides the progress UI.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.map

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import rx.Observer
import rx.Subscription
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.WalkDetailView
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.utils.DateUtils

/**
 * One page of map callouts; everything it shows comes from its arguments Bundle, so it must be
 * created with arguments set.
 */
class MapCalloutPageFragment : Fragment() {
    /**
     * Log tag for the route path request callbacks below.
     */
    val TAG: String = MapCalloutPageFragment::class.java.canonicalName
    // The route path request in flight, if any, dropped when the page is destroyed.
    private var routePathSubscription: Subscription? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached here because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.list_item_details, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The callout never shows the layout's embedded map, whichever item type is shown.
        requireView().findViewById<RelativeLayout>(R.id.mapListItemDetailsMapContainer).visibility = View.GONE

        // Without arguments nothing is filled in and no click listener is set, so the card stays
        // blank and inert.
        arguments?.apply {
            // Bundle.getInt returns 0 for a missing key, so a page without "dataType" is treated
            // as a route; every other value is treated as a walk.
            when (getInt("dataType")) {
                0 -> {
                    // A missing "itemId" falls back to the default string, which is then passed to
                    // getRoute like any other id.
                    getString("itemId", "null")?.let {
                        val route = Engine.instance.tellaliaDataController.getRoute(it)
                        // A null route leaves the card blank with no listener. Inside this let,
                        // `it` is the Route object, not the id string, so later uses of `it` such
                        // as saveCurrentRoute(it) and it.getRouteId() refer to the route.
                        route?.let {
                            // The layout holds both walk and route sections, so each branch must
                            // hide the other type's rows explicitly.
                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsWalks1).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsWalks2).visibility =
                                View.GONE

                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes1).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes2).visibility =
                                View.VISIBLE

                            val title = requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle)
                            title.text = route.title

                            val subtitle = requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation)
                            subtitle.text = route.getFormattedSubtitle(resources)

                            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsRouteDistance).setText(
                                route.getFormattedDistance())

                            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsRouteTimeLength).setText(
                                route.getFormattedDuration())

                            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsPublicTransport).visibility =
                                if (route.publicTransport) View.VISIBLE else View.GONE

                            // Linear is the default; a circular route replaces both the icon and
                            // the label. The `!!` below requires the drawable lookup to succeed.
                            var kind =
                                ResourcesCompat.getDrawable(resources, R.drawable.linear_route, null)
                            var name = "Linear"
                            if (route.circular) {
                                kind =
                                    ResourcesCompat.getDrawable(resources, R.drawable.circular_route, null)
                                name = "Circular"
                            }
                            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsKind).setText(
                                name)
                            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsKind).setIcon(kind!!)

                            // The listener is on the whole card, so a tap anywhere opens the
                            // details.
                            view.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // The route is stored as current before either branch. Online:
                                    // fetch the path and navigate from onNext. Offline: load the
                                    // stored path and navigate straight away.
                                    Engine.instance.tellaliaDataController.saveCurrentRoute(it)
                                    // Online state is checked at tap time, not when the card was
                                    // built.
                                    if (WalkLeadersApplication.isOnline(v!!.context)) {
                                        (activity as MainActivity?)!!.showProgressDialog()
                                        // The subscription is kept in the field so that onDestroy
                                        // can cancel it.
                                        routePathSubscription = Engine.instance.tellaliaDataController.requestRoutePath(it.getRouteId())
                                            .subscribe(object : Observer<RoutePathResponse?> {
                                                // Navigation happens in onNext, so this callback
                                                // only logs.
                                                override fun onCompleted() {
                                                    Log.d(
                                                        TAG,
                                                        "requestRoutePath: It was successful"
                                                    )
                                                }

                                                // A failed request never navigates and only hides
                                                // the progress bar.
                                                override fun onError(e: Throwable?) {
                                                    Log.d(
                                                        TAG,
                                                        "requestRoutePath: something went wrong = " + e?.message
                                                    )
                                                    // The stored path is loaded here only when the data
                                                    // controller holds no routes at all.
                                                    val allRoutes =
                                                        Engine.instance.tellaliaDataController.getAllRoutes()
                                                    if (allRoutes == null || allRoutes.isEmpty()) {
                                                        Log.d(
                                                            TAG,
                                                            "requestRoutePath: Getting the route path off line(if it exists)"
                                                        )
                                                        Engine.instance.tellaliaDataController.getOfflineRoutePath(
                                                            it.getRouteId()
                                                        )
                                                    }
                                                    (activity as MainActivity?)!!.hideProgressBar()
                                                }

                                                // A null response is logged and only closes the
                                                // progress bar; nothing is stored and no navigation
                                                // happens.
                                                override fun onNext(response: RoutePathResponse?) {
                                                    if (response != null) {
                                                        // Line strings sort first, other features by their numeric name
                                                        Engine.instance.tellaliaDataController.setRoutePath(response.features.sortedWith(compareBy {
                                                            // Every non-LineString feature must have a numeric
                                                            // name, or toInt throws. For example, features named
                                                            // "3", "1" and one LineString give keys 3, 1, 0 and
                                                            // sort as LineString, "1", "3". The sort is stable,
                                                            // so a feature named "0" keeps its original order
                                                            // relative to the line, and negative names sort
                                                            // before it.
                                                            if (it.geometry!!.type != "LineString") {
                                                                it.name!!.toInt()
                                                            } else {
                                                                0
                                                            }
                                                        }).toTypedArray())

                                                        (activity as MainActivity?)!!.hideProgressBar()
                                                        (activity as? Navigator)?.let {
                                                            // Here `it` is the Navigator. The analytics call
                                                            // below is outside this let, so there `it` is the
                                                            // route again.
                                                            it.switchDetailsFragment(
                                                                RouteDetailsFragment(),
                                                                R.anim.slide_in_left,
                                                                R.anim.slide_in_left
                                                            )
                                                        }
                                                        // Each successful open of route details is tracked
                                                        // with the route id.
                                                        Engine.instance.analyticsController
                                                            .trackEvent(EventFactory.routeDetailsEvent(hashMapOf(Pair("routeId", it.getRouteId()))))
                                                    } else {
                                                        Log.d(
                                                            TAG,
                                                            "requestRoutePath: The call didn't return any result"
                                                        )
                                                        (activity as MainActivity?)!!.hideProgressBar()
                                                    }
                                                }
                                            })
                                    } else {
                                        // The stored path, if any, becomes the current one;
                                        // navigation goes ahead without a network call.
                                        Engine.instance.tellaliaDataController.getOfflineRoutePath(it.getRouteId())
                                        (activity as MainActivity?)!!.hideProgressBar()
                                        (activity as? Navigator)?.let {
                                            // With no network call to wait on, navigation follows
                                            // immediately, whether or not a stored path was found.
                                            it.switchDetailsFragment(RouteDetailsFragment(), R.anim.slide_in_left, R.anim.slide_in_left)
                                        }
                                        // The same analytics event as the online path, so route
                                        // opens are counted either way.
                                        Engine.instance.analyticsController.trackEvent(EventFactory.routeDetailsEvent(hashMapOf(Pair("routeId", it.getRouteId()))))
                                    }
                                }
                            })
                        }

                    }
                }
                else -> {
                    // The walk branch uses the same id lookup; a null walk also leaves the card
                    // blank with no click listener.
                    getString("itemId", "null")?.let {
                        val walk = Engine.instance.tellaliaDataController.getWalk(it)
                        walk?.let {
                            // Unlike the other rows, the date row is filled without a visibility
                            // change.
                            requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDate)
                                .setText(DateUtils.getWalkDetailsFormattedDateString(walk.dateTime))

                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsWalks1).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsWalks2).visibility =
                                View.VISIBLE

                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes1).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.mapListItemDetailsRoutes2).visibility =
                                View.GONE

                            val title = requireView().findViewById<TextView>(R.id.mapListItemDetailsTitle)
                            title.text = walk.title

                            val subtitle = requireView().findViewById<TextView>(R.id.mapListItemDetailsLocation)
                            subtitle.text = walk.getFormattedSubtitle(resources)

                            // Events have no duration, distance or difficulty, so these rows are
                            // hidden. Other walks set each row visible again before filling it.
                            if (walk.isEvent()) {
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
                                    walk.getFormattedDuration())
                                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).visibility =
                                    View.VISIBLE
                                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDistance).setText(
                                    walk.getFormattedDistance())
                                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty).visibility =
                                    View.VISIBLE
                                requireView().findViewById<WalkDetailView>(R.id.mapListItemDetailsDifficulty).setLevel(
                                    walk.difficulty
                                )
                            }

                            // Walk taps make no network call, so there is no progress UI or
                            // subscription to manage.
                            view.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // The walk is stored through the data controller before the
                                    // details fragment is switched in.
                                    Engine.instance.tellaliaDataController.saveWalk(walk)
                                    (activity as? Navigator)?.switchDetailsFragment(
                                        WalkDetailsFragment(),
                                        R.anim.slide_in_left,
                                        R.anim.slide_in_left
                                    )
                                    // Each walk details open is tracked with the walk id.
                                    Engine.instance.analyticsController.trackEvent(
                                        EventFactory.walkDetails(
                                            hashMapOf(
                                                Pair(
                                                    "walkId", walk.getWalkId()
                                                )
                                            )
                                        )
                                    )
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * onDestroy rather than onDestroyView, so a request that is still running survives view
     * recreation.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A route path request still running can no longer open the details, so it is dropped
        // with its progress dialog.
        routePathSubscription?.takeUnless { it.isUnsubscribed }?.let {
            it.unsubscribe()
            (activity as? MainActivity)?.hideProgressBar()
        }
    }
}
