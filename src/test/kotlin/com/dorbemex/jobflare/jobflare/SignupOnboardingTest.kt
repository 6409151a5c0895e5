/*
 * Drives the app's screens under Robolectric against TestSupport's server, which setUp starts
 * before each test. The tests cover where the splash screen sends a session, Facebook and email
 * sign-up, the app intro animation, onboarding score uploads and the player card. The helpers
 * build intents with the extras the screens read and advance the main looper or TestSupport's
 * clock until views or started activities appear. They also post scores straight to the server.
 * State is shared through the "jobFlare" preferences, Paper's book, Utility's static fields and
 * LoginManager.standInAccount. tearDown puts that account back and unpauses the Choreographer.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.login.LoginManager
import com.google.android.libraries.places.widget.AutocompleteActivity
import io.paperdb.Paper
import me.toptas.fancyshowcase.FancyShowCaseView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** J1 (logged-in routing), J3 (Facebook), J4 sign-up, J5 app intro, J6 onboarding, J7 first player card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class SignupOnboardingTest {

    /**
     * These are getters, not stored values, so each access reads the application of the test that
     * is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The assertions read loggedIn, userToken, onboardingStep, device_token and LoginInfo from
     * these preferences, so the app must write them here.
     */
    private val prefs get() = app.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
    /**
     * This is captured when the test instance is built, so tearDown can restore whatever account a
     * test assigned.
     */
    private val facebookAccount = LoginManager.standInAccount

    /**
     * Each test needs a running server, because the tests register accounts and upload scores
     * before they drive any screen.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * The Facebook test changes the account and the intro test pauses the Choreographer, and both
     * must be undone after every test.
     */
    @After
    fun tearDown() {
        LoginManager.standInAccount = facebookAccount
        ShadowChoreographer.setPaused(false)
    }

    /**
     * Returns the direct children in index order. It is used to find sign-up chips, the onboarding
     * cards and the overlay added last to the decor view.
     */
    private val ViewGroup.children get() = (0 until childCount).map { getChildAt(it) }
    /**
     * Runs the main-looper tasks that are already due without moving the clock. Delayed work needs
     * TestSupport.advance instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idling after the click makes the work the click posted run before the next line checks
     * anything.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * The !! throws if the intent names no explicit component, so routing to an implicit intent
     * fails the test here.
     */
    private fun name(intent: Intent) = intent.component!!.className

    /**
     * The wait covers starts that only happen after a server reply. Reading nextStartedActivity
     * consumes the intent, so a second call sees only a later start.
     */
    private fun next(activity: Activity): Intent {
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Level-1 scores (game id to chart score) sent as the app's bulk upload does. */
    private fun postGames(token: String, vararg games: Pair<Int, Int>) {
        // Example: postGames(t, 1 to 500) sends {data:[{identifier, game_data:{games:[{game_id:1,
        // level:1, score:500, net_score:10}]}}]}.
        val rows = JSONArray()
        games.forEach { (id, score) -> rows.put(JSONObject().put("game_id", id).put("level", 1).put("score", score).put("net_score", 10)) }
        // Each call creates a new random UUID, so repeated uploads never share an identifier.
        val entry = JSONObject().put("identifier", UUID.randomUUID().toString()).put("game_data", JSONObject().put("games", rows))
        // The first element of the pair from TestSupport.call is compared with 200, so it holds
        // the HTTP status.
        assertEquals(200, TestSupport.call("POST", "/v2/game/bulk", JSONObject().put("data", JSONArray().put(entry)), token).first)
    }

    /**
     * Runs SplashActivity through its full lifecycle and returns the screen it opens. It waits
     * because routing can depend on a server call.
     */
    private fun splashGoesTo(): Intent = next(Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    /**
     * OnboardingActivity reads the step from this extra. Tests also keep the same value in prefs.
     */
    private fun onboarding(step: Int) = Intent(app, OnboardingActivity::class.java).putExtra("onboardingStep", step)

    /** What a game's endGame hands back to onboarding (RobotGame, WordsGame, WeighGame). */
    private fun gameResult(step: Int, position: Int) = onboarding(step).putExtra("gamePosition", position)
        .putExtra("totalAttempts", 12).putExtra("correctAttempts", 10).putExtra("levelPlayed", 1)

    /** The three game cards, once the list has been laid out. */
    private fun cards(screen: Activity): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.onboarding_recycler)
        // RecyclerView only creates views for rows on screen, so all three cards depend on the
        // class's h800dp height. The loop polls up to 20 times at 50 ms, at most 1 s of clock,
        // before the count is asserted.
        repeat(20) { if (list.childCount < 3) TestSupport.advance(50) }
        assertEquals("cards in ${list.width}x${list.height} laid out ${list.isLaidOut}", 3, list.childCount)
        return list.children
    }

    /**
     * Paper keys ending in ForServer are scores still waiting to be uploaded, as the queue test
     * shows.
     */
    private fun queuedScores() = Paper.book().allKeys.filter { it.endsWith("ForServer") }

    @Test
    fun splashRoutesLoggedInUserByGamesPlayedAndStoredStep() {
        // A new account with no games and no stored step goes to onboarding step 1, and the splash
        // writes that step into prefs.
        val tokens = TestSupport.register("j1.route@example.com")
        TestSupport.storeSession(tokens)
        var next = splashGoesTo()
        assertEquals(OnboardingActivity::class.java.name, name(next))
        assertEquals(1, next.getIntExtra("onboardingStep", 0))
        assertEquals(1, prefs.getInt("onboardingStep", 0))

        // After three games are recorded and step 5 is stored, the same account goes to
        // MainActivity.
        postGames(tokens.first, 1 to 500, 2 to 500, 4 to 500)
        TestSupport.storeSession(tokens, onboardingStep = 5)
        assertEquals(MainActivity::class.java.name, name(splashGoesTo()))

        // A stored step of 2 still returns to onboarding at step 2, even though games are
        // recorded.
        TestSupport.storeSession(tokens, onboardingStep = 2)
        next = splashGoesTo()
        assertEquals(OnboardingActivity::class.java.name, name(next))
        assertEquals(2, next.getIntExtra("onboardingStep", 0))
    }

    @Test
    fun splashWithRefusedTokenClearsSessionAndShowsLoginSignup() {
        // The device token is set first to show that it survives the session being cleared.
        prefs.edit().putString("device_token", "device-1").apply()
        // The server refuses these tokens, so the splash must drop the session even though step 3
        // was stored.
        TestSupport.storeSession("revoked" to "revoked-too", onboardingStep = 3)
        assertEquals(LoginSignupActivity::class.java.name, name(splashGoesTo()))
        assertEquals(false, prefs.getBoolean("loggedIn", true))
        // device_token is kept, userToken is removed and onboardingStep falls back to the default
        // 0.
        assertEquals(listOf("device-1", null, 0), listOf(prefs.getString("device_token", null),
            prefs.getString("userToken", null), prefs.getInt("onboardingStep", 0)))
    }

    /** Goes through SignupActivity's four pages as a user would and returns the screen opened at the end. */
    private fun walkSignup(signup: SignupActivity): Intent {
        // Idling first lets the first page, posted during setup, appear before it is filled in.
        idle()
        signup.findViewById<EditText>(R.id.name_enter_first).setText("Fay")
        signup.findViewById<EditText>(R.id.name_enter_last).setText("Ruiz")
        click(signup, R.id.name_to_binary_button)

        // The location page opens the Places picker. The picker is built as its own activity from
        // the captured intent. After a query is typed and the first row tapped, its result is
        // handed back with receiveResult, as onActivityResult would deliver it.
        click(signup, R.id.location_text_view)
        val pick = shadowOf(signup).nextStartedActivity
        val picker = Robolectric.buildActivity(AutocompleteActivity::class.java, pick).setup().get()
        // The casts require the picker's content root to hold an EditText at index 0 and a
        // ListView at index 1.
        val pickerRoot = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (pickerRoot.getChildAt(0) as EditText).setText("Austin")
        (pickerRoot.getChildAt(1) as ListView).let { it.performItemClick(it, 0, 0) }
        shadowOf(signup).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Austin, Texas", signup.findViewById<TextView>(R.id.location_text_view).text.toString())
        // The email test later reads relocate 1 from this switch and work_experience_level 2 from
        // the two-years radio button.
        click(signup, R.id.relocation_switch)
        click(signup, R.id.radio_two_years)
        click(signup, R.id.next_jobinfo_button)

        // Clicks the interest chip whose child TextView reads "Data & Analytics". first throws if
        // no chip has that label.
        signup.findViewById<ViewGroup>(R.id.aoi_layout).children
            .first { chip -> (chip as ViewGroup).children.any { v -> v is TextView && v.text.toString() == "Data & Analytics" } }
            .performClick()
        click(signup, R.id.aoi_to_job_info_button)

        // Choosing both_choice is what leads to two entries in the user's sources.
        click(signup, R.id.both_choice)
        TestSupport.advance(400)
        click(signup, R.id.culture_to_job_info_button)
        // Waits for the screen started after the final page, because completing the profile
        // involves the server.
        return next(signup)
    }

    @Test
    fun facebookLogInOfNewAccountCompletesItsProfileThroughSignup() {
        // LoginManager signs in as this account, and tearDown restores the previous one.
        LoginManager.standInAccount = "j3.facebook@example.com"
        val landing = Robolectric.buildActivity(LandingActivity::class.java,
            Intent(app, LandingActivity::class.java).putExtra("existingUser", true)).setup().get()
        click(landing, R.id.landing_facebook_button)
        val toSignup = next(landing)
        assertEquals(SignupActivity::class.java.name, name(toSignup))
        // The social path passes isSocial and records "Facebook" as LoginInfo.
        assertTrue(toSignup.getBooleanExtra("isSocial", false))
        assertEquals("Facebook", prefs.getString("LoginInfo", ""))
        // The access token comes from Utility.socialObject. It is used to read the saved profile
        // back from the server.
        val token = Utility.socialObject!!.getJSONObject("token").getString("access_token")

        val signup = Robolectric.buildActivity(SignupActivity::class.java, toSignup).setup().get()
        assertEquals(AppIntro::class.java.name, name(walkSignup(signup)))
        assertEquals("Fay Ruiz", TestSupport.me(token).let { it.getString("name") + " " + it.getString("last_name") })
        assertEquals(1, prefs.getInt("onboardingStep", 0))
        assertEquals(token, prefs.getString("userToken", ""))
    }

    @Test
    fun emailSignUpRefusesEmptyNameThenRegistersTheFourStepsAndOpensAppIntro() {
        // This landing screen has no existingUser extra. Entering an email and password and
        // pressing the main button opens SignupActivity.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        landing.findViewById<EditText>(R.id.landing_email).setText("j4.signup@example.com")
        landing.findViewById<EditText>(R.id.landing_password).setText("secret1!")
        click(landing, R.id.landing_main_button)
        val signup = Robolectric.buildActivity(SignupActivity::class.java, next(landing)).setup().get()
        idle()
        // Empty names raise a toast and keep the name page. The next page's button is not in the
        // view tree yet, so findViewById returns null.
        click(signup, R.id.name_to_binary_button)
        assertEquals("Please enter a valid first and last name.", ShadowToast.getTextOfLatestToast())
        assertNull(signup.findViewById<View>(R.id.next_jobinfo_button))

        assertEquals(AppIntro::class.java.name, name(walkSignup(signup)))
        assertTrue(prefs.getBoolean("loggedIn", false))
        val user = TestSupport.me(prefs.getString("userToken", "")!!)
        // zip_code holds the picked place's full text "Austin, Texas", while state and country are
        // stored separately.
        assertEquals(listOf("Fay", "Austin, Texas", "Texas", "US", 1, 2), listOf(user.getString("name"),
            user.getString("zip_code"), user.getString("state"), user.getString("country"),
            user.getInt("relocate"), user.getInt("work_experience_level")))
        assertEquals("Data & Analytics", user.getJSONArray("areas_of_interest").getJSONObject(0).getString("name"))
        assertEquals(2, user.getJSONArray("sources").length())
    }

    /**
     * Draws the view into an ARGB bitmap and counts pixels exactly equal to opaque white. Real
     * drawing needs NATIVE graphics mode, and createBitmap throws if the view has zero width or
     * height.
     */
    private fun whitePixels(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(view.width * view.height)
        bitmap.getPixels(pixels, 0, view.width, 0, 0, view.width, view.height)
        return pixels.count { it == Color.WHITE }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appIntroTracesTheLogoOverTimeThenGetStartedOpensOnboarding() {
        // With the Choreographer paused, frame callbacks run only as the looper clock advances, so
        // the animation moves in step with TestSupport.advance.
        ShadowChoreographer.setPaused(true)
        val intro = Robolectric.buildActivity(AppIntro::class.java).setup().get()
        val logo = intro.findViewById<ViewGroup>(R.id.animation_container).getChildAt(0) as LogoAnimation
        // Samples are taken at 50 ms, 2050 ms (50 + 20×100) and 4550 ms (+25×100). The white pixel
        // count must rise strictly between each sample.
        TestSupport.advance(50)
        val hidden = whitePixels(logo)
        repeat(20) { TestSupport.advance(100) }
        val half = whitePixels(logo)
        repeat(25) { TestSupport.advance(100) }
        val traced = whitePixels(logo)
        assertTrue("logo pixels $hidden -> $half -> $traced", hidden < half && half < traced)
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.star_image).visibility)

        click(intro, R.id.get_started_button)
        val toOnboarding = shadowOf(intro).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, name(toOnboarding))
        // Get Started opens onboarding with no extras at all, unlike the step intents built by
        // onboarding().
        assertNull(toOnboarding.extras)
    }

    @Test
    fun onboardingUploadsEachGameScoreAndAdvancesToThePlayerCardStep() {
        val tokens = TestSupport.register("j6.onboarding@example.com")
        TestSupport.storeSession(tokens, onboardingStep = 1)
        TestSupport.loadProfile(tokens)
        val first = Robolectric.buildActivity(OnboardingActivity::class.java, onboarding(1)).setup().get()
        assertEquals(listOf("Robot Inspector", "Words of a Feather", "Weigh Station"),
            cards(first).map { it.findViewById<TextView>(R.id.game_name).text.toString() })
        // Starting the first card opens RobotTutorial flagged partOfOnboarding instead of the game
        // itself.
        cards(first)[0].findViewById<Button>(R.id.start_button).performClick()
        val tutorial = shadowOf(first).nextStartedActivity
        assertEquals(RobotTutorial::class.java.name, name(tutorial))
        assertTrue(tutorial.getBooleanExtra("partOfOnboarding", false))

        var screen = first
        // Each pair mimics a return from a game, with prefs set to the same step first. Once
        // loading hides, the server's total_games must be step - 1: 1, then 2, then 3.
        for ((step, position) in listOf(2 to 1, 3 to 4, 4 to 7)) {
            prefs.edit().putInt("onboardingStep", step).apply()
            screen = Robolectric.buildActivity(OnboardingActivity::class.java, gameResult(step, position)).setup().get()
            TestSupport.waitFor { screen.findViewById<View>(R.id.onboarding_loading).visibility == View.GONE }
            assertEquals(step - 1, TestSupport.me(tokens.first).getInt("total_games"))
        }
        // After three uploads nothing is left queued, and the local profile shows 3 games.
        assertEquals(listOf<String>(), queuedScores())
        assertEquals(3, Utility.myUser!!.userProfile.totalGames)
        assertEquals("All done! Let's see how you measure up.", screen.findViewById<TextView>(R.id.onboarding_header_label).text)
        assertEquals(listOf(true, true, true), cards(screen).map { it.findViewById<View>(R.id.onboarding_check).visibility == View.VISIBLE })
        assertTrue(screen.findViewById<Button>(R.id.to_player_card_button).isEnabled)
    }

    @Test
    fun onboardingKeepsARefusedScoreQueuedAndSendsItWithTheNextGame() {
        val tokens = TestSupport.register("j6.queue@example.com")
        TestSupport.storeSession(tokens, onboardingStep = 1)
        TestSupport.loadProfile(tokens)
        // Revoking only the in-memory user's token makes the upload fail. That leads to the
        // connection toast, one ForServer entry holding game_id 1, and 0 games on the server.
        Utility.myUser!!.token = "revoked"
        Robolectric.buildActivity(OnboardingActivity::class.java, gameResult(2, 1)).setup()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We're having trouble connecting"))
        val queued = queuedScores()
        assertEquals(1, queued.size)
        assertEquals(1, Paper.book().read<ArrayList<Map<String, Any>>>(queued[0])!![0]["game_id"])
        assertEquals(0, TestSupport.me(tokens.first).getInt("total_games"))

        // With the token restored, the next game result sends the queued score as well as its own,
        // giving 2 games and an empty queue.
        Utility.myUser!!.token = tokens.first
        val next = Robolectric.buildActivity(OnboardingActivity::class.java, gameResult(3, 4)).setup().get()
        TestSupport.waitFor { next.findViewById<View>(R.id.onboarding_loading).visibility == View.GONE }
        assertEquals(2, TestSupport.me(tokens.first).getInt("total_games"))
        assertEquals(listOf<String>(), queuedScores())
    }

    @Test
    fun playerCardShowsScoresWalksThroughThemAndGetStartedOpensMain() {
        val tokens = TestSupport.register("j7.card@example.com")
        postGames(tokens.first, 1 to 1000, 2 to 500, 4 to 300)
        TestSupport.storeSession(tokens, onboardingStep = 4)
        TestSupport.loadProfile(tokens)
        val onboardingScreen = Robolectric.buildActivity(OnboardingActivity::class.java, onboarding(4)).setup().get()
        // The button stores step 5 before it opens ProgressReportActivity.
        click(onboardingScreen, R.id.to_player_card_button)
        assertEquals(5, prefs.getInt("onboardingStep", 0))
        val report = Robolectric.buildActivity(ProgressReportActivity::class.java, next(onboardingScreen)).setup().get()
        idle()
        assertTrue(TestSupport.visibleTexts(report).containsAll(listOf("Ana Lee", "36")))

        // Each explainer overlay is added as the decor view's last child. Its first child holds
        // the title text. The click dismisses it, and 600 ms lets the next one appear. After five
        // overlays none remain.
        click(report, R.id.explainer_view)
        val titles = (1..5).map {
            val overlay = (report.window.decorView as ViewGroup).children.last() as FancyShowCaseView
            (overlay.getChildAt(0) as TextView).text.toString().also { overlay.performClick(); TestSupport.advance(600) }
        }
        assertTrue(titles[0].startsWith("Welcome to your player card!"))
        assertTrue(titles[3].endsWith("Looks like you\u2019re quite the mental athlete!"))
        assertTrue((report.window.decorView as ViewGroup).children.none { it is FancyShowCaseView })

        click(report, R.id.pc_get_started_button)
        assertEquals(MainActivity::class.java.name, name(shadowOf(report).nextStartedActivity))
    }

    @Test
    fun playerCardCountsUpZeroChangesAndStopsCountingWhenClosed() {
        val tokens = TestSupport.register("j7.count@example.com")
        postGames(tokens.first, 1 to 1000, 2 to 500, 4 to 300)
        TestSupport.storeSession(tokens, onboardingStep = 5)
        TestSupport.loadProfile(tokens)
        val mental = "category_" + GameCategory.MentalFitness.id
        // Two zero changes are queued. After 4 s the card shows 36, and the card has emptied the
        // change list.
        Utility.scoreChanges = arrayListOf(ScoreChange("ability", 0), ScoreChange(mental, 0))
        val card = Robolectric.buildActivity(ProgressReportActivity::class.java).setup().get()
        TestSupport.advance(4000)
        assertTrue(TestSupport.visibleTexts(card).contains("36"))
        assertEquals(0, Utility.scoreChanges.size)

        // A nonzero change is queued, then the card is closed at once. The test passes only if
        // advancing 2 s after destroy raises nothing.
        Utility.scoreChanges = arrayListOf(ScoreChange(mental, 5))
        Robolectric.buildActivity(ProgressReportActivity::class.java).setup().pause().stop().destroy()
        TestSupport.advance(2000)
    }

    @Test
    fun profileWithDecimalScoresIsReadWithTheAbilityScoreTruncated() {
        val tokens = TestSupport.register("j7.decimal@example.com")
        val data = JSONObject(TestSupport.me(tokens.first).put("ability_score", 36.6).put("mental_score", 41.5)
            .put("verbal_score", 30.25).put("math_score", 20.75).toString())
        // ability_score 36.6 comes back as 36, while the mental, verbal and math scores keep their
        // fractions as floats.
        val profile = User(data, tokens.first, tokens.second).userProfile
        assertEquals(listOf(36f, 41.5f, 30.25f, 20.75f), listOf(profile.abilityScore!!.toFloat(),
            profile.mentalScore, profile.verbalScore, profile.mathScore))
    }
}
