/*
 * Shows a search panel that slides down over a dimmed overlay, where the user enters a job title,
 * picks a location and can turn on a remote-only switch. Location suggestions come either from the
 * fixed Location entries or from Places city autocomplete, and the search field asks JobsUtility
 * for title suggestions. The argument bundle prefills the fields, and the focus and text listeners
 * added in onStart fill the two suggestion lists. Tapping the search button checks the input,
 * builds JSON parameters from the selected* fields, saves the same values to prefs and runs the
 * job search. Loading state, the header text, results and closing the panel are all passed to the
 * host activity through JobSearchListener.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputEditText
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.jetbrains.anko.sdk27.coroutines.onFocusChange
import org.json.JSONObject

class JobSearchFragment : Fragment() {

	private lateinit var prefs: SharedPreferences
	lateinit var placesClient: PlacesClient
	lateinit var token: AutocompleteSessionToken

	lateinit var locationField: TextInputEditText
	lateinit var searchField: TextInputEditText
	/**
	 * Set to true while either text field has focus. It decides whether a tap on the overlay only
	 * closes the keyboard or dismisses the panel, and whether search text changes fetch
	 * suggestions.
	 */
	var isEditing = false
	/**
	 * Both suggestion lists are replaced rather than changed in place, so each update also builds
	 * a new adapter around the new list.
	 */
	private var locationSuggestions = ArrayList<LocationSuggestion>()
	private var searchSuggestions = ArrayList<String>()
	var selectedLocation = Location.NearMe
	/**
	 * An empty string means no value has been chosen. setupSearchParameters leaves out any of
	 * these fields that are empty, and the search check treats empty location and lat as no
	 * selection.
	 */
	var selectedPlaceID = ""
	var selectedLocationString = ""
	var selectedLat = ""
	var selectedLng = ""
	lateinit var searchRecycler: RecyclerView
	lateinit var locationRecycler: RecyclerView
	lateinit var searchContainer: ConstraintLayout
	private lateinit var searchButton: Button
	private lateinit var overlay: View
	private lateinit var remoteSwitch: SwitchCompat

	interface JobSearchListener {
		fun removeSearch()

		fun displaySearchResults(
			jobArray: ArrayList<JobSummary>,
			searchToken: String,
			totalResults: Int
		)

		fun setTextField(location: String)

		fun prepareForSearchResults()

		fun showLoading()

		fun hideLoading()
	}

	private lateinit var callback: JobSearchListener
	private lateinit var mixpanel: MixpanelAPI

	override fun onAttach(context: Context) {
		super.onAttach(context)

		// Initialize Places.
		if (!Places.isInitialized()) {
			// Places must be initialized before createClient. The check keeps a second attach from
			// initializing it again.
			Places.initialize(context, getString(R.string.places_api_key))
		}

		// Create a new Places client instance.
		placesClient = Places.createClient(context)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The host activity must implement JobSearchListener, or this cast throws
		// ClassCastException.
		callback = activity as JobSearchFragment.JobSearchListener
		prefs = activity!!.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
		mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)

		arguments?.let {
			// Only the values that need no views are restored here. The name, remote flag and
			// search text go into widgets in onCreateView.
			selectedLat = it.getString("loc_lat", "")
			selectedLng = it.getString("loc_lng", "")
			selectedLocationString = it.getString("loc_urlname", "")
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		val view = inflater.inflate(R.layout.fragment_job_search, container, false)
		searchContainer = view.findViewById(R.id.search_container)
		overlay = view.findViewById(R.id.overlay_view)
		locationRecycler = view.findViewById(R.id.location_recycler)
		searchRecycler = view.findViewById(R.id.search_recycler)
		searchField = view.findViewById(R.id.search_field)
		locationField = view.findViewById(R.id.location_field)
		remoteSwitch = view.findViewById(R.id.remote_switch)

		searchContainer.alpha = 0F
		overlay.alpha = 0F
		// Moves the panel up 280px with no delay, then slides it back to 0 while fading it in over
		// 400ms. The overlay fades in to 0.6 alpha at the same time.
		searchContainer.animate().translationY(-280f).setDuration(0).start()
		searchContainer.animate().translationY(0f).alpha(1f).setDuration(400).start()
		overlay.animate().alpha(0.6f).setDuration(400).start()

		arguments?.let {
			locationField.setText(it.getString("loc_name", ""))
			remoteSwitch.isChecked = it.getBoolean("loc_remote", false)
			searchField.setText(it.getString("loc_search", ""))
		}

		locationRecycler.visibility = View.INVISIBLE
		// The adapters get the fragment itself along with the list.
		locationRecycler.adapter = LocationSuggestionAdapter(context!!, locationSuggestions, this)
		locationRecycler.layoutManager = GridLayoutManager(context, 1)

		// setup search suggestions recycler view
		searchRecycler.visibility = View.GONE
		searchRecycler.adapter = SearchSuggestionAdapter(context!!, searchSuggestions, this)
		searchRecycler.layoutManager = GridLayoutManager(context, 1)

		searchButton = view.findViewById(R.id.search_button)
		searchButton.setOnClickListener { searchForJobs() }

		return view
	}

	override fun onStart() {
		super.onStart()

		setupClickListeners()
		setupTextFields()
	}

	private fun setupClickListeners() {
		overlay.setOnClickListener {
			// While editing, a tap on the overlay reuses the container's click, which hides the
			// keyboard and clears focus. Otherwise the panel animates away and the host removes it
			// once the animation ends.
			if (isEditing) searchContainer.callOnClick()
			else {
				overlay.animate().alpha(0f).setDuration(400).start()
				searchContainer.animate().translationY(-280f).alpha(0f).setDuration(400).withEndAction {
					callback.removeSearch()
				}.start()
			}
		}
		searchContainer.setOnClickListener {
			hideKeyboard(callback as Activity)
			searchField.clearFocus()
			locationField.clearFocus()
		}
	}

	private fun setupTextFields() {
		// Gaining focus clears the earlier selection and the text. The empty text also triggers
		// the location watcher, which refills the fixed list, so a city must be picked again.
		locationField.onFocusChange { _, hasFocus ->
			println("on focus changed $hasFocus")
			isEditing = hasFocus
			if (hasFocus) {
				selectedLocationString = ""
				selectedLat = ""
				selectedLng = ""
				locationField.setText("")
				fillLocationSuggestions()
				locationRecycler.visibility = View.VISIBLE
				searchRecycler.visibility = View.INVISIBLE
			} else {
				locationRecycler.visibility = View.INVISIBLE
			}
		}

		searchField.addTextChangedListener(object: TextWatcher {
			override fun afterTextChanged(p0: Editable?) {
				if (isEditing) {
					// At least two characters are needed. For example, "a" hides the list and "an"
					// requests suggestions.
					if (p0 != null && p0.length > 1) {
						showSearchSuggestions(p0.toString())
					} else searchRecycler.visibility = View.INVISIBLE
				}
			}

			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

			override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
		})

		locationField.addTextChangedListener(object: TextWatcher {
			override fun afterTextChanged(p0: Editable?) {
				println("After text changed")
				// Empty text shows the fixed Location list. Any other text sends a Places query on
				// every change.
				if (p0 == null || p0.isEmpty()) fillLocationSuggestions()
				else searchForLocations(p0.toString())
			}

			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

			override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
		})

		searchField.onFocusChange { _, hasFocus ->
			isEditing = hasFocus
			if (hasFocus) {
				searchField.setText("")
				locationRecycler.visibility = View.INVISIBLE
			} else searchRecycler.visibility = View.INVISIBLE
		}
	}

	fun showSearchSuggestions(query: String) {
		// An empty result clears the list and hides the recycler instead of showing an empty one.
		JobsUtility.getSearchSuggestions(query) { suggestions ->
			if (suggestions.size > 0) {
				searchSuggestions = suggestions
				searchRecycler.adapter = SearchSuggestionAdapter(context!!, searchSuggestions, this)
				searchRecycler.visibility = View.VISIBLE
				println("Sugs $suggestions")
			} else {
				searchSuggestions = ArrayList()
				searchRecycler.visibility = View.INVISIBLE
			}
		}
	}

	private fun fillLocationSuggestions() {
		locationSuggestions = ArrayList()
		for (location in Location.values()) {
			// Each fixed entry has an empty place ID. NearMe has no subtitle and every other entry
			// shows "USA".
			val subtitle = if (location == Location.NearMe) "" else "USA"
			locationSuggestions.add(LocationSuggestion(location.displayName, subtitle, ""))
		}

		locationRecycler.adapter = LocationSuggestionAdapter(context!!, locationSuggestions, this)
	}

	private fun searchForLocations(query: String) {
		// Create a new token for the autocomplete session.
		token = AutocompleteSessionToken.newInstance()

		// Use the builder to create a FindAutocompletePredictionsRequest.
		val request = FindAutocompletePredictionsRequest.builder()
			.setTypeFilter(TypeFilter.CITIES)
			.setSessionToken(token)
			.setQuery(query)
			.build()

		// The request runs asynchronously. On success, each prediction's primary text, secondary
		// text and place ID become one suggestion.
		placesClient.findAutocompletePredictions(request)
			.addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
				locationSuggestions = ArrayList()
				for (prediction in response.autocompletePredictions) {
					println(prediction.getPrimaryText(null).toString())
					println(prediction.getSecondaryText(null).toString())
					locationSuggestions.add(LocationSuggestion(prediction.getPrimaryText(null).toString(),
						prediction.getSecondaryText(null).toString(), prediction.placeId)
					)
				}
				// The screen may have been left before the answer came.
				locationRecycler.adapter = LocationSuggestionAdapter(context ?: return@addOnSuccessListener, locationSuggestions, this)
			}.addOnFailureListener { exception: Exception ->
				if (exception is ApiException) {
					// Only an ApiException is logged, with its status code. Any other failure
					// leaves the list unchanged without a message.
					println("Exception " + exception.statusCode)
				}
			}
	}

	//   store data in prefs
	// search using parameters
	// if data returned, go to job list with view results
	private fun searchForJobs() {
		callback.showLoading()
		isEditing = false
		// The button stays disabled while a search runs, so repeated taps cannot start a second
		// search. Both the invalid-input path and the result callback enable it again.
		searchButton.isEnabled = false
		println("Fields " + (locationField.text!!.length == 0) + " " + remoteSwitch.isChecked + " " +
				selectedLocationString + " " + selectedLat)
		// With remote off, the search needs location text and a selected place or coordinates. For
		// example, typing "Austin" without tapping a suggestion leaves both selected fields empty
		// and shows the toast. With remote on, this check always passes.
		if ((locationField.text!!.isEmpty() && !remoteSwitch.isChecked) ||
			(selectedLocationString == "" && selectedLat == "" && !remoteSwitch.isChecked)) {
			Toast.makeText(context, "Invalid location. Please select a location from the drop down list.", Toast.LENGTH_SHORT).show()
			searchButton.isEnabled = true
			callback.hideLoading()
			return
		}
		val searchParameters = setupSearchParameters()
		// The location is saved before the request, so it stays stored even if the search finds
		// nothing.
		storeLastSearchLocation()

		callback.prepareForSearchResults()
		// Search "nurse", location "Boston" and remote on gives "nurse • Boston, Remote". Search
		// "nurse" with no location and remote on gives "nurse • Remote", and an empty search with
		// remote gives "Remote".
		val searchTextField =
			if (searchField.text.isNullOrBlank()) locationField.text.toString()
			else "${searchField.text} \u2022 ${locationField.text}"
		val finalTextField = if (remoteSwitch.isChecked) "$searchTextField${if (locationField.text!!.isEmpty()) "Remote" else ", Remote"}" else searchTextField
		callback.setTextField(finalTextField)

		// The Mixpanel event is recorded for every response, including one with no results.
		// Results hand off to the host and close the panel. No results shows a toast and keeps the
		// panel open.
		JobsUtility.searchForJobs(searchParameters) { jobArray: ArrayList<JobSummary>, totalResults: Int, searchToken: String? ->
			val props = JSONObject().put("Location", locationField.text)
				.put("Remote", remoteSwitch.isChecked)
				.put("Search Term", searchField.text)
				.put("Number of Results", totalResults)
			mixpanel.track("Search for Jobs", props)

			if (jobArray.size > 0) {
				// A null search token is passed to the host as an empty string.
				callback.displaySearchResults(jobArray, searchToken ?: "", totalResults)
				overlay.animate().alpha(0f).setDuration(400).start()
				searchContainer.animate().translationY(-280f).alpha(0f).setDuration(400)
					.withEndAction {
						callback.removeSearch()
					}.start()
			} else {
				Toast.makeText(context, "No results. Try searching again.", Toast.LENGTH_SHORT).show()
			}
			searchButton.isEnabled = true
			callback.hideLoading()
		}
	}

	private fun setupSearchParameters(): JSONObject {
		val params = JSONObject()
		// Location and coordinates are added only when they are set, lng is added together with
		// lat, and is_remote is always sent as 1 or 0.
		if (selectedLocationString != "") params.put("location", selectedLocationString)
		if (selectedLat != "") {
			params.put("lat", selectedLat)
			params.put("lng", selectedLng)
		}
		params.put("is_remote", if (remoteSwitch.isChecked) 1 else 0)
		if (searchField.text != null && !searchField.text!!.isBlank())
			params.put("job_title",
				searchField.text.toString().replace(" ", "%20"))
		return params
	}

	private fun storeLastSearchLocation() {
		// apply writes in the background. The keys have the same names as the argument keys used
		// by newInstance and read in onCreate.
		prefs.edit()
			.putString("loc_name", locationField.text.toString())
			.putString("loc_urlname", selectedLocationString)
			.putString("loc_lat", selectedLat)
			.putString("loc_lng", selectedLng)
			.putBoolean("loc_remote", remoteSwitch.isChecked)
			.putString("loc_search", searchField.text.toString())
			.apply()
	}

	private fun hideKeyboard(activity: Activity) {
		val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
		var view = activity.currentFocus
		// When nothing has focus, a new unattached View is used so the call has a non-null view.
		if (view == null) {
			view = View(activity)
		}
		imm.hideSoftInputFromWindow(view.windowToken, 0)
	}

	companion object {
		/**
		 * Puts every value into the argument bundle. onCreate reads it back into the selected*
		 * fields, and onCreateView reads it into the widgets.
		 */
		fun newInstance(name: String, urlName: String, lat: String, lng: String, remote: Boolean, search: String): JobSearchFragment =
			JobSearchFragment().apply {
				arguments = Bundle().apply {
					putString("loc_name", name)
					putString("loc_urlname", urlName)
					putString("loc_lat", lat)
					putString("loc_lng", lng)
					putBoolean("loc_remote", remote)
					putString("loc_search", search)
				}
			}
	}
}
