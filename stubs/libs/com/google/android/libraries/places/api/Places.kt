// Stand-in for the Google Places SDK's Places (com.google.android.libraries.places:places). Its server
// cannot be reached here, so every client answers from the small list of cities in StandInPlaces.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {

    private var initialized = false

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized() = initialized

    @JvmStatic
    fun createClient(context: Context) = PlacesClient()
}
