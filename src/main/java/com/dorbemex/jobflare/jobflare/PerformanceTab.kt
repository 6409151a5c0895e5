/*
 * Performance screen fragment that shows the user's full name and a child PlayerCard fragment. It
 * logs a view event to Mixpanel and Adjust each time its view is created. The settings icon
 * forwards to the host activity through PerformanceListener, which onCreate captures before
 * onCreateView uses it.
 */
package com.dorbemex.jobflare.jobflare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI

class PerformanceTab : Fragment() {

    private lateinit var callbackPerformance: PerformanceListener
    private lateinit var mixpanel: MixpanelAPI

    interface PerformanceListener {
        fun goToSettings()
    }

    companion object {
        fun newInstance(): PerformanceTab {
            return PerformanceTab()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement PerformanceListener. Another activity type fails here
        // with a ClassCastException; a missing activity fails with a NullPointerException.
        callbackPerformance = activity as PerformanceListener
        mixpanel = MixpanelAPI.getInstance(activity!!.applicationContext, Utility.mixpanelToken)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mixpanel.track("View Performance Screen")
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        val view = inflater.inflate(R.layout.fragment_performance_tab, container, false)
        val user = Utility.myUser?.userProfile
        // If the user or either name part is missing, that part prints as an empty string, so a
        // missing user gives a single space.
        view.findViewById<TextView>(R.id.user_name).text = String.format("%s %s", user?.name ?: "", user?.lastName ?: "")

        // The child fragment manager restores the card after recreation, so it is added only on
        // first creation to avoid a duplicate card.
        if (savedInstanceState == null) {
            val card = PlayerCard.newInstance(false)
            childFragmentManager
                .beginTransaction()
                .add(R.id.player_card_holder, card)
                .commit()
        }

        view.findViewById<ImageView>(R.id.settings_button).setOnClickListener {
            callbackPerformance.goToSettings()
        }

        return view

    }

}
