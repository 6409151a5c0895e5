/*
 * A signup step where the user picks one of three choices and hands the result to the host
 * activity as a JSON array of source strings. Each choice's click clears the other two, toggles
 * itself, then fades the next button in or out depending on whether anything is left selected. The
 * next button writes the array into the listener's sources and only then calls onSourceSelected,
 * so the host can read the new value inside that call. Mixpanel records an arrival event each time
 * the view is created.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONArray
import org.json.JSONObject

class SignupCulture : Fragment() {

    private lateinit var callbackCulture: SignupCultureListener
    private lateinit var mixpanel: MixpanelAPI
    private lateinit var nextButton: Button

    companion object {
        fun newInstance(): SignupCulture = SignupCulture()
    }

    /**
     * The host activity implements this; the fragment writes sources and then calls
     * onSourceSelected, always in that order.
     */
    interface SignupCultureListener {
        fun onSourceSelected()
        var sources: JSONArray
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity does not implement the listener; doing it in
        // onCreate makes the listener ready before any click.
        callbackCulture = activity as SignupCultureListener
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Track the arrival at this signup screen in Mixpanel
        mixpanel.track(
            "Arrive at Signup Screen",
            JSONObject().put("Screen", "Culture")
        )

        val view = inflater.inflate(R.layout.fragment_signup_culture, container, false)

        // Sources button logic: only one choice can be selected at a time
        val jobSearchChoice = view.findViewById<TextView>(R.id.job_search_choice)
        val testPrepChoice = view.findViewById<TextView>(R.id.test_prep_choice)
        val bothChoice = view.findViewById<TextView>(R.id.both_choice)

        val cultureChoicesButtons = arrayListOf(
            jobSearchChoice,
            testPrepChoice,
            bothChoice
        )

        jobSearchChoice.setOnClickListener {
            // Clearing the other choices first means at most one can be selected afterwards;
            // tapping the already-selected choice then clears it too, leaving none selected.
            deselectButtonsOtherThan(cultureChoicesButtons, jobSearchChoice)

            if (jobSearchChoice.isSelected) {
                jobSearchChoice.isSelected = false
                jobSearchChoice.setTextColor(ContextCompat.getColor(context!!, R.color.deepSpace))
                jobSearchChoice.setBackgroundResource(R.drawable.source_choice_unselected)
            } else {
                jobSearchChoice.setBackgroundResource(R.drawable.source_choice_selected)
                jobSearchChoice.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                jobSearchChoice.isSelected = true
            }

            // Runs after the toggle, so the button reflects the new state: selecting any choice
            // shows it, and deselecting the only one hides it.
            showOrHideNextButton(jobSearchChoice, testPrepChoice, bothChoice)
        }

        testPrepChoice.setOnClickListener {
            deselectButtonsOtherThan(cultureChoicesButtons, testPrepChoice)

            if (testPrepChoice.isSelected) {
                testPrepChoice.isSelected = false
                testPrepChoice.setTextColor(ContextCompat.getColor(context!!, R.color.deepSpace))
                testPrepChoice.setBackgroundResource(R.drawable.source_choice_unselected)
            } else {
                testPrepChoice.setBackgroundResource(R.drawable.source_choice_selected)
                testPrepChoice.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                testPrepChoice.isSelected = true
            }

            showOrHideNextButton(jobSearchChoice, testPrepChoice, bothChoice)
        }

        bothChoice.setOnClickListener {
            deselectButtonsOtherThan(cultureChoicesButtons, bothChoice)

            if (bothChoice.isSelected) {
                bothChoice.isSelected = false
                bothChoice.setTextColor(ContextCompat.getColor(context!!, R.color.deepSpace))
                bothChoice.setBackgroundResource(R.drawable.source_choice_unselected)
            } else {
                bothChoice.setBackgroundResource(R.drawable.source_choice_selected)
                bothChoice.setTextColor(ContextCompat.getColor(context!!, R.color.white))
                bothChoice.isSelected = true
            }

            showOrHideNextButton(jobSearchChoice, testPrepChoice, bothChoice)
        }

        // Next button logic
        nextButton = view.findViewById(R.id.culture_to_job_info_button)
        // Stays disabled until a choice is made and the fade-in of showNextButton finishes.
        nextButton.isEnabled = false
        nextButton.setOnClickListener {
            // Examples: job search gives ["JOB_SEARCH"], test prep gives ["TEST_PREP"], and both
            // gives ["JOB_SEARCH","TEST_PREP"]; with nothing selected the array is empty.
            val sources = when {
                jobSearchChoice.isSelected -> JSONArray().put("JOB_SEARCH")
                testPrepChoice.isSelected  -> JSONArray().put("TEST_PREP")
                bothChoice.isSelected      -> JSONArray().put("JOB_SEARCH").put("TEST_PREP")
                else                       -> JSONArray()
            }
            // Disabling before the callback keeps a second tap from sending the sources again,
            // until a choice click shows the button once more.
            nextButton.isEnabled = false
            callbackCulture.sources = sources
            callbackCulture.onSourceSelected()
        }

        return view
    }

    /**
     * Only the other buttons are reset to the unselected colour and background; the given choice
     * keeps its state so the caller can toggle it.
     */
    private fun deselectButtonsOtherThan(buttons: ArrayList<TextView>, choice: TextView) {
        for (button in buttons) {
            if (button != choice) {
                button.isSelected = false
                button.setTextColor(ContextCompat.getColor(context!!, R.color.deepSpace))
                button.setBackgroundResource(R.drawable.source_choice_unselected)
            }
        }
    }

    private fun showOrHideNextButton(jsChoice: TextView, tpChoice: TextView, bothChoice: TextView) {
        if (jsChoice.isSelected || tpChoice.isSelected || bothChoice.isSelected) {
            showNextButton()
        } else {
            hideNextButton()
        }
    }

    private fun showNextButton() {
        // The button is enabled only once the 300 ms fade-in ends, so a tap during the fade does
        // nothing.
        nextButton.animate().alpha(1f).setDuration(300L).withEndAction {
            nextButton.isEnabled = true
        }.start()
    }

    private fun hideNextButton() {
        // Disabled at once, so a tap during the 300 ms fade-out cannot go on with no choice.
        nextButton.isEnabled = false
        nextButton.animate().alpha(0f).setDuration(300L).start()
    }
}
