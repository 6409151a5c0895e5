// Stand-in for the Google Places SDK's FindAutocompletePredictionsRequest (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.TypeFilter

class FindAutocompletePredictionsRequest private constructor(val query: String?) {

    /** Type filter and session token are accepted and have no effect: the stand-in knows only cities and bills nothing. */
    class Builder internal constructor() {
        private var query: String? = null

        fun setQuery(query: String?) = apply { this.query = query }

        fun setTypeFilter(typeFilter: TypeFilter?) = this

        fun setSessionToken(sessionToken: AutocompleteSessionToken?) = this

        fun build() = FindAutocompletePredictionsRequest(query)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
