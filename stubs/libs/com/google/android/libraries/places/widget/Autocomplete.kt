// Stand-in for the Google Places SDK's Autocomplete (com.google.android.libraries.places:places): builds
// the intent for AutocompleteActivity and reads the place or status from its result.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.StandInPlaces
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    internal const val EXTRA_FIELDS = "places_standin_fields"
    internal const val EXTRA_PLACE_ID = "places_standin_place_id"
    internal const val EXTRA_STATUS_CODE = "places_standin_status_code"
    internal const val EXTRA_STATUS_MESSAGE = "places_standin_status_message"

    /** The mode and type filter are accepted and have no effect: the stand-in's screen is one plain list of cities. */
    class IntentBuilder(mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {

        fun setTypeFilter(typeFilter: TypeFilter?) = this

        fun build(context: Context): Intent =
            Intent(context, AutocompleteActivity::class.java).putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
    }

    /** The place picked, with the fields the intent asked for; throws if the result holds none. */
    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val place = StandInPlaces.byId(intent.getStringExtra(EXTRA_PLACE_ID))
            ?: throw IllegalArgumentException("The intent holds no place")
        val fields = intent.getStringArrayExtra(EXTRA_FIELDS).orEmpty().map { Place.Field.valueOf(it) }
        return place.toPlace(fields)
    }

    @JvmStatic
    fun getStatusFromIntent(intent: Intent) =
        Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR), intent.getStringExtra(EXTRA_STATUS_MESSAGE))
}
