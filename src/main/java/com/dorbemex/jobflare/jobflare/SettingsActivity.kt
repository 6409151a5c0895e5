/*
 * Shows the settings screen as a RecyclerView filled by SettingsAdapter. On creation it cancels
 * all pending AndroidNetworking requests, opens the "jobFlare" preferences and logs a
 * settings-view analytics event. It then hands the activity, the analytics instance and the
 * preferences to the adapter. The back arrow is wired in onStart. Every back navigation, whether
 * from the arrow or the system, plays a slide-to-the-right exit animation.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.mixpanel.android.mpmetrics.MixpanelAPI

class SettingsActivity: AppCompatActivity() {
    private lateinit var mixpanel: MixpanelAPI
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Cancel ongoing Android Networking requests
        AndroidNetworking.cancelAll()
        // Set up preferences
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        // Analytics
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        mixpanel.track("View Settings")
        // Setup the recycler
        findViewById<RecyclerView>(R.id.settings_recycler_view).layoutManager = GridLayoutManager(applicationContext, 1)
        findViewById<RecyclerView>(R.id.settings_recycler_view).adapter = SettingsAdapter(this, mixpanel, prefs, this)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so the listener is reattached each time the activity becomes
        // visible again.
        setupBackButton()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Called after super.onBackPressed has begun finishing the activity, so this pair of
        // animations replaces the default exit transition.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    private fun setupBackButton() {
        findViewById<ImageView>(R.id.settings_back).setOnClickListener {
            onBackPressed()
        }
    }
}
