// Stand-in for the Google Places SDK's PlacesClient (com.google.android.libraries.places:places):
// answers from the stand-in's own list of cities instead of Google's server.
package com.google.android.libraries.places.api.net

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.StandInPlaces

class PlacesClient internal constructor() {

    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): PlacesTask<FindAutocompletePredictionsResponse> {
        val predictions = StandInPlaces.search(request.query.orEmpty()).map { AutocompletePrediction(it.id, it.name, it.secondary) }
        return PlacesTask(FindAutocompletePredictionsResponse(predictions), null)
    }

    /** An unknown place id fails with ApiException, status code CommonStatusCodes.ERROR. */
    fun fetchPlace(request: FetchPlaceRequest): PlacesTask<FetchPlaceResponse> {
        val place = StandInPlaces.byId(request.placeId)
            ?: return PlacesTask(null, ApiException(Status(CommonStatusCodes.ERROR, "Place not found: ${request.placeId}")))
        return PlacesTask(FetchPlaceResponse(place.toPlace(request.placeFields)), null)
    }
}
