// Stand-in for the Google Places SDK's Place, AddressComponents and AddressComponent
// (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place internal constructor(
    val name: String?,
    val address: String?,
    val latLng: LatLng?,
    val addressComponents: AddressComponents?
) {
    /**
     * This stub has only four of the SDK's many place fields.
     */
    enum class Field { ADDRESS, ADDRESS_COMPONENTS, LAT_LNG, NAME }

    override fun toString() = "Place{name=$name, address=$address, latLng=$latLng, addressComponents=$addressComponents}"
}

class AddressComponents internal constructor(private val components: List<AddressComponent>) {
    fun asList() = components

    override fun toString() = "AddressComponents{asList=$components}"
}

class AddressComponent internal constructor(val name: String, val types: List<String>) {
    override fun toString() = "AddressComponent{name=$name, types=$types}"
}
