/*
 * Runs the intro screen and records a Mixpanel event when it is created. It wires the Get Started
 * button to open OnboardingActivity and adds a LogoAnimation view behind the container's other
 * content. After a 3000 ms delay it fades and spins in a star image. The back button is overridden
 * to do nothing, so this screen only moves forward through the button.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mixpanel.android.mpmetrics.MixpanelAPI

class AppIntro : Activity() {

    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        mixpanel.track("View App Intro")

        addGetStartedButton()
        // Handler() binds to the looper of the thread it is created on, here the main thread, so
        // addStar runs on the UI thread 3000 ms later.
        Handler().postDelayed({
            addStar()
        }, 3000)
        drawBrainPath()
    }

    private fun addStar() {
        findViewById<ImageView>(R.id.star_image).visibility = View.VISIBLE
        // Alpha is set to 0 in the same frame the image becomes visible, so it then fades to fully
        // opaque while turning 720 degrees (two full turns) over 1000 ms.
        findViewById<ImageView>(R.id.star_image).alpha = 0f
        findViewById<ImageView>(R.id.star_image).animate()
                .alpha(1.0f)
                .rotation(720f)
                .setDuration(1000L)
                .start()
    }

    // Back navigation is disabled on the intro screen
    override fun onBackPressed() { }

    private fun drawBrainPath() {
        val logoAnimation = LogoAnimation(this)
        val animationLayout = findViewById<ConstraintLayout>(R.id.animation_container)
        // Inserting at index 0 makes the animation the container's first child, so it is drawn
        // beneath the existing views.
        animationLayout.addView(logoAnimation, 0)
    }

    private fun addGetStartedButton() {
        val button = findViewById<Button>(R.id.get_started_button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The intro activity is not finished here, so it stays on the back stack under
                // onboarding.
                val onboardingIntent = Intent(applicationContext, OnboardingActivity::class.java)
                startActivity(onboardingIntent)
            }
        })
    }

}
