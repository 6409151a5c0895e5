/*
 * Shows two buttons that both open LandingActivity with a shared-element transition on the
 * landing_logo image. They differ only in the boolean extra "existingUser": false from the sign-up
 * button and true from the login button. Listeners are attached in onStart, after onCreate has set
 * the layout, so they are set again each time the activity returns to the foreground.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair

class LoginSignupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_signup)
    }

    override fun onStart() {
        super.onStart()

        // The pair's name "landingLogo" is the shared-element transition name, so the logo only
        // animates across if the started activity has a view with that same transition name.
        findViewById<Button>(R.id.signup_button).setOnClickListener {
            val intent = Intent(
                    applicationContext,
                    LandingActivity::class.java)
            //Transition by animating the logo
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    Pair.create<View, String>(findViewById<ImageView>(R.id.landing_logo), "landingLogo"))
            //Open the form in sign up mode
            intent.putExtra("existingUser", false)

            startActivity(intent, options.toBundle())
        }

        findViewById<Button>(R.id.login_button).setOnClickListener {
            val intent = Intent(
                    applicationContext,
                    LandingActivity::class.java)
            //Transition by animating the logo
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    Pair.create<View, String>(findViewById<ImageView>(R.id.landing_logo), "landingLogo"))
            //Open the form in login mode
            intent.putExtra("existingUser", true)

            startActivity(intent, options.toBundle())
        }
    }
}
