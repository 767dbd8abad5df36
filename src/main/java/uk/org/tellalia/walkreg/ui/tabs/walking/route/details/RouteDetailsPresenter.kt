/*
 * Backs the route details screen. Construction loads the current route and its path features from
 * the engine's data controller into the model, or asks the view to go back when there is no
 * current route. The elevation chart is filled from the profile data of the first route path
 * element, converted to miles and feet when the miles preference is set. A tapped facility gets a
 * callout that fades in and is removed by a timer, a second timer hides the download layout after
 * five seconds, and the Mapbox setup draws the route line and numbered waypoint pins and frames
 * the camera on them. Timer callbacks run on their own threads, so the callout work is moved back
 * onto the activity's UI thread.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.details

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import java.util.Timer
import java.util.TimerTask

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RoutePathResponse
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs

/**
 * Holds one model, at most one facility callout view and two independent timers. The callout and
 * its timer are replaced together on every facility tap.
 */
class RouteDetailsPresenter(private val view: RouteDetailsContract.RouteDetailsView) : RouteDetailsContract.RouteDetailsPresenter {

    private val TAG = RouteDetailsPresenter::class.java.canonicalName
    /**
     * Route info and path are set only from init, and getRoute depends on that having succeeded.
     */
    private var model: RouteDetailsContract.RouteDetailsModel? = RouteDetailsModel()
    /**
     * The callout currently shown over the top content, or null once its fade-out has finished and
     * it has been removed.
     */
    private var facilityCallout: View? = null
    private var facilityTimer: Timer? = null
    private var downloadTimer: Timer? = null

    /**
     * Route info is stored before the path is looked up, and the path lookup is skipped when there
     * is no current route. In that case the view is told to go back while the presenter is still
     * being constructed.
     */
    init {
        val current = Engine.getInstance().tellaliaDataController.getCurrentRoute()
        if (current != null) {
            model?.setRouteInfo(current)
            Log.d("INROUTEDETAILS", "CURRENT ROUT INFO GOT" + current.toString())
            val routePathFeatures = Engine.getInstance().tellaliaDataController.getRoutePathFeatures()
            if (routePathFeatures != null) {
                Log.d("INROUTEDETAILS", "CURRENT ROUT PATH GOT" + routePathFeatures.toString())

                model?.setRoutePath(routePathFeatures)
            } else {
                Log.d("INROUTEDETAILS", "routepath is null")
            }
        } else {
            view.goBack()
        }
    }


    /**
     * Draws the chart with a transparent background, no touch handling, no description, legend or
     * right axis, and the x axis along the bottom without grid lines.
     */
    override fun setProfileChart(profileChart: LineChart) {
        profileChart.setBackgroundColor(Color.TRANSPARENT)
        profileChart.description.isEnabled = false
        profileChart.setTouchEnabled(false)

        val xAxis = profileChart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setGridColor(Color.TRANSPARENT)
        xAxis.disableAxisLineDashedLine()
        xAxis.disableGridDashedLine()

        val rightAxis = profileChart.axisRight
        rightAxis.isEnabled = false


        setData(profileChart)

        profileChart.legend.isEnabled = false
    }


    /**
     * Leaves the chart untouched when getChartValues returns null. A chart that already has data
     * keeps its first data set and only swaps in the new entries. Otherwise a single filled line
     * data set is built and attached.
     */
    private fun setData(profileChart: LineChart) {
        val values = getChartValues()
        values?.let {
            val set1: LineDataSet
            // Reusing the existing set keeps its styling and avoids stacking a second line on a
            // refresh.
            if (profileChart.data != null &&
                profileChart.data.dataSetCount > 0
            ) {
                val dataSet = profileChart.data.getDataSetByIndex(0)
                if (dataSet != null) {
                    set1 = dataSet as LineDataSet
                    set1.values = values
                    set1.notifyDataSetChanged()
                    profileChart.data.notifyDataChanged()
                    profileChart.notifyDataSetChanged()
                }
            } else {

                set1 = LineDataSet(values, "DataSet 1")

                set1.setDrawIcons(false)
                set1.disableDashedLine()
                set1.disableDashedHighlightLine()
                set1.color = ResourcesCompat.getColor(profileChart.resources, R.color.violetBlue50, null)
                set1.lineWidth = 2f
                set1.setDrawValues(false)
                set1.setDrawCircles(false)
                set1.setDrawFilled(true)
                // Fill the area under the line down to the bottom of the left axis
                set1.fillFormatter = IFillFormatter { _, _ ->
                    profileChart.axisLeft.axisMinimum
                }

                set1.fillColor = ResourcesCompat.getColor(profileChart.resources, R.color.violetBlue, null)

                val dataSets = ArrayList<ILineDataSet>()
                dataSets.add(set1)
                profileChart.data = LineData(dataSets)

            }
        }

    }

    /**
     * Each profile entry is read as a pair, with index 0 as distance and index 1 as elevation, and
     * is scaled into kilometres or miles on the x axis. Only the first path element's profile data
     * is used. Either missing level is logged and gives null.
     */
    private fun getChartValues(): ArrayList<Entry>? {
        model?.getRoutePath()?.let { coordinates ->
            val graphData = coordinates[0].profileGraphData
            graphData?.let {
                val values = ArrayList<Entry>(it.size)
                // Read on every call, so a changed unit setting takes effect the next time the
                // chart data is set.
                val useMiles = Prefs.getBoolean("set_to_miles", "true")

                for (singleEntry in graphData) {
                    if (useMiles) {
                        // Distance in miles, elevation in feet
                        values.add(Entry(getMiles(singleEntry[0]) / 1000, getFeet(singleEntry[1])))
                    } else {
                        // Metric case with no elevation change, for example [5000, 120] becomes
                        // the entry (5.0, 120).
                        values.add(Entry(singleEntry[0] / 1000, singleEntry[1]))
                    }
                }
                return values
            }
            Log.d(TAG, "getChartValues: getProfileGraphData--> Returned null")
            return null
        }
        Log.d(TAG, "getChartValues: getRoutePath--> Returned null")
        return null
    }

    /**
     * Records an analytics event for the tapped facility, replaces any open callout, and places a
     * new one just above the facilities row, shifted right to the tapped view's x position plus 8
     * dp. It fades in over 150 ms and starts hiding after 2400 ms.
     */
    override fun setUpFacilityTimer(
        activity: FragmentActivity, facilityView: View, routeDetailsTopContent: RelativeLayout,
        routeDetailsFacilitiesContainer: LinearLayout
    ) {
        // Anything other than that type becomes null here, so the analytics value is the string
        // "null" and the callout title is left null.
        val facility = facilityView.tag as? RouteInfo.FACILITIES

        Engine.getInstance().analyticsController.trackEvent(
            EventFactory.routeDetailsFacility(
                hashMapOf(
                    "routeId" to getRouteId(),
                    "facility" to "$facility"
                )
            )
        )

        // Cancels the previous hide timer so that an earlier tap's pending hide cannot fade out
        // this new callout early.
        facilityTimer?.cancel()
        if (facilityCallout != null) {
            routeDetailsTopContent.removeView(facilityCallout)
        }

        facilityCallout = View.inflate(routeDetailsTopContent.context, R.layout.route_facility_callout, null)
        // Density is truncated before the height is computed, for example 2.75 becomes 2 and gives
        // 100 px. The left margin below keeps the fractional density.
        val density = routeDetailsTopContent.resources.displayMetrics.density.toInt()
        val height = density * 50

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            height
        )
        layoutParams.addRule(RelativeLayout.ABOVE, routeDetailsFacilitiesContainer.id)
        // The negative margin is in raw pixels and pulls the callout 30 px down over the
        // facilities row.
        layoutParams.bottomMargin = -30

        // For example, a view at x = 120 on a density-3 screen gives 120 + 24 = 144 px.
        layoutParams.leftMargin =
            (facilityView.x + 8 * routeDetailsTopContent.resources.displayMetrics.density).toInt()

        routeDetailsTopContent.addView(facilityCallout, layoutParams)

        facilityCallout?.alpha = 0f
        facilityCallout?.animate()?.alpha(1f)?.setDuration(150)?.start()

        facilityCallout?.findViewById<TextView>(R.id.route_facility_callout_title)?.text =
            facility?.toString()?.capitalize()

        // Hide the callout again after a short delay
        facilityTimer = Timer("RemoveCallout", false)
        facilityTimer?.schedule(object : TimerTask() {
            override fun run() {
                hideFacilityCallout(activity, routeDetailsTopContent)
            }
        }, 2400)
    }

    /**
     * Fades the current callout out over 150 ms, then removes it from the layout and clears the
     * field, so the next tap starts from an empty state.
     */
    private fun hideFacilityCallout(activity: FragmentActivity, routeDetailsTopContent: RelativeLayout) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // Called from inside the timer's own task, this stops the timer from running
                // anything further.
                facilityTimer?.cancel()

                if (facilityCallout != null) {
                    facilityCallout?.animate()?.alpha(0f)?.setDuration(150)?.setListener(object :
                        Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Removes whatever the field holds when the fade ends.
                            routeDetailsTopContent.removeView(facilityCallout)
                            facilityCallout = null
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {

                        }
                    })?.start()
                }
            }
        })
    }

    /**
     * Hides the download layout after 5000 ms. The task runs on the timer thread, not the UI
     * thread.
     */
    override fun setDownloadTimer() {
        downloadTimer = Timer("DownloadTimer", false)
        downloadTimer?.schedule(object : TimerTask() {
            override fun run() {
                // stopDownloadTimer clears the field, so a task that is already running skips the
                // hide after a stop.
                if (downloadTimer != null) {
                    view.hideDownloadLayout()
                }
            }
        }, 5000)
    }

    /**
     * Cancels and purges the timer, then nulls the field so that a second call does nothing.
     */
    override fun stopDownloadTimer() {
        downloadTimer?.let {
            it.cancel()
            it.purge()
            downloadTimer = null
        }
    }

    /**
     * Makes the map a static preview, with scrolling off and any tap opening the full-screen map.
     * It reads the path features from the engine again rather than from the model, and does
     * nothing more when they are null.
     */
    override fun setMapBox(activity: FragmentActivity, mapboxMap: MapboxMap, mapView: MapView) {
        mapboxMap.uiSettings.isScrollGesturesEnabled = false
        mapboxMap.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
            override fun onMapClick(point: LatLng): Boolean {
                view.goToFullScreenMap()
                return true
            }

        })

        Engine.getInstance().tellaliaDataController.getRoutePathFeatures()?.let { features ->
            val color = ResourcesCompat.getColor(
                activity.resources,
                R.color.violetBlue, null
            )

            // Each coordinate pair is in longitude, latitude order, matching Point.fromLngLat.
            val coordinates = RoutePathResponse.getPathCoordinates(features)
            val wayPoints = RoutePathResponse.getWayPointsCoordinates(features)

            val lineSource = ArrayList<Feature>(1)
            if (coordinates.isNotEmpty()) {
                val points = ArrayList<Point>(coordinates.size)
                for (point in coordinates) {
                    points.add(Point.fromLngLat(point[0], point[1]))
                }
                lineSource.add(Feature.fromGeometry(LineString.fromLngLats(points)))
            }

            val bitmaps = ArrayList<Bitmap?>(wayPoints.size)

            val locationSource: ArrayList<Feature> = ArrayList(wayPoints.size)
            if (wayPoints.isNotEmpty()) {
                val builder = LatLngBounds.Builder()

                for (n in 0 until wayPoints.size) {
                    // LatLng takes latitude first, so the two indices are swapped here compared
                    // with Point.fromLngLat below.
                    builder.include(
                        LatLng(
                            wayPoints[n][1],
                            wayPoints[n][0]
                        )
                    )

                    val wayPointFeature = Feature.fromGeometry(
                        Point.fromLngLat(
                            wayPoints[n][0],
                            wayPoints[n][1]
                        )
                    )

                    // A waypoint is added only when its feature is non-null. The style callback
                    // below reads locationSource and bitmaps at the same index n.
                    if (wayPointFeature != null) {
                        locationSource.add(wayPointFeature)
                    }

                    val marker = LayoutInflater.from(activity.applicationContext)
                        .inflate(R.layout.map_pin, mapView, false)


                    // Pins are numbered from 1, so the first waypoint shows 1.
                    bitmaps.add(MapViewHelper.wayPointForCount(activity.applicationContext, false, marker, n + 1))
                }


                // Fits all waypoints in view with 60 pixels of padding on each side. A single
                // waypoint gives no bounds, so the camera centres on it at zoom 11.
                if (wayPoints.size > 1) {
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60))
                } else {
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(wayPoints[0][1], wayPoints[0][0]), 11.0))
                }

            } else {
                // With no waypoints, the camera centres on the route's own location at zoom 11.
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getRouteLatLngLocation(), 11.0))
            }
            // The style URI comes from remote config, and the sources and layers are added only
            // after that style has loaded.
            val mapStyleUrl = Engine.getInstance().remoteDataController.getRemoteConfigParameter("route_details_map_style_url")
            mapboxMap.setStyle(
                Style.Builder().fromUri(
                    mapStyleUrl
                ), object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {
                        // Sources and layers can be added only in the loaded style. The path line
                        // is drawn 3 px wide in the same violet-blue used for the chart fill.
                        style.addSource(GeoJsonSource("path-source", FeatureCollection.fromFeatures(lineSource)))

                        style.addLayer(
                            LineLayer("path-layer", "path-source")
                                .withProperties(
                                    PropertyFactory.lineCap(Property.LINE_CAP_SQUARE),
                                    PropertyFactory.lineJoin(Property.LINE_JOIN_BEVEL),
                                    lineOpacity(1.0f),
                                    lineWidth(3f),
                                    lineColor(color)
                                )
                        )

                        // Each waypoint gets its own image, source and layer, for example the
                        // third uses "waypoint_3", "wayPoints-source-3" and "wayPoints-layer-3".
                        // Because overlap is allowed, pins that sit close together all stay
                        // visible.
                        for (n in 0 until wayPoints.size) {
                            style.addImage("waypoint_${n + 1}", bitmaps[n])
                            style.addSource(
                                GeoJsonSource(
                                    "wayPoints-source-${n + 1}",
                                    FeatureCollection.fromFeature(locationSource[n])
                                )
                            )
                            style.addLayer(
                                SymbolLayer(
                                    "wayPoints-layer-${n + 1}",
                                    "wayPoints-source-${n + 1}"
                                ).withProperties(
                                    PropertyFactory.iconImage("waypoint_${n + 1}"),
                                    PropertyFactory.iconAllowOverlap(true)
                                )
                            )
                        }
                    }
                })


        }
    }


    /**
     * The !! throws if the model holds no route info, for example when init found no current
     * route.
     */
    override fun getRoute(): RouteInfo {
        return model?.getRouteInfo()!!
    }

    override fun getRouteId(): String {
        return getRoute().getRouteId()
    }

    override fun getRouteLatLngLocation(): LatLng {
        return getRoute().getLatLngLocation()
    }


    /**
     * 100 m / 0.3048 ≈ 328.08 ft.
     */
    private fun getFeet(meters: Float): Float {
        return (meters / 0.3048).toFloat()
    }

    /**
     * 5000 × 0.6213 = 3106.5, which getChartValues divides by 1000 to give about 3.11 miles.
     */
    private fun getMiles(kilometers: Float): Float {
        return (kilometers * 0.6213).toFloat()
    }
}
