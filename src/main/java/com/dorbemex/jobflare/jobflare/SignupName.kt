/*
 * Collects the user's first and last name for signup and copies every edit into the hosting
 * activity's SignupNameListener, so the activity holds the current values. Each time the view is
 * created, the fields are refilled from those same properties. The button hands control to
 * onEnteredName only when both fields are non-empty. Screen arrival is reported to Mixpanel and to
 * Adjust whenever the view is created.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class SignupName : Fragment() {

    private lateinit var callbackName: SignupNameListener
    private lateinit var mixpanel: MixpanelAPI

    companion object {
        fun newInstance(): SignupName {
            return SignupName()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // verify that parent activity implements interfaces
        callbackName = activity as SignupNameListener
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // track and send screen arrival event to MixPanel

        val props = JSONObject()

        // Same event name as the other signup screens; the Screen property tells this step apart.
        props.put("Screen", "Name")

        mixpanel.track("Arrive at Signup Screen", props)

        // track and send screen arrival event to Adjust
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        
        val view = inflater.inflate(R.layout.fragment_signup_name, container, false)

        val first = view.findViewById<EditText>(R.id.name_enter_first)
        val last = view.findViewById<EditText>(R.id.name_enter_last)

        val button = view.findViewById<Button>(R.id.name_to_binary_button)

        // The fields are filled before the text watchers are attached, so restoring the stored
        // names does not write them straight back to the listener.
        first.setText(callbackName.firstName, TextView.BufferType.EDITABLE)
        last.setText(callbackName.lastName, TextView.BufferType.EDITABLE)

        first.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each edit overwrites the stored value with the field's full text, so clearing
                // the field stores an empty string rather than null.
                callbackName.firstName = first.text.toString()
            }
        })

        last.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                callbackName.lastName = last.text.toString()

            }
        })

        button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // Only emptiness is checked, so a name made only of spaces passes.
                if (!first.text.isNullOrEmpty() && !last.text.isNullOrEmpty()) {

                    callbackName.onEnteredName()

                } else {
                    Toast.makeText(context, "Please enter a valid first and last name.", Toast.LENGTH_SHORT).show()
                }
            }
        })



        return view
    }

    /**
     * The hosting activity implements this, and onCreateView reads its name properties every time
     * the view is rebuilt, so they act as this step's stored state.
     */
    interface SignupNameListener {
        fun onEnteredName()

        var firstName: String?
        var lastName: String?
    }
}
