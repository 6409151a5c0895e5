/*
 * Tests the performance tab's player card, the personality test intro, the timed test screen and
 * the results screen under Robolectric, against the local test server. Answers reach the server in
 * one of two ways: answer() posts them as a finished test would, or the test's buttons are tapped
 * while TestSupport.advance moves the clock. Progress not yet sent is kept in the "personality"
 * Paper book under StoredPersonalityTest, one entry per user ID. The intro reads that progress and
 * the server's answers when resumed, which is why tests call pause().resume() after changing
 * either. setUp clears both Paper books and Utility's cached results, so no earlier test's
 * progress or result flag remains.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.paperdb.Paper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J20-J24: the performance tab and player card, the personality test, its results and their visibility. */
@RunWith(RobolectricTestRunner::class)
class PerformanceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var token: String

    @Before
    fun setUp() {
        TestSupport.startServer()
        // Cached results and score changes in Utility would otherwise carry an earlier user's data
        // into the card.
        Utility.personalityResults = null
        Utility.scoreChanges = arrayListOf()
        // As after a log-out: no result flag or stored tests of an earlier test's users on the device.
        Paper.init(app)
        Paper.book().destroy()
        Paper.book("personality").destroy()
        // A running animator makes each idle step the clock frame by frame, which would run the test's timers out.
        android.animation.ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
    }

    private fun logIn(email: String) {
        val tokens = TestSupport.register(email)
        token = tokens.first
        TestSupport.storeSession(tokens, 5)
        TestSupport.loadProfile(tokens)
    }

    /**
     * The user record from the server, used to check the employer visibility flag.
     */
    private fun me() = TestSupport.me(token)

    /**
     * The results body; its status reads no_scores_found until a full set of answers is stored,
     * and completed after.
     */
    private fun results() = JSONObject(TestSupport.call("GET", "/v2/epp/results", token = token).second)

    /** Stores answers for the statements [ids] on the stand-in, as a finished test sends them. */
    private fun answer(ids: IntRange) {
        // Every ID divisible by 3 gets "not like me", the rest "like me"; for 101..240 that is 140
        // answers, 47 of them "not like me" (102 to 240 in steps of 3).
        val answers = JSONArray()
        for (id in ids) answers.put(JSONObject().put("epp_question_oda_id", id).put("answer", if (id % 3 == 0) "not like me" else "like me"))
        // All answers go in one request under session 1; the response is not checked.
        TestSupport.call("POST", "/v2/epp/storeAnswers", JSONObject().put("session_id", "1").put("user_answers", answers), token)
    }

    private fun rows(list: ViewGroup) = TestSupport.rows(list)

    /** Shown texts, laying out nested lists on the way. */
    private fun texts(view: View) = TestSupport.texts(view, openLists = true)

    private fun performanceTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var polls = 0
        // At least 76 polls let the start's requests finish before the tab changes.
        TestSupport.waitFor { ++polls > 75 }
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.performance_tab
        // The card is ready once the ability label exists.
        TestSupport.waitFor { main.findViewById<View>(R.id.ability_score_label) != null }
        return main
    }

    private fun startFromIntro(intro: PersonalityIntro): ActivityController<PersonalityTestActivity> {
        // The intent recorded by the start button is peeked, then consumed to build the test
        // screen; the controller is returned so tests can pause and stop it.
        intro.findViewById<Button>(R.id.start_button).performClick()
        TestSupport.waitFor { shadowOf(intro).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(PersonalityTestActivity::class.java, shadowOf(intro).nextStartedActivity).setup()
    }

    /** Lets the countdown run until a statement is asked. */
    private fun waitUntilAsked(test: PersonalityTestActivity) {
        // The like-me button is enabled only while a statement is asked, so each pass moves the
        // clock 100 ms until then.
        var polls = 0
        while (!test.findViewById<Button>(R.id.like_me_button).isEnabled) {
            TestSupport.advance(100)
            // check throws after 100 steps, 10 s of clock, without a statement.
            check(++polls < 100)
        }
    }

    /** Answers [n] statements as they are shown, alternating "like me" and "not like me". */
    private fun answerOnScreen(test: PersonalityTestActivity, n: Int) {
        // Counts answers and loop passes separately, so the cap below covers clock steps too.
        var answered = 0
        var polls = 0
        while (answered < n) {
            // The button alternates by answers given so far: even counts tap "like me", odd counts
            // "not like me".
            val button = test.findViewById<Button>(if (answered % 2 == 0) R.id.like_me_button else R.id.not_like_me_button)
            // A tap counts only while the statement is visible and the button enabled; otherwise
            // the clock moves 100 ms and the check repeats.
            if (button.isEnabled && test.findViewById<View>(R.id.question_text).visibility == View.VISIBLE) {
                button.performClick()
                answered++
            } else TestSupport.advance(100)
            // Gives up after 5000 passes, taps and clock steps together.
            check(++polls < 5000)
        }
    }

    @Test
    fun performanceTabShowsAbilityStarsAndCategoryBars() {
        logIn("ana.card@example.com")
        val games = JSONArray()
            .put(JSONObject().put("game_id", 1).put("level", 1).put("score", 500).put("net_score", 12))
            .put(JSONObject().put("game_id", 1).put("level", 2).put("score", 800).put("net_score", 20))
            .put(JSONObject().put("game_id", 2).put("level", 1).put("score", 400).put("net_score", 16))
            .put(JSONObject().put("game_id", 2).put("level", 2).put("score", 500).put("net_score", 16))
            .put(JSONObject().put("game_id", 3).put("level", 1).put("score", 600).put("net_score", 5))
        // The five levels go up in one bulk upload tagged card-1. The next call reloads the
        // profile with the stored refresh token so the card reads the new scores; its !! throws if
        // no refresh token is stored.
        TestSupport.call("POST", "/v2/game/bulk", JSONObject().put("data", JSONArray().put(JSONObject()
            .put("identifier", "card-1").put("game_data", JSONObject().put("games", games)))), token)
        reloadProfile()
        val main = performanceTab()
        // The label and the progress bar both show the ability score 42.
        assertEquals("42", main.findViewById<TextView>(R.id.ability_score_label).text.toString())
        assertEquals(42, main.findViewById<ProgressBar>(R.id.ability_progress).progress)
        val bars = rows(main.findViewById(R.id.ability_recycler_view))
        // The three category bars keep their list order, each with its value as text and as
        // progress.
        assertEquals(listOf("56", "35", "36"), bars.map { it.findViewById<TextView>(R.id.ability_subscore).text.toString() })
        assertEquals(listOf(56, 35, 36), bars.map { it.findViewById<ProgressBar>(R.id.ability_sub_progress).progress })
        // 1.5 stars: one full and one half star, from the stand-in's passed levels.
        val stars = listOf(R.id.pc_star1, R.id.pc_star2, R.id.pc_star3).map { main.findViewById<android.widget.ImageView>(it).drawable.constantState }
        // 1.5 stars give a full, a half and a blank star, compared by constant state.
        assertEquals(listOf(R.drawable.star, R.drawable.half_star, R.drawable.star_blank).map { main.getDrawable(it)!!.constantState }, stars)
        // Without personality results the card offers the test.
        TestSupport.waitFor { main.findViewById<View>(R.id.take_jfi_button).visibility == View.VISIBLE }
        main.findViewById<Button>(R.id.take_jfi_button).performClick()
        assertEquals(PersonalityIntro::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun playerCardOffersResultsOnceTheTestIsFinishedAfterAnEarlierCheck() {
        logIn("ana.later@example.com")
        // The first check sees no results and offers the test.
        val before = performanceTab()
        TestSupport.waitFor { before.findViewById<View>(R.id.take_jfi_button).visibility == View.VISIBLE }
        // All 140 statements are answered on the server between the two checks.
        answer(101..240)
        // A second main activity must show the results button and hide the take button instead of
        // keeping the first check's outcome.
        val after = performanceTab()
        TestSupport.waitFor { after.findViewById<View>(R.id.jfi_results_button).visibility == View.VISIBLE }
        assertEquals(View.GONE, after.findViewById<View>(R.id.take_jfi_button).visibility)
    }

    /** Reloads the profile after the stand-in's scores changed. */
    private fun reloadProfile() =
        TestSupport.loadProfile(token to app.getSharedPreferences("jobFlare", Context.MODE_PRIVATE).getString("refreshToken", "")!!)

    @Test
    fun personalityEntryShowsNotStartedMissingAnswersInProgressAndCompleted() {
        logIn("ana.entry@example.com")
        // Kept as a controller so the intro can be paused and resumed after each change.
        val controller = Robolectric.buildActivity(PersonalityIntro::class.java).setup()
        val intro = controller.get()
        val start = intro.findViewById<Button>(R.id.start_button)
        val text = intro.findViewById<TextView>(R.id.main_text)
        // The intro stores a test for the user once it starts; before any answers, the button
        // reads Start assessment.
        TestSupport.waitFor { Paper.book("personality").contains("StoredPersonalityTest") }
        assertEquals("Start assessment", start.text.toString())

        // With ten answers on the server only, the intro offers to finish, with the almost-done
        // text.
        answer(101..110)
        controller.pause().resume()
        TestSupport.waitFor { start.text.toString() == intro.getString(R.string.finish_assessment) }
        assertEquals(intro.getString(R.string.epp_almost_done), text.text.toString())

        // storeLocally replaces the whole stored list with one test for this user, holding n
        // responses to statements 101 upward.
        val userID = Utility.myUser!!.userProfile.strID
        fun storeLocally(n: Int) = Paper.book("personality").write("StoredPersonalityTest", arrayListOf(PersonalityTest(17,
            ArrayList((0 until n).map { PersonalityResponse(900, 101 + it, "2026-01-01 10:00:00", "like me", 1) }), userID, arrayListOf())))
        // 50 local answers give the resume label and the last-questions text.
        storeLocally(50)
        controller.pause().resume()
        TestSupport.waitFor { start.text.toString() == intro.getString(R.string.resume_assessment) }
        assertEquals(intro.getString(R.string.epp_last_questions), text.text.toString())

        // 140 local answers, the full set, hide the start button and show the completed text.
        storeLocally(140)
        controller.pause().resume()
        TestSupport.waitFor { start.visibility == View.GONE }
        assertEquals(intro.getString(R.string.epp_completed), text.text.toString())
    }

    @Test
    fun takingTheTestStoresAnswersAndResumesAfterLeaving() {
        logIn("ana.epp@example.com")
        val introController = Robolectric.buildActivity(PersonalityIntro::class.java).setup()
        val intro = introController.get()
        var test = startFromIntro(intro)
        // 46 answers bring the first break overlay.
        answerOnScreen(test.get(), 46)
        assertEquals(View.VISIBLE, test.get().findViewById<View>(R.id.break_overlay).visibility)
        assertEquals(intro.getString(R.string.epp_break_1), test.get().findViewById<TextView>(R.id.overlay_text).text.toString())
        // Leaving at the break keeps the answers on the device only.
        test.pause().stop()
        // Stopping at the break finishes the activity, and the server still has no scores, so the
        // answers stayed on the device.
        assertTrue(test.get().isFinishing)
        assertEquals("no_scores_found", results().getString("status"))

        introController.pause().resume()
        TestSupport.waitFor { intro.findViewById<Button>(R.id.start_button).text.toString() == intro.getString(R.string.resume_assessment) }
        test = startFromIntro(intro)
        // Resuming starts after the 46 kept answers: 46 * 100 / 140 = 32 by integer division.
        assertEquals(46 * 100 / 140, test.get().findViewById<ProgressBar>(R.id.progress_bar).progress)
        answerOnScreen(test.get(), 46)
        // Another 46 (92 in all) bring the second break, left with the resume button.
        assertEquals(intro.getString(R.string.epp_break_2), test.get().findViewById<TextView>(R.id.overlay_text).text.toString())
        test.get().findViewById<Button>(R.id.resume_button).performClick()
        // The last 48 reach 140. The test then finishes itself, the server reports completed, the
        // default book records a result and the stored test is removed.
        answerOnScreen(test.get(), 48)
        TestSupport.waitFor { test.get().isFinishing }
        assertEquals("completed", results().getString("status"))
        assertEquals(true, Paper.book().read<Boolean>("hasPersonalityResult"))
        assertTrue(!Paper.book("personality").contains("StoredPersonalityTest"))
    }

    @Test
    fun leavingMidTestKeepsTheAnswersAndResumesAfterThem() {
        logIn("ana.leavetest@example.com")
        val introController = Robolectric.buildActivity(PersonalityIntro::class.java).setup()
        val intro = introController.get()
        var test = startFromIntro(intro)
        answerOnScreen(test.get(), 10)
        test.pause().stop()
        // The stored list must hold exactly one entry for this user; single throws on none or
        // several.
        val stored = Paper.book("personality").read<ArrayList<PersonalityTest>>("StoredPersonalityTest")!!
        assertEquals(10, stored.single { it.userID == Utility.myUser!!.userProfile.strID }.responses.size)
        introController.pause().resume()
        // Under 46 answers the entry's texts stay as they are: give its progress check time to answer.
        var polls = 0
        TestSupport.waitFor { ++polls > 25 }
        test = startFromIntro(intro)
        // 10 * 100 / 140 = 7, so the bar starts after the ten kept answers.
        assertEquals(10 * 100 / 140, test.get().findViewById<ProgressBar>(R.id.progress_bar).progress)
    }

    @Test
    fun resumingSkipsAStatementClosedOutByTimeouts() {
        logIn("ana.resumetest@example.com")
        // The session's question list, read first to know which text should appear.
        val questions = JSONObject(TestSupport.call("POST", "/v2/epp/getSession", token = token).second).getJSONObject("data").getJSONArray("questions")
        val introController = Robolectric.buildActivity(PersonalityIntro::class.java).setup()
        val intro = introController.get()
        // 45 statements answered and the 46th timed out three times, kept on the device.
        val responses = ArrayList((101..145).map { PersonalityResponse(900, it, "2026-01-01 10:00:00", "like me", 1) })
        // Statements 101 to 145 make 45 answered entries, and 146 is the 46th, with an empty
        // answer. Resuming skips it as well, so the expected statement is at index 46, the 47th.
        responses.add(PersonalityResponse(4000, 146, "2026-01-01 10:00:00", "", 3))
        Paper.book("personality").write("StoredPersonalityTest", arrayListOf(PersonalityTest(17, responses, Utility.myUser!!.userProfile.strID, arrayListOf())))
        introController.pause().resume()
        // The intro must first see the stored progress and offer to resume.
        TestSupport.waitFor { intro.findViewById<Button>(R.id.start_button).text.toString() == intro.getString(R.string.resume_assessment) }
        val test = startFromIntro(intro).get()
        waitUntilAsked(test)
        assertEquals(questions.getJSONObject(46).getString("text"), test.findViewById<TextView>(R.id.question_text).text.toString())
    }

    @Test
    fun fourTimeoutsInARowPauseTheTestAndRequeueTheStatements() {
        logIn("ana.timeout@example.com")
        // A fresh test with no answers, so every statement below goes unanswered.
        val test = startFromIntro(Robolectric.buildActivity(PersonalityIntro::class.java).setup().get()).get()
        val question = test.findViewById<TextView>(R.id.question_text)
        waitUntilAsked(test)
        val first = question.text.toString()
        // 4700 ms without an answer moves past the first statement.
        TestSupport.advance(4700)
        assertTrue(question.text.toString() != first)
        // 3 × 4600 = 13800 ms more make four unanswered statements in a row, which pauses the test
        // with zero progress, since nothing was answered.
        TestSupport.advance(3 * 4600)
        assertEquals(View.VISIBLE, test.findViewById<View>(R.id.break_overlay).visibility)
        assertEquals(test.getString(R.string.epp_pause), test.findViewById<TextView>(R.id.overlay_text).text.toString())
        assertEquals(0, test.findViewById<ProgressBar>(R.id.progress_bar).progress)
        // After the pause the test goes on with the statements not yet skipped.
        test.findViewById<Button>(R.id.resume_button).performClick()
        // After resuming, a statement is asked again, and it is not the first one.
        waitUntilAsked(test)
        assertEquals(View.GONE, test.findViewById<View>(R.id.break_overlay).visibility)
        assertTrue(question.text.toString() != first)
    }

    @Test
    fun resultsShowTraitsComputedFromTheAnswers() {
        logIn("ana.results@example.com")
        answer(101..240)
        // The expected traits come from the server's results for these answers, not fixed values.
        val expected = results().getJSONArray("data").getJSONObject(0)
        val prominent = expected.getJSONArray("prominent_traits")
        val names = (0 until 3).map { prominent.getJSONObject(it).getString("public_name") }
        val main = performanceTab()
        val results = main.findViewById<Button>(R.id.jfi_results_button)
        TestSupport.waitFor { results.visibility == View.VISIBLE }
        // The card's three trait labels show the first three prominent traits in order.
        assertEquals(names, listOf(R.id.trait_1_text, R.id.trait_2_text, R.id.trait_3_text).map { main.findViewById<TextView>(it).text.toString() })

        results.performClick()
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(PersonalityResults::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.findViewById<ExpandableListView>(R.id.expandableList)
        // With group 0 expanded, row 0 is its header and row 1 its content, which lists the traits
        // and the first trait's descriptor.
        val notable = texts(rows(list)[1])
        assertTrue(notable.toString(), notable.containsAll(names + prominent.getJSONObject(0).getString("verbal_descriptor")))
        // Collapsing group 0 and expanding group 1 makes rows 0 and 1 the two headers and row 2
        // group 1's content.
        list.collapseGroup(0)
        list.expandGroup(1)
        val details = texts(rows(list)[2])
        val scores = expected.getJSONObject("scores").getJSONObject("scores")
        assertTrue(details.toString(), details.containsAll(listOf("Assertiveness", "Deferential", "Dominant", "Openness", "Extroversion")))
        // The server's scores object holds six entries; the screen check above covers a sample of
        // the names.
        assertEquals(6, scores.length())
    }

    @Test
    fun resultsCanBeHiddenFromEmployersAndShownAgain() {
        logIn("ana.jfi@example.com")
        answer(101..240)
        val main = performanceTab()
        // The switch appears once results exist and starts checked.
        val switch = main.findViewById<SwitchCompat>(R.id.show_jfi_switch)
        TestSupport.waitFor { switch.visibility == View.VISIBLE }
        assertTrue(switch.isChecked)
        switch.performClick()
        // The first tap clears is_show_employers_jfi on the server and showJFIToCompanies in the
        // local profile; the second sets the server flag back to 1.
        TestSupport.waitFor { me().getInt("is_show_employers_jfi") == 0 }
        TestSupport.waitFor { Utility.myUser!!.userProfile.showJFIToCompanies == false }
        switch.performClick()
        TestSupport.waitFor { me().getInt("is_show_employers_jfi") == 1 }
    }
}
