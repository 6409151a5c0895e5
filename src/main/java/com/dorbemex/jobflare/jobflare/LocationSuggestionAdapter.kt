/*
 * Shows location suggestions in a RecyclerView and writes the user's pick back into a
 * JobSearchFragment. An empty placeID on the first suggestion marks the list as the fixed Location
 * entries. Otherwise the rows are Places results, and one extra trailing row shows the Google
 * attribution image. Tapping a Places row starts an asynchronous coordinate lookup that later
 * fills the fragment's selectedLat and selectedLng. Tapping a fixed row sets the Location directly
 * and clears the coordinates.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest

class LocationSuggestionAdapter(val context: Context, private val suggestions: ArrayList<LocationSuggestion>, private val fragment: JobSearchFragment) : RecyclerView.Adapter<LocationSuggestionAdapter.ViewHolder>() {

    /**
     * Example: three Places results give 4 rows, three fixed locations give 3, and an empty list
     * gives 0 before first() is ever called.
     */
    override fun getItemCount(): Int {
        if (suggestions.size > 0) {
            // Place results get one extra row for the Google attribution image
            return if (suggestions.first().placeID == "") {
                suggestions.size
            } else {
                suggestions.size + 1
            }
        }
        return 0
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.location_suggestion_recycler_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The extra attribution row sits at position suggestions.size, so this guard gives it no
        // text, and the else below drops a click listener left from a reused holder.
        if (suggestions.size > holder.adapterPosition) {
            val suggestion = suggestions[holder.adapterPosition]
            holder.mainLabel.text = suggestion.name
            holder.secondaryLabel.text = suggestion.subName

            // The closure reads holder.adapterPosition again at click time, so the enum lookup
            // below uses the row's current position.
            holder.container.setOnClickListener {
                fragment.locationRecycler.setVisibility(View.INVISIBLE)
                fragment.searchContainer.callOnClick()
                fragment.isEditing = false

                // A subtitle is joined with a comma, so "Austin" and "TX" become "Austin, TX"; an
                // empty subtitle leaves just the name.
                if (suggestion.subName != "") {
                    fragment.locationField.setText(String.format("%s, %s", suggestion.name, suggestion.subName))
                } else {
                    fragment.locationField.setText(suggestion.name)
                }

                fragment.selectedPlaceID = suggestion.placeID

                // Clearing selectedLocationString for a place pick, and the coordinates for a
                // fixed pick, leaves only one kind of selection set on the fragment.
                if (fragment.selectedPlaceID != "") {
                    getCoordinates(fragment.selectedPlaceID)
                    fragment.selectedLocationString = ""
                } else {
                    // Indexes the enum by row position, so the fixed suggestion list must hold the
                    // locations in Location.values() order, with NearMe first.
                    val location = Location.values()[holder.adapterPosition]
                    fragment.selectedLocationString = location.URLString
                    fragment.selectedLocation = location
                    fragment.selectedLat = ""
                    fragment.selectedLng = ""
                }

            }
        } else {
            holder.container.setOnClickListener(null)
        }

        // Visibility is reset on every bind because holders are recycled, and a holder that showed
        // the attribution image may come back as a text row.
        if (suggestions.first().placeID == "") {
            holder.googleImage.visibility = View.GONE
            holder.mainLabel.visibility = View.VISIBLE
            holder.secondaryLabel.visibility = View.VISIBLE
        } else {
            if (holder.adapterPosition == suggestions.size) {
                holder.googleImage.visibility = View.VISIBLE
                holder.mainLabel.visibility = View.GONE
                holder.secondaryLabel.visibility = View.GONE
            } else {
                holder.googleImage.visibility = View.GONE
                holder.mainLabel.visibility = View.VISIBLE
                holder.secondaryLabel.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Requests only the LAT_LNG field for the place. On success both values are stored on the
     * fragment as strings, and only ApiException failures are logged, with their status code.
     */
    private fun getCoordinates(placeID: String) {
        val placeFields = listOf(Place.Field.LAT_LNG)
        val request = FetchPlaceRequest.newInstance(placeID, placeFields)

        fragment.placesClient.fetchPlace(request).addOnSuccessListener({ response ->
            val place = response.place
            fragment.selectedLat = place.latLng?.latitude.toString()
            fragment.selectedLng = place.latLng?.longitude.toString()
            println("LatLng " + (fragment.selectedLat + " " + fragment.selectedLng))
        }).addOnFailureListener { exception ->
            if (exception is ApiException) {
                println("Fetch place failure " + exception.statusCode)
            }
        }
    }

    /**
     * Looks up the row's four views once, so later binds reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainLabel: TextView
        val secondaryLabel: TextView
        val container: ConstraintLayout
        val googleImage: ImageView

        init {
            mainLabel = view.findViewById(R.id.main_label)
            secondaryLabel = view.findViewById(R.id.secondary_label)
            container = view.findViewById(R.id.suggestion_container)
            googleImage = view.findViewById(R.id.google_image)
        }
    }
}
