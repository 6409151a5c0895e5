/*
 * Hosts the multi-step signup flow, swapping the name, job info, areas of interest and culture
 * fragments into one container and keeping their answers in its own fields, which the fragments
 * reach through the listener interfaces it implements. currentPage counts the step on screen: each
 * forward callback raises it and opens the next fragment, while back lowers it and reopens the
 * matching fragment, or returns to the landing screen from step 0. Location comes from the Places
 * autocomplete overlay through onActivityResult, or from the Geocoder below API 24. When
 * onSourceSelected fires, the collected values go to Mixpanel and Adjust and to either the email
 * registration endpoint or the social profile endpoint. A successful response stores the tokens
 * and opens AppIntro.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bugsnag.android.Bugsnag
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared list of selectable areas. Its order sets the display order in SignupAOI and the index
 * used to match tiles, while the server receives the first value, not the position; for example,
 * "Design" sits at index 4 but sends id 14.
 */
var aoiList = arrayListOf(
    AreaOfInterest(7, "Accounting & Finance"),
    AreaOfInterest(3, "Administrative"),
    AreaOfInterest(5, "Customer Service"),
    AreaOfInterest(4, "Data & Analytics"),
    AreaOfInterest(14, "Design"),
    AreaOfInterest(8, "Healthcare"),
    AreaOfInterest(9, "Information Technology"),
    AreaOfInterest(11, "Marketing"),
    AreaOfInterest(13, "Sales"),
    AreaOfInterest(12, "Software Development"),
    AreaOfInterest(42, "Writing & Editing")
)

class SignupActivity : AppCompatActivity(), SignupName.SignupNameListener, SignupJobInfo.SignupJobInfoListener,
    SignupCulture.SignupCultureListener, SignupAOI.SignupAOIListener {

    // Step counter used by goBack and the forward callbacks: 0 name, 1 job info, 2 areas of
    // interest, 3 culture.
    private var currentPage: Int = 0
    private lateinit var mixpanel: MixpanelAPI
    private lateinit var prefs : SharedPreferences
    // relocate and remoteWork are used as flags where 1 means yes: the API gets them as strings
    // and Mixpanel gets the result of comparing with 1.
    override var relocate: Int = 0
    override var remoteWork: Int = 0
    override var experience: Int = 0
    private var email: String = ""
    private var password: String = ""
    override var firstName: String? = ""
    override var lastName: String? = ""
    // Text shown for the chosen place, such as "Austin, Texas". On the pre-24 path it is the typed
    // text handed to the Geocoder, and it is sent to the server as zip_code.
    override var location: String = ""
    // Holds the place or locality name and is sent both as "address" and as the Mixpanel "City"
    // property.
    private var strAddress: String = ""
    private var city: String = ""
    private var state: String = ""
    private var country: String = ""
    private var lat: Double = 0.0
    private var lng: Double = 0.0
    // Replaced by the list passed to onChoseAOI; SignupAOI reads it to restore picks when the step
    // is reopened.
    override var selectedAOIs: ArrayList<AreaOfInterest> = arrayListOf()
    // Decides in onSourceSelected whether the social profile endpoint or the email registration
    // endpoint is called.
    private var isComingFromSocial: Boolean = false
    // Kept from Utility.socialObject only when that is non-null; otherwise it stays an empty
    // object.
    private var socialObject: JSONObject = JSONObject()
    private lateinit var placesClient: PlacesClient
    override var sources: JSONArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        prefs = this.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        Utility.prefs = prefs

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        val extras = intent.extras
        if (extras != null){
            email = extras.getString("email", "")
            password = extras.getString("password", "")
            val isSocial = extras.getBoolean("isSocial", false)
            // A social sign-in arrives with the names already filled in, so the counter starts one
            // step ahead of an email signup.
            if (isSocial){
                isComingFromSocial = true
                firstName = extras.getString("firstName", "")
                lastName = extras.getString("lastName", "")
                val socialObj = Utility.socialObject
                if (socialObj != null){
                    socialObject = socialObj
                }
                currentPage++
            }
        }

        // Places must be initialised before createClient here and before the autocomplete intent
        // is built in onStartPlaceFinder.
        Places.initialize(applicationContext, getString(R.string.places_api_key))
        placesClient = Places.createClient(this)

        openFragment(SignupName.newInstance())

        Adjust.trackEvent(AdjustEvent("cf3uf7"))

        Utility.getAOIs {
        }
    }

    override fun onStart() {
        super.onStart()
        setupBackButton()
    }

    override fun onBackPressed() {
        // Back on any later step goes to the previous step; on step 0 it leaves signup for the
        // landing screen.
        if (currentPage != 0) {
            goBack()
        } else {
            backToLanding()
            mixpanel.track("Signup Back Button", JSONObject().put("Back to","Landing"))
        }
    }

    // Every step replaces the container's fragment and is added to the back stack. onBackPressed
    // does not call super, so navigation follows currentPage rather than popping that stack.
    private fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.signup_fragment_layout, fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .addToBackStack(null).commit()
    }

    override fun onEnteredName() {
            println("Name entered: $firstName $lastName")
            currentPage++
        mixpanel.people.set(JSONObject().put("\$first_name",firstName).put("\$last_name",lastName))
            openFragment(SignupJobInfo.newInstance())
    }

    override fun onSourceSelected() {
        mixpanel.people.set(JSONObject().put("Sources", sources))
        // The endpoint depends on how the user arrived; the completions passed here only print.
        if (isComingFromSocial) {
            callCompleteSocialProfileAPI({println("Calling social profile api")})
        } else {
            callSignupAPI({println("Calling signup api")})
        }
    }

    override fun onChoseAOI(aois: ArrayList<AreaOfInterest>) {
        currentPage++
        openFragment(SignupCulture.newInstance())
        // Stores the fragment's own list object, which SignupAOI reads to restore picks if the
        // step is shown again.
        selectedAOIs = aois
    }
    // Below API 24 the typed location is geocoded directly and the completion is reported from
    // that path. Otherwise the Places overlay opens, limited to cities, and its result arrives in
    // onActivityResult under request code 1.
    override fun onStartPlaceFinder(completion: (completed: Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < 24) {
            println("API 23 or below")
            ingestOldAPILocation(location) {
                completion(true)
            }
        } else {

            try {
                // Set the fields to specify which types of place data to
// return after the user has made a selection.
                val fields = listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS)

// Start the autocomplete intent.
                val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                    .setTypeFilter(TypeFilter.CITIES)
                    .build(this)
                startActivityForResult(intent, 1)
            } catch (e: GooglePlayServicesNotAvailableException) {
                Bugsnag.notify(e)
                Toast.makeText(applicationContext, "We're unable to launch the Google Place Picker. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
                println(e)
            } catch (e1: GooglePlayServicesRepairableException) {
                Bugsnag.notify(e1)
                Toast.makeText(applicationContext, "We're unable to launch the Google Place Picker. Please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
                println(e1)
            }
        }
    }

    override fun onCompleteJobInfo(completion: (completed: Boolean) -> Unit) {
        currentPage++
            openFragment(SignupAOI.newInstance())
    }

    private fun callSignupAPI(completion: (completed: Boolean) -> Unit) {
        // The fixed pattern with Locale.US keeps the Signup Date digits and format the same
        // whatever the device language.
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        val formatDate = format.format(java.util.Date())

        // Both arrays come from one loop, so they stay parallel: names go to Mixpanel and ids to
        // the server. Picking Design and Sales gives ["Design","Sales"] and [14,13].
        val aoiNames = JSONArray()
        val aoiIDs = JSONArray()
        for (aoi in selectedAOIs) {
            aoiNames.put(aoi.name)
            aoiIDs.put(aoi.id)
        }

        val objMixpanel = JSONObject()
            .put("\$email",email)
            .put("\$first_name",firstName)
            .put("\$last_name",lastName)
            .put("City",strAddress)
            .put("State",state)
            .put("Country",country)
            .put("Sign Up Method", "Email")
            .put("Work Experience",experience)
            .put("Relocate",relocate == 1)
            .put("Remote Work",remoteWork == 1)
            .put("Sources", sources)
            .put("Signup Date",formatDate)
            .put("Areas of Interest", aoiNames)
        mixpanel.people.set(objMixpanel)
        mixpanel.track("Completed Signup", JSONObject().put("Method", "Email"))
        Adjust.trackEvent(AdjustEvent("n3rzgh"))

        val requestBody = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("name", firstName)
            .put("last_name", lastName)
            .put("zip_code", location)
            .put("address", strAddress)
            .put("state", state)
            .put("country", country)
            .put("lat", lat.toString())
            .put("lng", lng.toString())
            .put("work_experience_level", experience.toString())
            .put("login_type_flag", "1")
            .put("relocate", relocate.toString())
            .put("is_work_remotely", remoteWork.toString())
            .put("sources", sources)
            .put("newsletter_flag", "1")
            .put("device_type", "android")
            .put("areas_of_interest", aoiIDs)
        // device_token is sent only when one has been stored; the empty default leaves it out.
        if (prefs.getString("device_token", "") != "") {
            requestBody.put("device_token", prefs.getString("device_token", ""))
        }

        val url = Utility.apiURL + "/v2/register"

        AndroidNetworking.post(url)
            .addJSONObjectBody(requestBody)
            .addHeaders("Content-Type", "application/json")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject) {
                    // On success the response handling, including the move to AppIntro, runs
                    // before the caller's completion.
                    parseAPIResponse(response)
                    completion(true)
                }

                override fun onError(anError: ANError?) {
                    Utility.sendHandledErrorToBugsnag(anError)
                    println(anError?.errorCode)
                    println(anError?.errorBody)
                    println(anError?.errorDetail)

                    // The message prefers the server's error body, then the error detail, then
                    // "Unknown error". The completion still reports true, so the caller goes on
                    // either way.
                    var errorMessage: String? = null
                    if (anError?.errorBody != null || anError != null) {
                        errorMessage = anError?.errorBody ?: anError?.errorDetail
                    }
                    Toast.makeText(applicationContext, errorMessage ?: "Unknown error", Toast.LENGTH_SHORT).show()
                    completion(true)
                }

            })

    }

    // Expects data.token to carry access_token and refresh_token and builds the User from data.
    // The alias links Mixpanel's current distinct id to "jf_" plus the user id. It then saves the
    // email, the logged-in flag and both tokens, and opens AppIntro. A response without "data"
    // only shows a toast.
    private fun parseAPIResponse(jsonObject: JSONObject) {
        if (jsonObject.has("data")) {
            val data: JSONObject = jsonObject.get("data") as JSONObject
            val myToken: JSONObject = data.get("token") as JSONObject
            if (myToken.has("access_token") && myToken.has("refresh_token")) {
                val accessToken = myToken.get("access_token") as String
                val refreshToken = myToken.get("refresh_token") as String
                Utility.myUser = User(data, accessToken, refreshToken)
            }
            mixpanel.alias("jf_${Utility.myUser?.userProfile?.strID}", mixpanel.distinctId)

            prefs.edit().putString("userEmail", Utility.myUser!!.userProfile.email)
                .putBoolean("loggedIn", true)
                .putString("userToken", Utility.myUser!!.token)
                .putString("refreshToken", Utility.myUser!!.refreshToken).apply()

            val intent = Intent(applicationContext, AppIntro::class.java)
            startActivity(intent)
        } else {
            Toast.makeText(applicationContext, "Server error", Toast.LENGTH_SHORT).show()
        }
    }

    // Social path: reads the user's email and tokens from Utility.socialObject, which was set at
    // sign-in. It posts the profile fields without email or password to the user's own endpoint,
    // authorised with the social access token.
    private fun callCompleteSocialProfileAPI(completion: (completed: Boolean) -> Unit) {

        val user = Utility.socialObject!!.get("user") as JSONObject
        val token = Utility.socialObject!!.get("token") as JSONObject

        val email = user.get("email") as String
        val accessToken = token.get("access_token") as String

        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        val formatDate = format.format(java.util.Date())

        val aoiNames = JSONArray()
        val aoiIDs = JSONArray()
        for (aoi in selectedAOIs) {
            aoiNames.put(aoi.name)
            aoiIDs.put(aoi.id)
        }

        val objMixpanel = JSONObject()
            .put("\$email",email)
            .put("\$first_name",firstName)
            .put("\$last_name",lastName)
            .put("City",strAddress)
            .put("State",state)
            .put("Country",country)
            .put("Sign Up Method", "Social")
            .put("Work Experience",experience)
            .put("Relocate",relocate == 1)
            .put("Remote Work",remoteWork == 1)
            .put("Sources", sources)
            .put("Signup Date",formatDate)
            .put("Areas of Interest", aoiNames)
        mixpanel.people.set(objMixpanel)
        mixpanel.track("Completed Signup", JSONObject().put("Method", "Social"))
        Adjust.trackEvent(AdjustEvent("n3rzgh"))

        val requestBody = JSONObject()
            .put("name", firstName)
            .put("last_name", lastName)
            .put("zip_code", location)
            .put("address", strAddress)
            .put("state", state)
            .put("country", country)
            .put("lat", lat.toString())
            .put("lng", lng.toString())
            .put("work_experience_level", experience.toString())
            .put("relocate", relocate.toString())
            .put("is_work_remotely", remoteWork.toString())
            .put("sources", sources)
            .put("newsletter_flag", "1")
            .put("device_type", "android")
            .put("areas_of_interest", aoiIDs)
        if (prefs.getString("device_token", "") != "") {
            requestBody.put("device_token", prefs.getString("device_token", ""))
        }

        // Falls back to "0" in the URL when no user profile has been stored yet.
        val userID = Utility.myUser?.userProfile?.strID ?: "0"
        val url : String = Utility.apiURL + "/v2/users/" + userID

        AndroidNetworking.post(url)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", String.format("Bearer %s", accessToken))
            .addJSONObjectBody(requestBody)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    // On success the refresh token comes from the social sign-in token, not from
                    // this response, and onboardingStep is set to 1 alongside the login data.
                    // Without "data" the toast text is read from message.description.
                    if (response!!.has("data")) {
                        val dict: JSONObject = response.get("data") as JSONObject
                        val refreshToken = token.get("refresh_token") as String
                        Utility.myUser = User(dict, accessToken, refreshToken)
                        mixpanel.alias("jf_${Utility.myUser?.userProfile?.strID}", mixpanel.distinctId)
                        prefs.edit()
                            .putBoolean("loggedIn", true)
                            .putString("userToken", Utility.myUser!!.token)
                            .putString("refreshToken", Utility.myUser!!.refreshToken)
                            .putInt("onboardingStep", 1)
                            .apply()

                        val intent = Intent(applicationContext, AppIntro::class.java)
                        startActivity(intent)
                    } else {
                        val dict: JSONObject = response.get("message") as JSONObject
                        val errorMessage: String = dict.get("description") as String
                        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                    completion(true)
                }

                override fun onError(anError: ANError?) {
                    Utility.sendHandledErrorToBugsnag(anError)
                    println(anError?.errorCode)
                    println(anError?.errorBody)
                    println(anError?.errorDetail)

                    var errorMessage: String? = null
                    if (anError?.errorBody != null || anError != null) {
                        errorMessage = anError?.errorBody ?: anError?.errorDetail
                    }
                    Toast.makeText(applicationContext, errorMessage ?: "Unknown error", Toast.LENGTH_SHORT).show()
                    completion(true)
                }

            })

    }

    // Wired in onStart so the listener is attached to the activity's own back button after the
    // layout is set.
    private fun setupBackButton() {
        findViewById<TextView>(R.id.signup_back_button).setOnClickListener { onBackPressed() }
    }

    private fun backToLanding() {
        // Reset so a later return to this activity is not left on a stale step.
        currentPage = 0
        val intent = Intent(applicationContext, LandingActivity::class.java)
        startActivity(intent)
    }

    // Decrements first and then reopens the fragment for the new step, using a fresh instance each
    // time, so a reopened step only sees what the activity fields hold. Going back from culture
    // (3) lands on areas of interest (2), which restores picks from selectedAOIs.
    private fun goBack() {
        currentPage -= 1
        when (currentPage) {
            0 -> {
                mixpanel.track("Signup Back Button", JSONObject().put("Back to","Name"))
                openFragment(SignupName.newInstance())
            }
            1 -> {
                mixpanel.track("Signup Back Button", JSONObject().put("Back to","Job Info"))
                openFragment(SignupJobInfo.newInstance())
            }
            2 -> {
                mixpanel.track("Signup Back Button", JSONObject().put("Back to","Areas of Interest"))
                openFragment(SignupAOI.newInstance())
            }
        }
    }

    // Request code 1 is the autocomplete overlay. RESULT_OK ingests the place, RESULT_ERROR shows
    // a toast, and cancelling leaves every field unchanged. Any other request code shows the
    // invalid location toast.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("Activity Result: $requestCode $resultCode $data")
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                ingestLocationData(place)
                println("Has place")
            }
            else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                val status: Status = Autocomplete.getStatusFromIntent(data!!)
                print("Places error: $status")
                Toast.makeText(applicationContext, "Invalid location. Please try again.", Toast.LENGTH_SHORT).show()
                println("Error $resultCode")
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
                println("User cancelled")
            }
        } else {
            Toast.makeText(applicationContext, "Invalid location. Please try again.", Toast.LENGTH_SHORT).show()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun ingestLocationData(place: Place) {
        // Coordinates are taken before the online check, so they are updated even when the rest of
        // the place is not applied.
        lat = place.latLng!!.latitude
        lng = place.latLng!!.longitude
        println("Place components: ${place.addressComponents}")
        // Cleared so a previous pick cannot leak into this one, for example a state left over from
        // an earlier country.
        city = ""
        state = ""
        country = ""

        if (Utility.isOnline(this)) {
            place.addressComponents?.let {
                for (component in it.asList()) {
                    // Of the address components, only administrative_area_level_1 fills state and
                    // only country fills country.
                    if (component.types.contains("administrative_area_level_1")) {
                        state = component.name
                    }
                    if (component.types.contains("country")) {
                        country = component.name
                    }
                }
            }

            // Long country names are shortened, so "United States" becomes "US" and "United
            // Kingdom" or "Great Britain" becomes "UK". Other names are kept as given.
            if (country == "Great Britain" || country == "United Kingdom") {
                country = "UK"
            } else if (country == "United States") {
                country = "US"
            }

            city = place.name.toString()
            strAddress = place.name.toString()

            // The last visible fragment found is treated as the one showing location_text_view.
            var thisFragment: Fragment? = null
            for (f: Fragment in supportFragmentManager.fragments){
                if (f.isVisible) {
                    thisFragment = f
                }
            }
            val locationTextView = thisFragment!!.view?.findViewById(R.id.location_text_view) as TextView
            locationTextView.setTextColor(ContextCompat.getColor(applicationContext, R.color.solarFlare))
            // US, Canada and Australia show "city, state", as in "Austin, Texas"; every other
            // country shows "city, country", as in "Leeds, UK".
            if (arrayOf("US", "Canada", "Australia").contains(country)) {
                locationTextView.text = String.format("%s, %s", city, state)
            } else {
                locationTextView.text = String.format("%s, %s", city, country)
            }
            // location ends up holding exactly the text the label shows.
            location = locationTextView.text.toString()

        } else {
            Toast.makeText(applicationContext, "Please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
        }

    }

    // Geocoder path for API below 24. It takes at most one match and requires a locality,
    // coordinates and a country name. It then fills lat, lng, country and city, plus state only
    // when adminArea is non-null, so otherwise state keeps its previous value. Finally it advances
    // through onCompleteJobInfo. Each rejection shows a toast, calls completion(true) and returns.
    private fun ingestOldAPILocation(locationEntered: String, completion: (completed: Boolean) -> Unit) {
        if (Utility.isOnline(this)) {
            var addresses: List<Address> = mutableListOf()
            val geocoder = Geocoder(applicationContext, Locale.getDefault())
            try {
                addresses = geocoder.getFromLocationName(locationEntered, 1)
                println("Addresses: $addresses")
            } catch (e: IOException) {
                Bugsnag.notify(e)
                Toast.makeText(this.applicationContext, "We're having trouble saving your location. Please check your connection and try again.", Toast.LENGTH_SHORT).show()
                completion(true)
            } catch (e: IllegalArgumentException) {
                Bugsnag.notify(e)
                Toast.makeText(this.applicationContext, "We're having trouble saving your location. Please check your connection and try again.", Toast.LENGTH_SHORT).show()
                completion(true)
            }

            if (addresses.isEmpty()) {
                Toast.makeText(this.applicationContext, "Please enter a valid city and state/territory.", Toast.LENGTH_SHORT).show()
                completion(true)
                return
            } else {
                val address: Address = addresses[0]
                if (address.locality == null) {
                    Toast.makeText(this.applicationContext, "Please enter a valid city and state/territory.", Toast.LENGTH_SHORT).show()
                    completion(true)
                    return
                }

                if (address.hasLatitude() && address.hasLongitude() && address.countryName != null) {
                    lat = address.latitude
                    lng = address.longitude
                    if (address.adminArea != null) {
                        state = address.adminArea
                    }
                    country = address.countryName
                    // Same shortening as the Places path, so both paths send "US" or "UK" for
                    // those countries.
                    if (country == "Great Britain" || country == "United Kingdom") {
                        country = "UK"
                    } else if (country == "United States") {
                        country = "US"
                    }
                    city = address.locality
                    strAddress = address.locality

                    // Advancing here moves the flow to areas of interest, just as the job info
                    // step does after a Places pick.
                    onCompleteJobInfo {
                        completion(true)
                    }
                } else {
                    Toast.makeText(this.applicationContext, "Please enter a valid city and state/territory.", Toast.LENGTH_SHORT).show()
                    completion(true)
                    return
                }

            }

        } else {
            Toast.makeText(applicationContext, "Please check your internet connection and try again.", Toast.LENGTH_SHORT).show()
            completion(true)
            return
        }

    }

}
