/*
 * Routes the app at launch: it records any incoming deep link, then reads the stored login state
 * and opens the landing, onboarding or main screen. onCreate fixes the order of steps: Mixpanel is
 * set up first because the deep-link check tracks events with it, and prefs are assigned and
 * shared through Utility.prefs before the login check reads them. A kept deep link waits in
 * Utility.deepLink until goToMain attaches it to the MainActivity intent. A stored token is
 * checked through Utility.getUserProfile, whose callback picks the screen, and every failing path
 * goes through notLoggedIn, which wipes local state but keeps the device token.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    //MixpanelAPI
    private lateinit var mixpanel:MixpanelAPI

    //SharedPrefs
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setupMixpanel()

        checkForDeeplink()

        //Init prefs
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        Utility.prefs = prefs
        checkForLogin()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate, so the update check
        // repeats whenever the user comes back to this screen.
        Utility.checkForAppUpdate(this)
    }

    private fun checkForDeeplink() {
        // A link arrives either as intent data from a tapped URL or, failing that, as a
        // click_action string in the extras of a tapped notification; both paths track the same
        // events and keep the link only if it contains the deep-link prefix.
        if (intent.data != null) {
            var url = intent.data.toString()
            mixpanel.track("Received Notification", JSONObject().put("Deeplink", url))
            mixpanel.track("Notification Tapped")
            println("Universal link: $url")
            if (url != "") {
                mixpanel.track("Open Universal Link", JSONObject().put("Link", url))
                println("Found deeplink: $url")

                // Only links to the deep-link host (the one MainActivity accepts) are kept for
                // forwarding; other URLs are tracked but dropped.
                if (url.contains(Utility.deepLinkPrefix)) Utility.deepLink = url
            }
        } else {
            val extras = intent.extras
            if (extras != null) {
                mixpanel.track("Received Notification", JSONObject().put("Deeplink", extras.getString("click_action", "")))
                mixpanel.track("Notification Tapped")
                println("Splash extras: $extras")
                // getString with a default turns a missing click_action into an empty string, so
                // only a non-empty action is tracked as a link.
                if (extras.getString("click_action", "") != "") {
                    val url = extras.getString("click_action", "")
                    mixpanel.track("Open Universal Link", JSONObject().put("Link", url))
                    println("Found deeplink: $url")
                    if (url!!.contains(Utility.deepLinkPrefix)) Utility.deepLink = url
                }
            } else {
                val url = intent?.data
                url?.let { Utility.deepLink = it.toString() }
                println("Intent data ${intent.data}")
            }
        }
    }

    private fun checkForLogin() {
        println("Checking for login")
        println("Prefs: ${prefs.all}")

        //check prefs for logged in
        if (prefs.contains("loggedIn")) {
                //If logged in, go to main, else go to signup/login
                if (prefs.getBoolean("loggedIn", false)) {
                    //Check to make sure we have a non-empty auth token
                    if (prefs.getString("userToken", "") == "") notLoggedIn()
                    else {
                        val authToken = prefs.getString("userToken", "")
                        val refreshToken = prefs.getString("refreshToken", "")

                        Utility.prefs = prefs
                        //Get profile, then go to main or onboarding
                        Utility.getUserProfile(authToken!!, refreshToken!!, prefs) { done ->
                            if (done) {
                                // A stored step of 0, which is also the default when none is
                                // stored, or of 5 is decided by the game count below; any other
                                // stored step resumes onboarding at that step.
                                val onboardingStep = prefs.getInt("onboardingStep", 0)
                                println("Onboarding step: $onboardingStep")
                                if (onboardingStep == 0 || onboardingStep == 5) {
                                    // Users with fewer than three games are sent to onboarding at
                                    // step totalGames + 1. For example, 2 games store step 3,
                                    // while a missing user or profile counts as 0 games and stores
                                    // step 1.
                                    if (Utility.myUser?.userProfile?.totalGames ?: 0 < 3) {
                                        prefs.edit().putInt("onboardingStep", (Utility.myUser?.userProfile?.totalGames ?: 0) + 1).apply()
                                        // goToOnboarding reads the step back from prefs, and
                                        // apply() updates the in-memory prefs at once, so the step
                                        // just written is the one passed on.
                                        goToOnboarding()
                                    }
                                    else {
                                        //Go to main
                                        goToMain()
                                    }
                                } else {
                                    //Resume onboarding
                                    goToOnboarding()
                                }
                            } else notLoggedIn()
                        }
                    }
                } else notLoggedIn()
            } else notLoggedIn()

    }

    private fun notLoggedIn() {
        // The device token is read before clearPrefs and written back at the end, so it survives
        // the clear.
        val token = prefs.getString("device_token", "")
        Utility.clearPrefs(prefs)
        Paper.init(applicationContext)
        // Paper.init has to run before Paper.book() is used; destroy() then deletes the locally
        // stored book data.
        Paper.book().destroy()
        Utility.myUser = null

        mixpanel.people.set("Is Logged In", false)

        goToLanding()

        val accessToken = AccessToken.getCurrentAccessToken()
        // Only an unexpired Facebook session is logged out; with no token or an expired one,
        // nothing is done.
        if (accessToken != null && !accessToken.isExpired) {
            LoginManager.getInstance().logOut()
        }

        // loggedIn is stored as false, so the next launch takes the getBoolean branch instead of
        // the missing-key branch; both still end in notLoggedIn.
        prefs.edit().putBoolean("loggedIn", false).putString("device_token", token).apply()
    }

    //Go to landing/login
    private fun goToLanding() {
        //Go to login
        val intent = Intent(this, LoginSignupActivity::class.java)
        startActivity(intent)
    }

    //Go to main
    private fun goToMain() {
        //Go to main
        val intent = Intent(this, MainActivity::class.java)
        // Only a link kept by checkForDeeplink is attached, as the data URI of the MainActivity
        // intent.
        if (Utility.deepLink != "") {
            println("Deeplink set and being passed")
            intent.data = Uri.parse(Utility.deepLink)
        }
        startActivity(intent)
    }

    private fun goToOnboarding() {
        // The step goes to OnboardingActivity as an extra and is 0 when no step is stored.
        val intent = Intent(this, OnboardingActivity::class.java).putExtra("onboardingStep", prefs.getInt("onboardingStep", 0))
        startActivity(intent)
    }

    //Mixpanel
    private fun setupMixpanel() {
        mixpanel = MixpanelAPI.getInstance(this, Utility.mixpanelToken)
    }
}
