/*
 * Sets up the small map on a route card once it is ready: a fixed view centred on the route's
 * location, with one pin, where any tap opens the route details. It reads the location and id
 * through the fragment's presenter and needs the fragment's view to still exist.
 */
package uk.org.tellalia.walkreg.ui.tabs.home.homerouteitem

import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.helpers.MapViewHelper

internal class MapReadyCallback(private val fragment: HomeRouteItemFragment) : OnMapReadyCallback {

    override fun onMapReady(googleMap: GoogleMap) {
        // The map can become ready after the fragment has left its activity, and then nothing is
        // drawn.
        if (fragment.context == null) {
            return
        } else {
            googleMap.clear()
            val uiSettings = googleMap.uiSettings
            // Buttons, toolbar, zoom controls and panning are off, so the card map stays fixed on
            // the pin.
            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isMapToolbarEnabled = false
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isScrollGesturesEnabled = false
            MapViewHelper.displayMarker(
                fragment.resources,
                fragment.presenter!!.getLocation()!!, fragment.presenter!!.getWalkId()!!,
                googleMap, R.drawable.map_pin_walks)

            // Zoom 13, centred on the same location as the pin.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fragment.presenter!!.getLocation(), 13f))
            val mapView = fragment.requireView().findViewById<MapView>(R.id.mapListItemDetailsMap)
            mapView.visibility = View.VISIBLE
            // A tap on the map leads to the same details flow as a tap on the card.
            googleMap.setOnMapClickListener {
                fragment.goToWalkDetails()
            }
            googleMap.setOnMarkerClickListener(null)
        }
    }
}
