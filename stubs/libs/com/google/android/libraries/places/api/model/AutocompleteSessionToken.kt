// Stand-in for the Google Places SDK's AutocompleteSessionToken (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.model

class AutocompleteSessionToken private constructor() {
    companion object {
        @JvmStatic
        fun newInstance() = AutocompleteSessionToken()
    }
}
