/*
 * Plays a short apply sequence for one job. After a delay it fades through several messages, then
 * asks the hosting activity to record the application, and either shows a success message or
 * closes with an error toast. The activity must implement ApplyDisplayListener, which sends the
 * update request and closes the display. A cancel flag set by the cancel button is checked before
 * each step, so cancelling stops the chain. The button is hidden and made unclickable just before
 * the request is sent.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.mixpanel.android.mpmetrics.MixpanelAPI

class ApplyDisplay : Fragment() {

    private lateinit var callback: ApplyDisplayListener
    private lateinit var mixpanel: MixpanelAPI
    var jobID: Int = 0
    var company: String = ""
    /**
     * Set only by the cancel button and never reset; every step of the message chain reads it.
     */
    private var hasCancelledApp = false
    private lateinit var mainText: TextView
    private lateinit var cancelButton: Button

    companion object {
        /**
         * The job id and company go in the arguments bundle so they are restored with the
         * fragment; onCreate reads them back.
         */
        fun newInstance(jobID: Int, company: String) = ApplyDisplay().apply {
            arguments = Bundle().apply {
                putInt("jobID", jobID)
                putString("company", company)
            }
        }
    }

    interface ApplyDisplayListener {
        fun updateJob(id: Int, action: String, preferred: String, completion: (Boolean) -> Unit)
        fun closeApplyDisplay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            jobID = it.getInt("jobID")
            company = it.getString("company") ?: ""
        }

        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)
        // The cast throws ClassCastException if the hosting activity does not implement
        // ApplyDisplayListener.
        callback = activity as ApplyDisplayListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.apply_display, container, false)

        mainText = view.findViewById(R.id.apply_text)
        cancelButton = view.findViewById(R.id.cancel_button)
        val animationView = view.findViewById<LottieAnimationView>(R.id.animation_view)

        mainText.text = String.format(getString(R.string.apply_string_1), company)

        cancelButton.setOnClickListener {
            mixpanel.track("Cancel Apply")
            hasCancelledApp = true
            callback.closeApplyDisplay()
        }

        val waitTime = 300L
        val textWaitTime = 1400L

        // Fades the text out after textWaitTime, swaps it and fades it back in, then runs the next
        // step. If the user cancels during the fade-out, the text stays hidden and the next step
        // never runs.
        fun switchTextTo(string: String, then: () -> Unit) {
            mainText.animate().alpha(0f).setDuration(200).setStartDelay(textWaitTime).withEndAction {
                if (!hasCancelledApp) {
                    mainText.text = string
                    mainText.animate().alpha(1f).setDuration(200).setStartDelay(0).withEndAction {
                        then()
                    }.start()
                }
            }.start()
        }

        // Step through the apply messages one after another, stopping as soon as the user cancels
        Handler().postDelayed({
            animationView.playAnimation()

            if (hasCancelledApp) { return@postDelayed }
            switchTextTo(getString(R.string.apply_string_2)) {

            if (hasCancelledApp) { return@switchTextTo }
            switchTextTo(getString(R.string.apply_string_3)) {

            if (hasCancelledApp) { return@switchTextTo }
            switchTextTo(getString(R.string.apply_string_4)) {

            if (hasCancelledApp) { return@switchTextTo }
            // From here on cancelling is no longer offered, so the request goes out only after all
            // three messages have been shown.
            cancelButton.isClickable = false
            cancelButton.animate().alpha(0f).setDuration(300).withEndAction { cancelButton.visibility = View.GONE }.start()

            applyToJob {
                if (it) {
                    switchTextTo(String.format(getString(R.string.apply_string_5), company)) {
                        // Closes 200 + 1400/2 + 700 = 1600 ms after the success text has faded in.
                        Handler().postDelayed({ callback.closeApplyDisplay() }, 200 + (textWaitTime / 2) + 700)
                    }
                } else {
                    // The cancel button is already gone, so a failed request closes the display
                    // and says so; the job's apply button is still there to try again.
                    Toast.makeText(context, "We are unable to apply to this job. Make sure you are connected to the Internet and try again.", Toast.LENGTH_LONG).show()
                    callback.closeApplyDisplay()
                }
            }

            }}}
        }, waitTime)

        return view
    }

    private fun applyToJob(completion: (Boolean) -> Unit) {
        // Sends action "apply" with preferred "1" and passes the host's success flag straight
        // through.
        callback.updateJob(jobID, "apply", "1") {
            completion(it)
        }
    }
}
