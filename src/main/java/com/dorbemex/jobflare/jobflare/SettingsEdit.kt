/*
 * Edits one section of the signed-in user's settings: personal info, job info, notifications or
 * the read-only About list. The section comes from an intent extra in onCreate, and onStart shows
 * that section's layout, wires the back and save buttons and fills the fields from Utility.myUser.
 * Saving usually goes straight to saveSettings, which sends one update request and rebuilds
 * Utility.myUser from the reply. A password change first goes through savePassword, which relies
 * on the validCurrent and validNew flags set by the field listeners. On devices older than Nougat,
 * job info first goes through ingestOldAPILocation, which geocodes the typed text and then calls
 * saveSettings itself.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bugsnag.android.Bugsnag
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * Each instance edits only the single SettingsSection it was started with; the location fields and
 * password flags below are per-instance state shared between the listeners and saveSettings.
 */
class SettingsEdit : AppCompatActivity() {

    /**
     * Becomes true only when the change-password button is clicked and never goes back to false.
     * The save button reads it to decide whether to call savePassword first, and the focus
     * listener reads it to open the password UI only once.
     */
    var isChangingPassword = false
    /**
     * Stays PersonalInfo only when the intent carries no extras at all; otherwise onCreate
     * replaces it.
     */
    var sectionToEdit = SettingsSection.PersonalInfo

    /**
     * Set by the current-password check: false at once for an empty field, otherwise from the
     * server's reply. savePassword calls the API only when this and validNew are both true.
     */
    private var validCurrent = false
    /**
     * Recomputed with validatePassword on every edit of the new-password field.
     */
    private var validNew = false

    // FOR LOCATION
    private var city = ""
    /**
     * city, state, country, lat and lng are written by ingestLocationData or ingestOldAPILocation
     * and read by saveSettings only when isChangingLocation is true.
     */
    private var state = ""
    private var country = ""
    private var lat: Double = 0.0
    private var lng: Double = 0.0
    /**
     * Holds the text placed in the location field after a Places pick.
     */
    private var location = ""
    /**
     * Set to true once either ingest method runs and never reset, so every later job-info save
     * includes the location keys.
     */
    private var isChangingLocation = false
    /**
     * Uses 1 for entry, 2 for mid and 3 for senior; saveSettings recomputes it from the radio
     * buttons before sending.
     */
    private var experience: Int = 1

    /**
     * These three are assigned in onCreate and must be set before onStart and the listeners use
     * them.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var mixpanel: MixpanelAPI
    private lateinit var placesClient: PlacesClient


    /**
     * onCreate only reads the section, prepares preferences, analytics and Places, and logs the
     * view; all view setup happens in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_edit)

        // The caller passes the section to edit as a serializable extra under "sectionToEdit".
        intent.extras?.let {
            sectionToEdit = it.getSerializable("sectionToEdit") as SettingsSection
        }

        // The private "jobFlare" preferences supply userToken, refreshToken and LoginInfo in this
        // file, and receive userEmail and loggedIn after a save.
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel =  MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        // Places may already be initialized for the process; the check keeps it from being
        // initialized again each time this activity is created.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, getString(R.string.places_api_key))
        }

        // Logs one "View Settings" event each time the activity is created, whichever section it
        // shows.
        mixpanel.track("View Settings")

        placesClient =  Places.createClient(this)
    }

    /**
     * Runs on every start, not once, so the listeners are rewired and setupView refills the fields
     * from Utility.myUser whenever the activity returns after being stopped.
     */
    override fun onStart() {
        super.onStart()

        chooseSectionToDisplay()
        setupBack()
        setupSaveButton()
        setupView()
    }

    /**
     * Only the matching section's layout is made visible and the title set; nothing here hides the
     * other three layouts.
     */
    private fun chooseSectionToDisplay() {
        when(sectionToEdit) {
            SettingsSection.PersonalInfo -> {
                findViewById<ConstraintLayout>(R.id.personal_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.section_title).setText(R.string.settings_account)
            }
            SettingsSection.JobInfo -> {
                findViewById<ConstraintLayout>(R.id.job_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.section_title).setText(R.string.settings_job)
            }
            SettingsSection.Notifications -> {
                findViewById<ConstraintLayout>(R.id.notification_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.section_title).setText(R.string.settings_notifs)
            }
            SettingsSection.About -> {
                findViewById<ConstraintLayout>(R.id.about_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.section_title).setText(R.string.settings_about)
            }
        }
    }

    /**
     * setupBack and the successful save path both close the screen through this method, so every
     * exit uses the same slide-out animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    /**
     * The on-screen arrow behaves exactly like the system back action.
     */
    private fun setupBack() {
        findViewById<ImageView>(R.id.back_arrow).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The click handler chooses one of three routes: password first, geocoding first (pre-Nougat
     * job info), or a direct saveSettings call.
     */
    private fun setupSaveButton() {
        findViewById<Button>(R.id.save_button).setOnClickListener {
            // if we're editing password trigger password function
            // which will trigger final save call on if successful
            if (sectionToEdit == SettingsSection.PersonalInfo && isChangingPassword) {
                // saveSettings runs only after the server accepts the password change; a false
                // result shows a toast and leaves the other edits unsaved.
                savePassword {
                    if (it) {
                        saveSettings()
                    } else {
                        Toast.makeText(applicationContext, "Enter a valid current and new password", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else {
                // if the phone is running pre-API 24 and job info is edited,
                // we need to use the old API to convert the entered location string
                // into coordinates

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N && sectionToEdit == SettingsSection.JobInfo) {
                    // Before Nougat the location field is free text (see setupView), so the typed
                    // text must be geocoded before the location keys can be sent.
                    val locationEntered = findViewById<TextInputEditText>(R.id.location_textfield).text.toString()

                    ingestOldAPILocation(locationEntered)

                    // Returns here because ingestOldAPILocation calls saveSettings itself on
                    // success; calling it here too would send a second request.
                    return@setOnClickListener
                }

                // We're ready to save settings!
                saveSettings()
            }
        }
    }

    /**
     * The button is disabled to block repeat submits. It is re-enabled on a validation failure, a
     * network error, an error reply or a missing user, and a successful response leaves the screen.
     */
    fun saveSettings() {
        // jsonObject becomes the request body and mixpanelPayload the analytics profile update;
        // the section decides which keys each one gets.
        val jsonObject = JSONObject()
        val button = findViewById<Button>(R.id.save_button)

        // Every early return below must turn the button back on, or the user cannot try again.
        button.isEnabled = false

        val mixpanelPayload = JSONObject()

        // based on what we're editing, we'll want to construct the appropriate json
        when(sectionToEdit) {

            SettingsSection.PersonalInfo -> {
                // The name field is split on single spaces, and only the first and last pieces are
                // kept: "Ana Maria Lopez" sends name "Ana" and last_name "Lopez". A single word
                // such as "Ana" gives one piece and is rejected below.
                val components = findViewById<TextInputEditText>(R.id.name_text).text!!.split(" ")
                if (components.size < 2) {
                    Toast.makeText(applicationContext, "Make sure all required fields have been completed, then try again.", Toast.LENGTH_SHORT).show()
                    button.isEnabled = true
                    return
                }

                jsonObject.put("name", components.first()).put("last_name", components.last())

                // email is added to the request only when it differs from the stored profile
                // email, but the analytics payload always gets it.
                if (findViewById<TextInputEditText>(R.id.email_text)?.text.toString() != Utility.myUser?.userProfile?.email) {
                    jsonObject.put("email", findViewById<TextInputEditText>(R.id.email_text)?.text.toString())
                }

                // The dollar signs are escaped in Kotlin, so these keys really begin with "$".
                mixpanelPayload.put("\$first_name", components.first()).put("\$last_name", components.last())
                        .put("\$email", findViewById<TextInputEditText>(R.id.email_text)?.text.toString())
            }

            SettingsSection.JobInfo -> {
                // Senior wins over mid, and when neither is checked the level is 1, even if the
                // entry button is not checked either.
                experience = if (findViewById<RadioButton>(R.id.senior_button).isChecked) 3
                else if (findViewById<RadioButton>(R.id.mid_button).isChecked) 2
                    else 1

                // Each job switch is sent as a JSON boolean, and the contact switch maps to
                // is_job_searchable.
                jsonObject.put("relocate", findViewById<SwitchCompat>(R.id.relocate_switch).isChecked)
                        .put("is_work_remotely", findViewById<SwitchCompat>(R.id.remote_switch).isChecked)
                        .put("work_experience_level", experience)
                        .put("is_job_searchable", findViewById<SwitchCompat>(R.id.contact_switch).isChecked)
                mixpanelPayload.put("Relocate", findViewById<SwitchCompat>(R.id.relocate_switch).isChecked)
                               .put("Remote Work", findViewById<SwitchCompat>(R.id.remote_switch).isChecked)
                               .put("Work Experience", experience)

                // The location keys are added only after a new place has been ingested; the city
                // goes under "address", and lat and lng go as strings.
                if (isChangingLocation) {
                    jsonObject.put("country", country)
                            .put("state", state)
                            .put("address", city)
                            .put("lat", lat.toString())
                            .put("lng", lng.toString())
                    mixpanelPayload.put("Country", country)
                                    .put("State", state)
                                    .put("City", city)
                }
            }

            SettingsSection.Notifications -> {
                // Reads the switch state from the view holders bound at positions 0, 1 and 2 of
                // the notifications list, which map in order to general push, message push and
                // message email.
                val notifView0 = findViewById<RecyclerView>(R.id.notifs_recycler).findViewHolderForAdapterPosition(0) as NotifsAdapter.ViewHolder
                jsonObject.put("is_push_general", notifView0.rowSwitch.isChecked)
                val notifView1 = findViewById<RecyclerView>(R.id.notifs_recycler).findViewHolderForAdapterPosition(1) as NotifsAdapter.ViewHolder
                jsonObject.put("is_push_new_messages", notifView1.rowSwitch.isChecked)
                val notifView2 = findViewById<RecyclerView>(R.id.notifs_recycler).findViewHolderForAdapterPosition(2) as NotifsAdapter.ViewHolder
                jsonObject.put("is_email_new_messages", notifView2.rowSwitch.isChecked)
            }

            else -> {}
        }

        // The HTTP verb is POST (see below), and the body carries "_method": "PUT".
        jsonObject.put("_method", "PUT")
        // The analytics profile is updated before the request is sent, whether or not the save
        // succeeds; for Notifications the payload is empty.
        mixpanel.people.set(mixpanelPayload)

        // Make POST call to API
        if(Utility.myUser != null) {
            // The user id comes from the profile's strID, with "0" when the profile or id is
            // missing, and the user's token goes in a Bearer header.
            AndroidNetworking.post(Utility.apiURL + "/v2/users/" + (Utility.myUser?.userProfile?.strID ?: "0"))
                    .addHeaders("Content-Type", "application/json")
                    .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
                    .addJSONObjectBody(jsonObject)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            println(response)
                            parseAPIResponse(response)
                        }

                        // A failed request is reported and logged, and only the button is
                        // re-enabled; the user sees no message.
                        override fun onError(error: ANError?) {
                            Utility.sendHandledErrorToBugsnag(error)
                            println(error?.errorCode)
                            println(error?.errorBody)
                            println(error?.errorDetail)
                            findViewById<Button>(R.id.save_button).isEnabled = true
                        }
                    })
        }
        else {
            // Handle edge case where myUser is null somehow
            Toast.makeText(this, "Sorry, we're having trouble saving your changes. Check your internet connection and try again.", Toast.LENGTH_SHORT).show()
            button.isEnabled = true
        }
    }

    /**
     * Any reply that has a "data" key counts as success; any other reply must carry
     * message.description, which is shown as a toast.
     */
    private fun parseAPIResponse(rawAPIResponse: JSONObject) {

        if (rawAPIResponse.has("data")) {
            Toast.makeText(applicationContext, "Changes saved", Toast.LENGTH_SHORT).show()

            println(rawAPIResponse)
            val userData = rawAPIResponse.get("data") as JSONObject
            // Utility.myUser is rebuilt from the returned user data, with the tokens taken from
            // preferences rather than the previous user object; a missing token becomes "".
            Utility.myUser = User(userData, prefs.getString("userToken", "")!!, prefs.getString("refreshToken", "")!!)
            // Stores the email from the new profile so the preferences match any email change just
            // saved.
            prefs.edit().putString("userEmail", Utility.myUser!!.userProfile.email).putBoolean("loggedIn", true).apply()
            onBackPressed()
        } else {
            // Error replies carry a message object with a description string.
            val status = (rawAPIResponse.get("message") as JSONObject).get("description") as String
            Toast.makeText(applicationContext, status, Toast.LENGTH_SHORT).show()
            // Only the error branch re-enables the button, because the success branch leaves the
            // screen.
            findViewById<Button>(R.id.save_button).isEnabled = true
        }
    }

    /**
     * Fills only the visible section's views and wires its section-specific listeners; the values
     * come from Utility.myUser each time onStart runs.
     */
    private fun setupView() {
        val userProfile = Utility.myUser?.userProfile

        when (sectionToEdit) {
            SettingsSection.PersonalInfo -> {
                findViewById<TextInputEditText>(R.id.name_text).setText("%s %s".format(userProfile?.name, userProfile?.lastName))
                findViewById<TextInputEditText>(R.id.email_text).setText(userProfile?.email)

                if (!isSocialLogin()) {
                    // User can change their password
                    setupChangePass()
                } else {
                    // User can't change their password because they socially logged in
                    findViewById<Button>(R.id.change_pass_button).visibility = View.GONE
                    setupCantChangePass()
                }
                addPasswordValidation()
            }

            SettingsSection.JobInfo -> {
                // The location label depends on the stored country. For "US", "Canada",
                // "Australia", "United States" or empty it is "address, state", so address
                // "Austin", state "TX" gives "Austin, TX". For "UK" it is "address, UK", and any
                // other country, including null, gives "address, country".
                val locationText = when (userProfile?.country) {
                    "US", "Canada", "Australia", "United States", "" -> "%s, %s".format(userProfile?.address, userProfile?.state)
                    "UK" -> "%s, UK".format(userProfile?.address)
                    else -> "%s, %s".format(userProfile?.address, userProfile?.country)
                }

                // This text is only a display; saveSettings sends location keys only after a new
                // place has been ingested.
                findViewById<TextInputEditText>(R.id.location_textfield).setText(locationText)

                // Check whether the device runs a version older than Nougat
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Make the text field be a normal TextInputEditText for pre-API 24 devices
                    findViewById<TextInputEditText>(R.id.location_textfield).isEnabled = true

                    // get rid of target area for user to tap the text field
                    // as it's no longer needed
                    findViewById<View>(R.id.location_target).visibility = View.GONE
                }

                else {
                    // From Nougat on, the field cannot be typed in; a tap on the target view over
                    // it opens Places autocomplete instead.
                    findViewById<TextInputEditText>(R.id.location_textfield).isEnabled = false

                    findViewById<View>(R.id.location_target).setOnClickListener {
                        // These four fields cover everything ingestLocationData reads:
                        // coordinates, name and address components.
                        val fields = listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS)
                        val intent = Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.OVERLAY, fields)
                                .setTypeFilter(TypeFilter.CITIES)
                                .build(this)
                        // The request code 3 is the one onActivityResult checks for.
                        startActivityForResult(intent, 3)
                    }

                }

                // The profile stores these flags as numbers, and only 1 turns a switch on; any
                // other value or a missing profile leaves it off.
                findViewById<SwitchCompat>(R.id.relocate_switch).isChecked = userProfile?.relocate == 1
                findViewById<SwitchCompat>(R.id.remote_switch).isChecked = userProfile?.remoteWork == 1
                findViewById<SwitchCompat>(R.id.contact_switch).isChecked = userProfile?.allowSearch == 1

                // A missing or zero level leaves all radio buttons untouched and experience at its
                // current value. Level 2 selects mid, 3 selects senior, and any other positive
                // value selects entry.
                if ((userProfile?.experienceLevel ?: 0) > 0) {
                    when (userProfile?.experienceLevel) {
                        2 -> findViewById<RadioButton>(R.id.mid_button).isChecked = true
                        3 -> findViewById<RadioButton>(R.id.senior_button).isChecked = true
                        else -> findViewById<RadioButton>(R.id.entry_button).isChecked = true
                    }
                    // experience copies the stored level as it is, but saveSettings recomputes it
                    // from the radio buttons; a stored 5 shows entry and is then saved as 1.
                    experience = userProfile?.experienceLevel ?: 0
                }
            }

            SettingsSection.Notifications -> {
                // A grid with one span lays the rows out as a single column.
                findViewById<RecyclerView>(R.id.notifs_recycler).layoutManager = GridLayoutManager(this, 1)
                findViewById<RecyclerView>(R.id.notifs_recycler).adapter = NotifsAdapter(this)
            }

            SettingsSection.About -> {
                // About has nothing to save, so the button is hidden; saveSettings has no case for
                // it.
                findViewById<Button>(R.id.save_button).visibility = View.GONE          // If we're editing "About", remove the save button
                findViewById<RecyclerView>(R.id.about_recycler).layoutManager = GridLayoutManager(this, 1)
                findViewById<RecyclerView>(R.id.about_recycler).adapter = AboutAdapter(this)
            }
        }
    }

    /**
     * Only the stored value "Facebook" counts as a social login; a missing key reads as "" and
     * allows password changes.
     */
    private fun isSocialLogin(): Boolean {
        return prefs.getString("LoginInfo", "") == "Facebook"
    }

    /**
     * Hides the warning overlay, then makes the change-password button switch the section into
     * password-change mode.
     */
    private fun setupChangePass() {
        findViewById<View>(R.id.pass_warning_target).visibility = View.GONE

        // The click turns on change mode, clears the current-password field and fades in the
        // new-password layout, validity icon and description, while the button fades out and is
        // then removed with GONE.
        findViewById<Button>(R.id.change_pass_button).setOnClickListener {
            isChangingPassword = true
            // Clearing the field means the current password must be typed again and checked again
            // before validCurrent can become true.
            findViewById<TextInputEditText>(R.id.current_pass_text).setText("")

            findViewById<TextInputLayout>(R.id.new_pass_layout).visibility = View.VISIBLE

            findViewById<TextInputLayout>(R.id.new_pass_layout).animate().alpha(1.0f).setDuration(300).start()
            // The button is set to GONE only in the end action, after its 300 ms fade has
            // finished.
            findViewById<Button>(R.id.change_pass_button).animate().alpha(0.0f).setDuration(300).withEndAction {
                findViewById<Button>(R.id.change_pass_button).visibility = View.GONE
            }.start()

            findViewById<TextInputEditText>(R.id.current_pass_text).isEnabled = true
            findViewById<ImageView>(R.id.new_valid_icon).animate().alpha(1.0f).setDuration(300).start()
            findViewById<TextView>(R.id.pass_desc).animate().alpha(1.0f).setDuration(300).start()
        }
    }

    /**
     * For social logins the current-password field and its layout are disabled, and the visible
     * warning target catches taps to explain why.
     */
    private fun setupCantChangePass() {
        findViewById<View>(R.id.pass_warning_target).visibility = View.VISIBLE
        findViewById<TextInputEditText>(R.id.current_pass_text).isEnabled = false
        findViewById<TextInputLayout>(R.id.current_pass_layout).isEnabled = false
        findViewById<ImageView>(R.id.current_valid_icon).visibility = View.INVISIBLE

        findViewById<View>(R.id.pass_warning_target).setOnClickListener {
            Toast.makeText(this, "Because you logged in with a social media account, you cannot change your password in JobFlare.", Toast.LENGTH_LONG).show()
        }
    }

//  VALIDATION FUNCTIONS FOR PASSWORD FIELDS

    private fun addPasswordValidation() {
        // Leaving the current-password field runs its check. Entering it before change mode clicks
        // the change button through code, so a tap on the field opens the password UI.
        findViewById<TextInputEditText>(R.id.current_pass_text).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                updateViewForValidation(findViewById<TextInputEditText>(R.id.current_pass_text))
            }

            // The isChangingPassword check stops the change-button click from running again on
            // later focus gains.
            if (hasFocus && !isChangingPassword) {
                findViewById<Button>(R.id.change_pass_button).callOnClick()
            }
        }

        // Only afterTextChanged does work, so the new password is checked again after every edit.
        findViewById<TextInputEditText>(R.id.new_pass_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { updateViewForValidation(findViewById<TextInputEditText>(R.id.new_pass_text)) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Tells the two fields apart by comparing against the current-password view; every other field
     * is treated as the new-password field.
     */
    private fun updateViewForValidation(textField: TextInputEditText) {
        val currentText = textField.text.toString()
        if (textField == findViewById<TextInputEditText>(R.id.current_pass_text)) {
            // An empty current password is marked invalid at once; a non-empty one is checked by
            // the server, and the result arrives later in checkCurrentPassword.
            if (currentText.isNotEmpty()) {
                checkCurrentPassword()
            } else {
                Toast.makeText(applicationContext, "Enter your current password", Toast.LENGTH_SHORT).show()
                findViewById<ImageView>(R.id.current_valid_icon).setImageResource(R.drawable.cross)
                validCurrent = false
            }
        } else {
            // validNew and the check or cross icon always change together.
            validNew = if (validatePassword(currentText)) {
                findViewById<ImageView>(R.id.new_valid_icon).setImageResource(R.drawable.check)
                true
            } else {
                findViewById<ImageView>(R.id.new_valid_icon).setImageResource(R.drawable.cross)
                false
            }
        }
    }

    /**
     * validatePassword is in the companion object, so it can be called without an instance of this
     * activity.
     */
    companion object {
        /**
         * Needs at least 6 characters and at least one digit or one of the listed special
         * characters. "abcdef" fails, "abcde1" and "abcde!" pass, and "ab1" fails on length.
         */
        fun validatePassword(newPass: CharSequence): Boolean {
            val number = ".*[0-9]+.*"
            val special = ".*[!&^%\$#@()/.]+.*"
            // Both patterns are wrapped in ".*" so that matches, which must cover the whole input,
            // succeeds when the digit or symbol is anywhere in it.
            return newPass.length >= 6 && (newPass.matches(number.toRegex()) || newPass.matches(special.toRegex()))
        }
    }

    /**
     * Sends the current and new password as body parameters to the validate endpoint and updates
     * validCurrent from the reply.
     */
    private fun checkCurrentPassword() {
        // Make POST call to API /validate-password
        AndroidNetworking.post(Utility.apiURL + "/v1/validate-password")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
                .addBodyParameter("password", findViewById<TextInputEditText>(R.id.current_pass_text).text.toString())
                .addBodyParameter("new_password", findViewById<TextInputEditText>(R.id.new_pass_text).text.toString())
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        if (response.has("data")) {
                            // On success, "data" is a boolean telling whether the current password
                            // is correct.
                            val validPass = response.get("data") as Boolean

                            val text = findViewById<TextInputEditText>(R.id.current_pass_text).text.toString()

                            if (!validPass) {
                                Toast.makeText(applicationContext, "Oops! Incorrect current password", Toast.LENGTH_SHORT).show()
                            }
                            // The field is read again when the reply arrives, so validCurrent
                            // becomes true only if the password is correct and the field is still
                            // not empty.
                            if (text.isNotEmpty() && validPass) {
                                validCurrent = true
                                findViewById<ImageView>(R.id.current_valid_icon).setImageResource(R.drawable.check)
                            } else {
                                validCurrent = false
                                findViewById<ImageView>(R.id.current_valid_icon).setImageResource(R.drawable.cross)
                            }
                        } else {
                            // A reply without "data" shows its message.description and a cross
                            // icon but leaves validCurrent at its earlier value.
                            findViewById<ImageView>(R.id.current_valid_icon).setImageResource(R.drawable.cross)
                            val status = (response.get("message") as JSONObject).get("description") as String
                            Toast.makeText(applicationContext, status, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // A network failure is only reported and logged; the icon and validCurrent
                    // stay as they were.
                    override fun onError(error: ANError?) {
                        Utility.sendHandledErrorToBugsnag(error)
                        println(error?.errorCode)
                        println(error?.errorBody)
                        println(error?.errorDetail)
                    }
                })
    }

    /**
     * Calls completion exactly once: true only when the change-password reply has "data", and
     * false for an error reply, a network error or invalid fields.
     */
    fun savePassword(completion: (Boolean) -> Unit) {
        // Both flags come from the field listeners, so a password that was never checked, or an
        // unchanged new password, is turned down without a request.
        if (validNew && validCurrent) {
            // Make POST call to API /change-password
            AndroidNetworking.post(Utility.apiURL + "/v1/change-password")
                    .addHeaders("Content-Type", "application/json")
                    .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
                    .addBodyParameter("old_password", findViewById<TextInputEditText>(R.id.current_pass_text).text.toString())
                    .addBodyParameter("new_password", findViewById<TextInputEditText>(R.id.new_pass_text).text.toString())
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        // The setupSaveButton callback runs saveSettings when completion gets
                        // true, so the other personal edits are saved after the password.
                        override fun onResponse(response: JSONObject) {
                            if (response.has("data")) {
                                Toast.makeText(applicationContext, "Your password has been successfully changed", Toast.LENGTH_SHORT).show()
                                completion(true)
                            } else {
                                findViewById<ImageView>(R.id.current_valid_icon).setImageResource(R.drawable.cross)
                                val status = (response.get("message") as JSONObject).get("description") as String
                                Toast.makeText(applicationContext, status, Toast.LENGTH_SHORT).show()
                                completion(false)
                            }
                        }

                        override fun onError(error: ANError?) {
                            Utility.sendHandledErrorToBugsnag(error)
                            println(error?.errorCode)
                            println(error?.errorBody)
                            println(error?.errorDetail)
                            // A network failure also reports false, which keeps the caller from
                            // saving the other edits.
                            completion(false)
                        }
                    })
        }
        else {
            // The caller's own false branch shows the same message after this one.
            Toast.makeText(applicationContext, "Enter a valid current and new password", Toast.LENGTH_SHORT).show()
            completion(false)
        }
    }

//  FUNCTIONS FOR LOCATION DATA COLLECTION & INGESTION

override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Handles only the autocomplete request started in setupView. On RESULT_OK the chosen place is
    // ingested; on an error or cancel nothing changes, so an earlier pick is still saved.
    if (requestCode == 3) {
        when (resultCode) {
            RESULT_OK -> {
                ingestLocationData(Autocomplete.getPlaceFromIntent(data!!))

            }

            // The Places status is only printed; the user sees a generic invalid-location toast.
            AutocompleteActivity.RESULT_ERROR -> {
                val status = Autocomplete.getStatusFromIntent(data!!)
                print("Places error: $status")
                Toast.makeText(applicationContext, "Invalid location. Please try again.", Toast.LENGTH_SHORT).show()
                println("Error $resultCode")
            }
            RESULT_CANCELED -> {
                // The user canceled the operation.
                println("User cancelled")
            }
        }
    }

    // The superclass still gets every result, including the ones handled above.
    super.onActivityResult(requestCode, resultCode, data)
}

    /**
     * Turns an autocomplete Place into the city, state, country and coordinates that saveSettings
     * sends, and shows a label in the field.
     */
    private fun ingestLocationData(place: Place) {
        // Marks the location as changed so the next job-info save includes it.
        isChangingLocation = true
        lat = place.latLng!!.latitude
        lng = place.latLng!!.longitude

        println("Place components: ${place.addressComponents}")

        // Cleared first so a component missing from this place cannot keep a value from an earlier
        // pick.
        city = ""
        state = ""
        country = ""

        // State comes from the component tagged administrative_area_level_1, and country from the
        // one tagged country; when several match, the last one wins. No components leaves both
        // empty.
        for (addressComp in place.addressComponents?.asList() ?: emptyList()) {
            if (addressComp.types.contains("administrative_area_level_1")) {
                state = addressComp.name
            }

            if (addressComp.types.contains("country")) {
                country = addressComp.name
            }
        }

        // Normalizes country names: "United Kingdom" or "Great Britain" becomes "UK" and "United
        // States" becomes "US"; any other name is kept.
        country = when(country) {
            "Great Britain", "United Kingdom" -> "UK"
            "United States" -> "US"
            else -> {
                country
            }
        }

        // The place name itself is used as the city.
        city = place.name.toString()

        println("City: $city")
        println("State: $state")
        println("Country: $country") // This value is sent to the API

        // US, Canada and Australia show "city, state", as in "Toronto, Ontario"; other countries
        // show "city, country", as in "Manchester, UK".
        if (listOf("US","Canada","Australia").contains(country)) {
            findViewById<TextInputEditText>(R.id.location_textfield).setText("%s, %s".format(city, state))
        } else {
            findViewById<TextInputEditText>(R.id.location_textfield).setText("%s, %s".format(city, country))
        }
        // The location label is read back from the field after it is set.
        location = findViewById<TextInputEditText>(R.id.location_textfield).text.toString()

        // Mixpanel logic
        mixpanel.track("Changed Location")
    }

    /**
     * Geocodes free text on pre-Nougat devices, fills the same location fields as
     * ingestLocationData, then calls saveSettings itself when it succeeds.
     */
    fun ingestOldAPILocation(locationEntered: String) {
        // Set before geocoding, so it stays true even when this attempt fails.
        isChangingLocation = true

        // Method to use Geocoder on pre-API 24 phones
        // to convert entered location name into coordinate info
        // and ingest location data

        val addresses: List<Address> = try {
            // The Geocoder runs on the calling thread with the device's default locale.
            val geocoder = Geocoder(applicationContext, Locale.getDefault())
            // Asks for at most one match, and only the first address is used.
            val addresses = geocoder.getFromLocationName(locationEntered, 1)

            println("Addresses: $addresses")
            addresses

        } catch (ex: IOException) {
            // Both exception types are reported, and the button is re-enabled; the empty list they
            // return then also goes through the no-address branch below.
            Bugsnag.notify(ex)
            Toast.makeText(applicationContext, "We're having trouble saving your location. Please check your connection and try again.", Toast.LENGTH_SHORT).show()
            findViewById<Button>(R.id.save_button).isEnabled = true
            emptyList()
        } catch (ex: IllegalArgumentException) {
            Bugsnag.notify(ex)
            Toast.makeText(applicationContext, "We're having trouble saving your location. Please check your connection and try again.", Toast.LENGTH_SHORT).show()
            findViewById<Button>(R.id.save_button).isEnabled = true
            emptyList()
        }

        // No match means nothing is saved, and the button is enabled again so the user can edit
        // the text and retry.
        if (addresses.isEmpty()) {
            Toast.makeText(applicationContext, "Please enter a valid city and state/territory.", Toast.LENGTH_SHORT).show()
            findViewById<Button>(R.id.save_button).isEnabled = true
            return
        }
        else {
            val addressData = addresses[0]
            // A match without a locality is rejected because the city comes from it.
            if (addressData.locality == null) {
                Toast.makeText(applicationContext, "Please enter a valid city and state/territory.", Toast.LENGTH_SHORT).show()
                findViewById<Button>(R.id.save_button).isEnabled = true
                return
            }

            // When adminArea is missing, state keeps whatever value it had before.
            addressData.adminArea?.let { state = it }

            // The coordinates are updated only when the address has them; otherwise the earlier
            // values, starting at 0.0, are sent.
            if (addressData.hasLatitude()) {
                lat = addressData.latitude
            }
            if (addressData.hasLongitude()) {
                lng = addressData.longitude
            }

            // Uses the same country normalization as ingestLocationData, so both ways of picking a
            // location send "UK" and "US".
            country = addressData.countryName
            country = when (country) {
                "Great Britain", "United Kingdom" -> "UK"
                "United States" -> "US"
                else -> country
            }
            // The locality becomes the city, which saveSettings sends under "address".
            city = addressData.locality

            // Call the save method, as we've grabbed the data and called appropriate setter funcs
            saveSettings()

        }
    }

}
