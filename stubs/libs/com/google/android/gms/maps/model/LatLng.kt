// Stand-in for Google Maps' LatLng (com.google.android.gms:play-services-maps), the type of
// Place.latLng in the Places stand-in. Drop this file if the real play-services-maps is on the class path.
package com.google.android.gms.maps.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) {
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}
