/*
 * Holds map helpers for maps drawn with both Mapbox and Google Maps types: location permission
 * checks, a short fused location request, marker and cluster icon rendering, cluster zoom
 * decisions, geocoding and a once-a-day map session log. The user's position is shared only
 * through the Prefs keys user_latitude and user_longitude. setUserLocation writes them, and the
 * two getters read them, so a real position is returned only after setUserLocation has run. The
 * pin icon functions each take an inflated pin view, change its visibility, colours and text in
 * place, and rasterise it through toBitmap.
 */
package uk.org.tellalia.walkreg.engine.helpers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import java.io.IOException
import java.lang.System.currentTimeMillis
import kotlin.math.abs

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.DateUtils

object MapViewHelper {

    private val TAG = MapViewHelper::class.java.canonicalName

    /**
     * Public names for a GeoJSON source and for the normal and selected pin images; nothing inside
     * this object reads them.
     */
    val SOURCE_NAME = "marker-source-id"
    val PIN_NAME = "marker-icon-id"
    val SELECTED_PIN_NAME = "selected-marker-icon-id"

    /**
     * True only when both fine and coarse location are granted; a grant of just one still returns
     * false.
     */
    fun locationPermissionGranted(context: Context): Boolean {
        return ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))
    }

    /**
     * checkSelfPermission answers only granted or denied, so this is the exact negation of
     * locationPermissionGranted: true as soon as either permission is missing.
     */
    fun permissionDenied(context: Context): Boolean {
        return ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED)
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_DENIED))
    }

    /**
     * Takes latitude from index 0 and longitude from index 1, so an array shorter than two throws
     * ArrayIndexOutOfBoundsException. For [51.5, -0.1] the URL ends daddr=51.5,-0.1.
     */
    fun mapsActivity(pLocation: Array<Double>): Intent {

        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://maps.google.com/maps?daddr=" + pLocation[0] + "," + pLocation[1])
        )
    }

    fun startLocationUpdates(
        activity: FragmentActivity,
        callback: (com.mapbox.mapboxsdk.geometry.LatLng) -> Unit
    ) {
        // At most three high-accuracy fixes are requested, and a maxWaitTime of 3000 ms lets the
        // provider batch them for up to three seconds.
        val locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.numUpdates = 3
        locationRequest.maxWaitTime = 3000

        val builder: LocationSettingsRequest.Builder =
            LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        // The settings check is started, but its task result is not observed here.
        client.checkLocationSettings(builder.build())

        // Both callback methods below capture this flag, so whichever one fires first claims the
        // single call to callback.
        var locationFound = false

        val mFusedLocationClient =
            LocationServices.getFusedLocationProviderClient(activity)
        // The callback fires once, with the first fix, or from onLocationAvailability when location
        // is unavailable. Later results still update the stored location but do not call it again.
        mFusedLocationClient.requestLocationUpdates(
            locationRequest,
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    locationResult?.let {
                        // Each result overwrites the stored position, including fixes that arrive
                        // after callback has already run.
                        setUserLocation(locationResult.lastLocation)
                        if (!locationFound) {
                            callback(getUserLatLngLocation())
                            locationFound = true
                        }
                    }
                }

                override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                    super.onLocationAvailability(locationAvailability)

                    locationAvailability?.let {
                        Log.d("LOCATIONAVAILABLE", it.toString())
                        if (!locationFound && !it.isLocationAvailable) {
                            // With no fix coming, this reports whatever location is already
                            // stored, which can be one from an earlier session or the Prefs
                            // default.
                            callback(getUserLatLngLocation())
                            locationFound = true
                        }
                    }
                }
            },
            Looper.myLooper()
        )
    }

    /**
     * Stores both coordinates under the keys that getUserLatLngLocation and
     * getUserLocationOptional read. A null location stores the default pair below rather than
     * clearing the keys.
     */
    fun setUserLocation(userLocation: android.location.Location?) {

        // Falls back to a fixed default location when none is known
        val latitude = userLocation?.latitude ?: 51.5278489
        val longitude = userLocation?.longitude ?: -0.3736869

        Prefs.putDouble("user_latitude", latitude)
        Prefs.putDouble("user_longitude", longitude)
    }

    /**
     * Reads both coordinates back from Prefs, passing a default for keys never written, so the
     * result is a real position only after setUserLocation has run.
     */
    fun getUserLatLngLocation(): com.mapbox.mapboxsdk.geometry.LatLng {
        return com.mapbox.mapboxsdk.geometry.LatLng(
            Prefs.getDouble("user_latitude", "-1f"),
            Prefs.getDouble("user_longitude", "-1f")
        )
    }

    /**
     * Uses a different default from getUserLatLngLocation as a marker. If the latitude reads back
     * as -1111.0, nothing was stored and null is returned; otherwise both coordinates are reread
     * through getUserLatLngLocation.
     */
    fun getUserLocationOptional(): com.mapbox.mapboxsdk.geometry.LatLng? {
        return if (Prefs.getDouble("user_latitude", "-1111f") != -1111.0) {
            getUserLatLngLocation()
        } else {
            null
        }
    }

    /**
     * Adds one Google Maps marker whose icon is the drawable resource image, scaled to a 28 dp
     * square.
     */
    fun displayMarker(
        resources: Resources,
        coordinate: com.google.android.gms.maps.model.LatLng,
        id: String,
        googleMap: GoogleMap,
        image: Int
    ) { // construct marker options
        val bitmap: Bitmap = BitmapFactory.decodeResource(resources, image)
        // Converts 28 dp to pixels for this screen; at a density of 3.0 that gives 84 px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            28f,
            resources.displayMetrics
        ).toInt() // 28 is icon size for the maps pin

        // Width and height are both px, so a non-square source image is stretched; filter false
        // scales without bilinear smoothing.
        val resized: Bitmap = Bitmap.createScaledBitmap(bitmap, px, px, false)

        val markerOptions =
            MarkerOptions().position(coordinate).icon(BitmapDescriptorFactory.fromBitmap(resized))

        // add the marker
        val marker = googleMap.addMarker(markerOptions)
        marker.snippet = id // the id is kept in the snippet
    }

    /**
     * Does nothing unless both location permissions are granted. The component is activated with
     * the loaded style before any property is set, because Mapbox rejects property changes on an
     * unactivated component. CameraMode.NONE leaves the camera where it is instead of following
     * the user. RenderMode.COMPASS draws the location puck with the device heading.
     */
    fun enableLocationComponent(
        context: Context,
        loadedMapStyle: Style,
        locationComponent: LocationComponent
    ) {
        if (locationPermissionGranted(context)) {

            // Activate the LocationComponent
            val locationComponentActivationOptions = LocationComponentActivationOptions
                .builder(context, loadedMapStyle)
                .build()

            locationComponent.activateLocationComponent(locationComponentActivationOptions)

            // Enable to make component visible
            locationComponent.isLocationComponentEnabled = true

            // Set the component's camera mode
            locationComponent.cameraMode = CameraMode.NONE

            // Set the component's render mode
            locationComponent.renderMode = RenderMode.COMPASS
        }
    }

    /**
     * Decides whether to zoom into a cluster. It returns true when any leaf is itself a cluster or
     * lies more than 50 m from the cluster point. It returns false when every leaf is within 50 m,
     * where zooming would not separate them.
     */
    fun shouldZoomIn(feature: Feature?, source: GeoJsonSource?): Boolean {

        feature?.let {

            source?.let {

                val pointCount: Number? = feature.getNumberProperty("point_count")
                // The number of leaves fetched is capped at the cluster's point_count, or at 30
                // when that property is absent, starting at offset 0.
                val max = pointCount ?: 30

                val features = source.getClusterLeaves(feature, max.toLong(), 0).features()

                features?.let { leaves ->

                    val eventFeatures = leaves.filterNotNull().toTypedArray()

                    val latitude = (feature.geometry() as Point).latitude()
                    val longitude = (feature.geometry() as Point).longitude()
                    val clusterPoint =
                        com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude)

                    for (event in eventFeatures) {
                        if (event.getBooleanProperty("cluster") ?: false) {
                            // This return exits shouldZoomIn itself, not just the enclosing let
                            // block.
                            return true
                        }

                        //  Check if entries are > 50m apart
                        val point = event.geometry() as Point
                        val childPoint = com.mapbox.mapboxsdk.geometry.LatLng(
                            point.latitude(),
                            point.longitude()
                        )

                        // Example: a leaf 80 m from the cluster point returns true at once. If all
                        // leaves are within 50 m, the loop ends and false is returned.
                        if (getDistance(clusterPoint, childPoint) > 50) {
                            return true
                        }
                    }

                    return false
                }
            }
        }

        return true // this can happen as a result of a delay in loading the markers on zooming in -- just proceed to zoom if we can't retrieve the data
    }

    /**
     * Renders a cluster pebble. dataType 2, 1 and 0 pick the events, walks and routes clustered
     * drawables, any other value falls back to the events ones, and selected picks the selected
     * variant. The title colour changes only when selected is true and dataType is 0 to 2;
     * otherwise it keeps whatever colour it already has.
     */
    fun pebbleForCount(
        context: Context,
        dataType: Int,
        pin: View,
        count: Int,
        selected: Boolean
    ): Bitmap {

        val mapPin = pin.findViewById<RelativeLayout>(R.id.wayPoint_pin)
        // Hides the waypoint variant of the pin layout.
        mapPin.visibility = View.GONE

        val icon = pin.findViewById<ImageView>(R.id.map_pin_image)

        val clusteredIcon = when (dataType) {
            2 -> {
                if (selected) {
                    R.drawable.map_pin_events_clustered_selected
                } else {
                    R.drawable.map_pin_events_clustered
                }
            }
            1 -> {
                if (selected) {
                    R.drawable.map_pin_walks_clustered_selected
                } else {
                    R.drawable.map_pin_walks_clustered
                }
            }
            0 -> {
                if (selected) {
                    R.drawable.map_pin_routes_clustered_selected
                } else {
                    R.drawable.map_pin_routes_clustered
                }
            }
            else -> {
                if (selected) {
                    R.drawable.map_pin_events_clustered_selected
                } else {
                    R.drawable.map_pin_events_clustered
                }
            }
        }

        icon.setImageResource(clusteredIcon)

        val title = pin.findViewById<TextView>(R.id.map_pin_title)
        title.text = "$count"

        if (selected) {
            when (dataType) {
                2 -> {
                    title.setTextColor(ContextCompat.getColor(context, R.color.eventsPin))
                }
                1 -> {
                    title.setTextColor(ContextCompat.getColor(context, R.color.walksPin))
                }
                0 -> {
                    title.setTextColor(ContextCompat.getColor(context, R.color.routesPin))
                }
                else -> {
                }
            }
        }

        return pin.toBitmap()
    }

    fun wayPointForCount(
        context: Context,
        wayPointsScreen: Boolean,
        pin: View,
        count: Int
    ): Bitmap {
        // Only the count is shown, on a violet-blue background; the icon is hidden
        var mapPin = pin.findViewById<RelativeLayout>(R.id.map_pin)
        var icon = pin.findViewById<ImageView>(R.id.map_pin_image)
        var title = pin.findViewById<TextView>(R.id.map_pin_title)

        // When wayPointsScreen is true, the map_pin views are drawn and wayPoint_pin is hidden.
        // When it is false, the wayPoint_pin views are drawn and map_pin is hidden. Nothing here
        // makes a hidden view visible again, so a reused pin view keeps it hidden.
        if (!wayPointsScreen) {
            mapPin = pin.findViewById(R.id.wayPoint_pin)
            icon = pin.findViewById(R.id.wayPoint_pin_image)
            title = pin.findViewById(R.id.wayPoint_pin_title)
            val searchPinBackground = pin.findViewById<RelativeLayout>(R.id.map_pin)
            searchPinBackground.visibility = View.GONE
        } else {
            val searchPinBackground = pin.findViewById<RelativeLayout>(R.id.wayPoint_pin)
            searchPinBackground.visibility = View.GONE
        }

        mapPin.setBackgroundColor(
            ResourcesCompat.getColor(
                context.resources,
                R.color.violetBlue,
                null
            )
        )
        icon.visibility = View.GONE


        title.text = "$count"

        title.setTextColor(ContextCompat.getColor(context, R.color.white))

        return pin.toBitmap()
    }

    /**
     * Draws a selected waypoint: always the map_pin variant with the selected background drawable
     * and the count in violet blue, with wayPoint_pin and the icon hidden.
     */
    fun wayPointSelectedIcon(context: Context, pin: View, count: Int): Bitmap {

        val mapPin = pin.findViewById<RelativeLayout>(R.id.wayPoint_pin)
        mapPin.visibility = View.GONE

        val searchPin = pin.findViewById<RelativeLayout>(R.id.map_pin)
        val icon = pin.findViewById<ImageView>(R.id.map_pin_image)
        val title = pin.findViewById<TextView>(R.id.map_pin_title)

        icon.visibility = View.GONE

        searchPin.background = ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.selected_waypoint_background,
            null
        )

        title.text = "$count"

        title.setTextColor(ContextCompat.getColor(context, R.color.violetBlue))
        return pin.toBitmap()
    }

    /**
     * Returns the distance in metres from Location.distanceBetween. With a one-element array, only
     * the distance is written and no bearings are.
     */
    fun getDistance(
        loc1: com.mapbox.mapboxsdk.geometry.LatLng,
        loc2: com.mapbox.mapboxsdk.geometry.LatLng
    ): Float {
        val result = FloatArray(1)

        Location.distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude, result)
        return result[0]
    }

    /**
     * Geocodes by appending " UK" to the address and asking for up to five matches, of which only
     * the first is used. For example, "High Street" is queried as "High Street UK". A null result,
     * an empty list or an IOException all give null.
     */
    fun getLocationFromAddress(context: Context, strAddress: String): com.mapbox.mapboxsdk.geometry.LatLng? {

        var result: com.mapbox.mapboxsdk.geometry.LatLng? = null

        val coder = Geocoder(context)
        val address: List<Address>?

        try {
            address = coder.getFromLocationName("$strAddress UK", 5)
            if (address == null) {
                result = null
            } else {
                result = if (address.isNotEmpty()) {
                    com.mapbox.mapboxsdk.geometry.LatLng(
                        address[0].latitude,
                        address[0].longitude
                    )
                } else {
                    null
                }
            }
        } catch (ex: IOException) {

            result = null
        }

        return result

    }

    /**
     * Rasterises a view that need not be attached. UNSPECIFIED measurement lets it take its
     * natural size, and layout gives it those bounds so draw renders at that size. The bitmap is
     * cleared to transparent first, so areas the view does not paint stay see-through.
     */
    private fun View.toBitmap(): Bitmap {
        val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        measure(measureSpec, measureSpec)
        layout(0, 0, measuredWidth, measuredHeight)
        val b =
            Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.TRANSPARENT)
        val c = Canvas(b)
        draw(c)
        return b
    }

    /**
     * Sends a map session record and stores the send time in Prefs under sessionLoggedKey to limit
     * how often it runs. execute blocks the calling thread until the request finishes.
     */
    fun logOnlineOSMapsSession() {

        val sessionLoggedKey = "mapbox_session_logged_key"

        val dateLogged = Prefs.getLong(sessionLoggedKey, "0")
        val dateNow = currentTimeMillis()

        // Because of abs, a stored time up to a day in the future also suppresses the call.
        // Example: a record logged 1,000 ms ago gives 1,000 < 86,400,000, so the method returns.
        val timeDiff = abs(dateNow - dateLogged)

        // Log at most once a day
        if (timeDiff < (24 * 60 * 60 * 1000)) {
            return
        }

        // Call API to log instance
        val mapsToken = Engine.instance.remoteDataController.getRemoteConfigParameter("tap_api_token")
        val druuid = Engine.instance.authController.getDruuiid()
        val timestamp = DateUtils.getAuditingTimestamp()

        val response = Engine.instance.tellaliaDataController.serviceManager.tellaliaService.logOnlineMapSession(
            mapsToken,
            druuid,
            timestamp
        ).execute()

        // let runs for any returned response, so the time is saved whether or not the request
        // succeeded. An exception from execute propagates, and nothing is saved.
        response.let {
            Prefs.putLong(sessionLoggedKey, dateNow)
        }
    }

}
