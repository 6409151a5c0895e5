// Part of the Google Places stand-in: the real places it answers with, in place of Google's server.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

internal class StandInPlace(
    val id: String,
    val name: String,
    val secondary: String,
    val state: String,
    val country: String,
    val zip: String,
    val lat: Double,
    val lng: Double
) {
    val address get() = "$name, $secondary"

    fun matches(query: String) = listOf(address, state, country).any { it.contains(query, ignoreCase = true) }

    /** Only the requested fields are filled in, as with the real SDK. */
    fun toPlace(fields: Collection<Place.Field>) = Place(
        if (Place.Field.NAME in fields) name else null,
        if (Place.Field.ADDRESS in fields) address else null,
        if (Place.Field.LAT_LNG in fields) LatLng(lat, lng) else null,
        if (Place.Field.ADDRESS_COMPONENTS in fields) AddressComponents(
            listOf(
                AddressComponent(name, listOf("locality", "political")),
                AddressComponent(state, listOf("administrative_area_level_1", "political")),
                AddressComponent(country, listOf("country", "political")),
                AddressComponent(zip, listOf("postal_code"))
            )
        ) else null
    )
}

internal object StandInPlaces {

    private const val US = "United States"
    private const val UK = "United Kingdom"

    val all = listOf(
        StandInPlace("standin-austin", "Austin", "TX, USA", "Texas", US, "78701", 30.2672, -97.7431),
        StandInPlace("standin-new-york", "New York", "NY, USA", "New York", US, "10007", 40.7128, -74.0060),
        StandInPlace("standin-los-angeles", "Los Angeles", "CA, USA", "California", US, "90012", 34.0522, -118.2437),
        StandInPlace("standin-chicago", "Chicago", "IL, USA", "Illinois", US, "60602", 41.8781, -87.6298),
        StandInPlace("standin-san-francisco", "San Francisco", "CA, USA", "California", US, "94102", 37.7749, -122.4194),
        StandInPlace("standin-seattle", "Seattle", "WA, USA", "Washington", US, "98104", 47.6062, -122.3321),
        StandInPlace("standin-boston", "Boston", "MA, USA", "Massachusetts", US, "02108", 42.3601, -71.0589),
        StandInPlace("standin-denver", "Denver", "CO, USA", "Colorado", US, "80202", 39.7392, -104.9903),
        StandInPlace("standin-atlanta", "Atlanta", "GA, USA", "Georgia", US, "30303", 33.7490, -84.3880),
        StandInPlace("standin-miami", "Miami", "FL, USA", "Florida", US, "33128", 25.7617, -80.1918),
        StandInPlace("standin-portland", "Portland", "OR, USA", "Oregon", US, "97204", 45.5152, -122.6784),
        StandInPlace("standin-birmingham-al", "Birmingham", "AL, USA", "Alabama", US, "35203", 33.5186, -86.8104),
        StandInPlace("standin-london", "London", "UK", "England", UK, "WC2N 5DU", 51.5074, -0.1278),
        StandInPlace("standin-manchester", "Manchester", "UK", "England", UK, "M1 1AE", 53.4808, -2.2426),
        StandInPlace("standin-birmingham-uk", "Birmingham", "UK", "England", UK, "B1 1BB", 52.4862, -1.8904),
        StandInPlace("standin-edinburgh", "Edinburgh", "UK", "Scotland", UK, "EH1 1YZ", 55.9533, -3.1883),
        StandInPlace("standin-bristol", "Bristol", "UK", "England", UK, "BS1 4DJ", 51.4545, -2.5879)
    )

    /** Places whose address, state or country contains the text, ignoring case; none for blank text. */
    fun search(query: String): List<StandInPlace> {
        val text = query.trim()
        // Every match is returned. For example, "usa" gives twelve cities, while the SDK's
        // autocomplete gives at most five predictions.
        return if (text.isEmpty()) emptyList() else all.filter { it.matches(text) }
    }

    fun byId(id: String?) = all.firstOrNull { it.id == id }
}
