/*
 * Collects the job-preference step of signup (location, relocation, remote work and experience
 * level) and writes each answer into the hosting activity through SignupJobInfoListener, which
 * holds the shared values. onCreate binds that listener, and every click handler in onCreateView
 * depends on it. Before Android N the location is typed into a plain fallback field; from N on it
 * comes from a tappable text view that asks the activity to open its place finder. Visibility,
 * validation in fieldsAreComplete and the Next action all branch on that same version check.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class SignupJobInfo: Fragment() {

    internal lateinit var callbackJobInfo: SignupJobInfoListener
    private lateinit var mixpanel: MixpanelAPI

    companion object {
        fun newInstance(): SignupJobInfo {
            return SignupJobInfo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosting activity must implement SignupJobInfoListener, or this cast throws and the
        // fragment fails to create.
        callbackJobInfo = activity as SignupJobInfoListener
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // track and send screen arrival event to MixPanel

        val props = JSONObject()

        props.put("Screen", "DJT/Location")

        mixpanel.track("Arrive at Signup Screen", props)

        // get system view
        val view = inflater.inflate(R.layout.fragment_signup_job_info, container, false)

        // get interface elements

        val locationTextView = view.findViewById<TextView>(R.id.location_text_view)
        locationTextView.setOnClickListener {
            // The completion does nothing here because no button waits on this tap.
            callbackJobInfo.onStartPlaceFinder {  }
        }

        val relocateSwitch = view.findViewById<SwitchCompat>(R.id.relocation_switch)
        val remoteSwitch = view.findViewById<SwitchCompat>(R.id.remote_work_switch)

        val juniorButton = view.findViewById<RadioButton>(R.id.radio_one_year)
        val midButton = view.findViewById<RadioButton>(R.id.radio_two_years)
        val seniorButton = view.findViewById<RadioButton>(R.id.radio_three_years)

        val locationFallback = view.findViewById<EditText>(R.id.location_fallback)

        val nextButton = view.findViewById<Button>(R.id.next_jobinfo_button)

        // set listeners

        nextButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {


                if (relocateSwitch.isChecked) {
                    callbackJobInfo.relocate = 1
                } else {
                    callbackJobInfo.relocate = 0
                }

                if (remoteSwitch.isChecked) {
                    callbackJobInfo.remoteWork = 1
                } else {
                    callbackJobInfo.remoteWork = 0
                }

                // Seniority is checked from highest down, so experience becomes 1 when junior is
                // checked and also when nothing is checked.
                if (seniorButton.isChecked) {
                    callbackJobInfo.experience = 3 // Index begins at 1.
                } else if (midButton.isChecked) {
                    callbackJobInfo.experience = 2
                } else {
                    callbackJobInfo.experience = 1
                }


                // The switch and experience values above are written before validation, so the
                // listener holds them even when the location check fails.
                if (fieldsAreComplete(view)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // Next stays disabled until the listener calls the completion, which
                        // blocks repeated taps while a request is pending; the Boolean it passes
                        // is ignored.
                        nextButton.isEnabled = false
                        // Before N the typed fallback text is copied into location, and the flow
                        // goes through onStartPlaceFinder rather than onCompleteJobInfo.
                        callbackJobInfo.location = locationFallback.text.toString()
                        callbackJobInfo.onStartPlaceFinder({done -> nextButton.isEnabled = true})
                    } else {
                        nextButton.isEnabled = false
                        callbackJobInfo.onCompleteJobInfo({done -> nextButton.isEnabled = true})
                    }

                } else {
                    Toast.makeText(context, "Please fill out all required fields.", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // set location view visibilities

        val locationUnderline = view.findViewById<View>(R.id.view5)

        // Only one location input is visible at a time, and it is the same one fieldsAreComplete
        // checks for this version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locationFallback.visibility = View.VISIBLE
            locationTextView.visibility = View.INVISIBLE
            locationUnderline.visibility = View.INVISIBLE
        } else {
            locationFallback.visibility = View.INVISIBLE
            locationTextView.visibility = View.VISIBLE
            locationUnderline.visibility = View.VISIBLE
        }

        return view
    }

    /**
     * Looks up both location views again inside the given root. The location counts as missing
     * when the fallback is empty (before N) or when the text view still reads the placeholder
     * "City, State" (from N on). Switches and experience always have a value, so they are not
     * checked.
     */
    fun fieldsAreComplete(view: View): Boolean {

        val locationTextView = view.findViewById<TextView>(R.id.location_text_view)
        val locationFallback = view.findViewById<EditText>(R.id.location_fallback)

        val incomplete: Boolean

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            incomplete = locationFallback.text.toString() == ""
        } else {
            incomplete = locationTextView.text == "City, State"
        }

        return !incomplete
    }

    interface SignupJobInfoListener {
        fun onStartPlaceFinder(completion: (Boolean) -> Unit)
        fun onCompleteJobInfo(completion: (Boolean) -> Unit)

        var location: String
        var relocate: Int
        var remoteWork: Int
        var experience: Int
    }
}
