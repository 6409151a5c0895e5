// Stand-in for the Google Places SDK's TypeFilter (com.google.android.libraries.places:places).
// Every place the stand-in knows is a city.
package com.google.android.libraries.places.api.model

enum class TypeFilter { CITIES }
