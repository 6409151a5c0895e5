/*
 * Checks the launch path when no session is stored and the email log-in screen against
 * TestSupport's server, which starts before each test. Activities are built with Robolectric, and
 * the intents they start are inspected rather than launched. The tests then check the "jobFlare"
 * preferences and Utility.myUser that a successful log-in writes.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1-J3: the start, choosing log-in, and logging in against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * Consumes and returns the next started intent, or null if there is none. The callers' !! on
     * component then fails the test.
     */
    private fun nextActivity(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity

    /** The README's start command runs this: it prints the screen the launcher reaches and its texts. */
    @Test
    fun launcherWithoutSessionShowsLoginSignup() {
        // With no stored session, the splash's first start must be LoginSignupActivity. The
        // screen's name and visible texts are printed to the console.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = nextActivity(splash)
        assertEquals(LoginSignupActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(LoginSignupActivity::class.java, next).setup().get()
        println("Screen: ${screen.javaClass.simpleName}\nTexts: ${TestSupport.visibleTexts(screen)}")
        // The log-in button opens LandingActivity with existingUser set, which puts the landing
        // screen into log-in mode.
        screen.findViewById<Button>(R.id.login_button).performClick()
        val landing = nextActivity(screen)
        assertEquals(LandingActivity::class.java.name, landing.component!!.className)
        assertTrue(landing.getBooleanExtra("existingUser", false))
    }

    @Test
    fun loginWithEmailStoresSessionAndGoesToStart() {
        TestSupport.register("ana.login@example.com")
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), LandingActivity::class.java)
            .putExtra("existingUser", true)
        val landing = Robolectric.buildActivity(LandingActivity::class.java, intent).setup().get()
        landing.findViewById<EditText>(R.id.landing_email).setText("ana.login@example.com")
        landing.findViewById<EditText>(R.id.landing_password).setText("secret1!")
        landing.findViewById<Button>(R.id.landing_main_button).performClick()
        // Log-in waits for the server, so the test polls for a start before consuming it. The app
        // goes back to SplashActivity rather than straight to a main screen.
        TestSupport.waitFor { shadowOf(landing).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, nextActivity(landing).component!!.className)
        val prefs = landing.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("loggedIn", false))
        assertEquals("Email", prefs.getString("LoginInfo", ""))
        assertEquals("ana.login@example.com", Utility.myUser!!.userProfile.email)
    }

    @Test
    fun loginErrorsAreShownForEmptyFieldAndWrongPassword() {
        TestSupport.register("ana.wrong@example.com")
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), LandingActivity::class.java)
            .putExtra("existingUser", true)
        val landing = Robolectric.buildActivity(LandingActivity::class.java, intent).setup().get()
        val error = landing.findViewById<TextView>(R.id.landing_error_text)
        // Pressing with both fields empty sets the error text at once and starts nothing.
        landing.findViewById<Button>(R.id.landing_main_button).performClick()
        val emptyFieldError = error.text.toString()
        assertTrue(emptyFieldError.isNotEmpty())
        assertEquals(null, shadowOf(landing).peekNextStartedActivity())

        landing.findViewById<EditText>(R.id.landing_email).setText("ana.wrong@example.com")
        landing.findViewById<EditText>(R.id.landing_password).setText("not-it")
        landing.findViewById<Button>(R.id.landing_main_button).performClick()
        // The test treats the button becoming enabled again as the end of the failed request. The
        // wrong-password message must differ from the empty-field one.
        TestSupport.waitFor { landing.findViewById<Button>(R.id.landing_main_button).isEnabled }
        assertTrue(error.text.isNotEmpty() && error.text.toString() != emptyFieldError)
        assertEquals(null, shadowOf(landing).peekNextStartedActivity())
    }
}
