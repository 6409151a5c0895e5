/*
 * Robolectric tests that drive the games flow end to end against the test server that TestSupport
 * runs: an account is registered and signed in, screens are built from the intents the previous
 * screen started, and buttons are clicked while the clock is moved by hand. The tests share the
 * "jobFlare" preferences (session and "<gameId>_level" keys), the Paper book (queued scores under
 * keys starting with "games"), GameModel.question and the Utility globals, so setUp has to reset
 * them before each test. Right answers are found from a game's private fields or from its bundled
 * SQLite database, and the results screen is read only once its upload has finished. The tests
 * rely on TestSupport.startServer pointing Utility.apiURL back at the test server after a test has
 * aimed it at an unreachable port.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.paperdb.Paper
import me.toptas.fancyshowcase.FancyShowCaseView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J9-J19, J48: the games tab, level map, tutorials, the six games, results, pop-ups and the score queue. */
@RunWith(RobolectricTestRunner::class)
class GamesTest {
    /**
     * A getter rather than a stored value, so each use reads the Application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the app keeps its session, device_token and per-game levels in, so
     * values written here are what the screens under test read.
     */
    private val prefs get() = app.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

    /**
     * Runs before every test; without it, answers, queued scores or a signed-in user left by one
     * test would change the counts asserted in the next.
     */
    @Before
    fun setUp() {
        // Called before the resets below, so no request from an earlier test reaches a server that
        // is not running.
        TestSupport.startServer()
        Paper.init(app)
        // Destroying the book empties the score queue, so every test starts counting "games" keys
        // from 0.
        Paper.book().destroy()
        GameModel.question = Questions()
        // Screens then find no signed-in user until login loads one.
        Utility.myUser = null
    }

    // ------------------------------------------------------------------ helpers

    /** A fresh account with its session stored and its profile loaded; returns the access token. */
    private fun login(email: String): String {
        // The pair holds the access token first (returned below and sent as the Bearer token) and
        // the refresh token second.
        val tokens = TestSupport.register(email)
        // The session is stored before the profile is loaded, so the screens built later find a
        // signed-in user in prefs.
        TestSupport.storeSession(tokens, 5)
        TestSupport.loadProfile(tokens)
        return tokens.first
    }

    private fun serverLevel(token: String, gameId: Int): Int {
        // `second` is the response body; `first` throws when the game id is missing from the list,
        // which fails the test.
        val levels = JSONObject(TestSupport.call("GET", "/v2/game/levels", token = token).second).getJSONArray("data")
        return (0 until levels.length()).map { levels.getJSONObject(it) }.first { it.getInt("game_id") == gameId }.getInt("level")
    }

    private fun stopAnimations(view: View) {
        // Cancelling the view's running animator stops endless animations that would otherwise
        // keep the looper busy.
        view.animate().cancel()
        // Recurses through the whole view tree, because the looping views sit deep inside layouts.
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) stopAnimations(view.getChildAt(i))
    }

    /** Builds the screen [from] asked to start. [from]'s view animations are stopped first: some loop endlessly
     *  (tutorial arrows, the witness game's loading label) and would keep the looper's frames going. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        stopAnimations(from.window.decorView)
        // Reading nextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be taken only once.
        val intent = shadowOf(from).nextStartedActivity
        // A screen that started nothing gives a null intent, and the class names then differ, so
        // the test fails here rather than in the build.
        assertEquals(type.name, intent?.component?.className)
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The screen [from] asked to start, checked by its class but not built. */
    private fun started(from: Activity, type: Class<out Activity>): Intent {
        // Like next, this consumes the intent, and a following call sees only screens started
        // after this one.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return intent
    }

    /**
     * performClick returns true only when a click listener is attached, so clicking a view that
     * has no handler fails the test.
     */
    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads a private field by reflection; getDeclaredField looks only at fields declared on the
     * object's own class, not on its superclasses.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T

    /** The home screen on the games tab, once its level refresh has rebuilt the game menu. */
    private fun gamesTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu counts as ready only when at least two back-stack entries exist.
        TestSupport.waitFor { main.supportFragmentManager.backStackEntryCount >= 2 }
        // A short clock advance lets the rebuilt game menu lay out its rows before any of them is
        // read.
        TestSupport.advance(100)
        return main
    }

    /**
     * The menu is whichever fragment currently fills R.id.container; the `!!` fails the test when
     * none does.
     */
    private fun menuView(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()

    private fun row(main: MainActivity, position: Int): View {
        val list = menuView(main).findViewById<RecyclerView>(R.id.games_recyler_view)
        // findViewHolderForAdapterPosition gives null for rows that are not bound, so the list is
        // scrolled first and the clock moved so layout runs.
        list.scrollToPosition(position)
        TestSupport.advance(100)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Games tab -> the game's row -> its map -> (first play) its tutorial, walked step by step -> the game.
     *  From the map on, frames run only as the clock is moved: tutorial arrows and the witness game's loading
     *  label animate endlessly and would otherwise keep the looper busy for ever. */
    private fun <T : Activity> startFromGamesTab(position: Int, tutorial: Class<out Activity>?, steps: List<Int>, game: Class<T>): T {
        val main = gamesTab()
        // The click goes to the inner row layout, which carries the listener, not to the item view
        // itself.
        row(main, position).findViewById<View>(R.id.game_row_layout).performClick()
        // Pausing the choreographer makes frames run only when TestSupport.advance moves the
        // clock.
        ShadowChoreographer.setPaused(true)
        val intro = next(main, GameIntroActivity::class.java)
        // With no tutorial expected, the map's button must read "play" and lead straight to the
        // game.
        if (tutorial == null) {
            assertEquals(app.getString(R.string.play), text(intro, R.id.start_game_button))
            click(intro, R.id.start_game_button)
            return next(intro, game)
        }
        // A first play shows "how to play" instead, and the same button opens the tutorial.
        assertEquals(app.getString(R.string.how_to_play), text(intro, R.id.start_game_button))
        click(intro, R.id.start_game_button)
        val tutorialScreen = next(intro, tutorial)
        for (step in steps) {
            click(tutorialScreen, step)
            // Six seconds per step covers the tutorial's delayed feedback and its move to the next
            // step.
            TestSupport.advance(6000)
        }
        val started = next(tutorialScreen, game)
        // Finishing the tutorial of a new player starts level 1.
        assertEquals(1, started.intent.getIntExtra("levelToPlay", 0))
        return started
    }

    /** Answers one question a pattern entry, right or wrong as asked, by the blue or red button. */
    private fun answer(game: Activity, blue: Int, red: Int, pattern: List<Boolean>, gap: Long = 700, blueIsRight: () -> Boolean) {
        // blueIsRight is evaluated again before each click, because the question on screen changes
        // after every answer.
        for (right in pattern) {
            // Blue is clicked when its correctness matches the wanted result; e.g. a wanted wrong
            // answer while blue is right clicks red.
            click(game, if (blueIsRight() == right) blue else red)
            // The gap lets the game show its feedback and the next question before the following
            // click.
            TestSupport.advance(gap)
        }
    }

    /** Correct, incorrect and net counts on the results screen, once the upload and profile refresh are done. */
    private fun results(post: PostGameActivity): List<String> {
        // waitFor polls until the ability change view is shown, so the counts read below come from
        // the finished screen.
        TestSupport.waitFor { post.findViewById<View>(R.id.ability_change_view).visibility == View.VISIBLE }
        return listOf(text(post, R.id.correct_text), text(post, R.id.incorrect_text), text(post, R.id.net_score_text))
    }

    /**
     * Opens the game's database read-only from the app's database path and returns the first
     * column of the first row; with no matching row, getString fails the test.
     */
    private fun lookup(db: String, sql: String, vararg args: String): String =
        SQLiteDatabase.openDatabase(app.getDatabasePath(db).path, null, SQLiteDatabase.OPEN_READONLY).use { d ->
            d.rawQuery(sql, args).use { it.moveToFirst(); it.getString(0) }
        }

    // ------------------------------------------------------------------ J9 games tab

    @Test
    fun gamesTabShowsCategoriesLevelsLocksTasksAndPostsDeviceToken() {
        // The profile is loaded with a fresh account, so its server state has no games and no
        // device token yet.
        val token = login("games.tab@example.com")
        // Level 2 of game 1 (Robot Inspector) is stored locally, and the device token is stored so
        // the menu can send it.
        prefs.edit().putInt("1_level", 2).putString("device_token", "fcm-token-9").apply()
        val main = gamesTab()
        // Row 0 is a category header, not a game.
        assertEquals("Mental Fitness", row(main, 0).findViewById<TextView>(R.id.game_category_title).text.toString())
        val robot = row(main, 1)
        assertEquals("Robot Inspector", robot.findViewById<TextView>(R.id.game_title).text.toString())
        val stars = listOf(R.id.game_star1, R.id.game_star2, R.id.game_star3)
            .map { shadowOf(robot.findViewById<ImageView>(it).drawable).createdFromResId }
        // A stored level of 2 fills two of the three stars.
        assertEquals(listOf(R.drawable.star, R.drawable.star, R.drawable.star_blank), stars)
        assertEquals(View.GONE, robot.findViewById<View>(R.id.game_new_text).visibility)
        // Passing level 2 of Robot Inspector unlocked Fast Friends, still new; Mumble Jumble stays locked.
        assertEquals(View.VISIBLE, row(main, 2).findViewById<View>(R.id.game_new_text).visibility)
        // Fast Friends is shown as new but not locked, because game 1 reached level 2.
        assertEquals(View.GONE, row(main, 2).findViewById<View>(R.id.game_locked_text).visibility)
        val mumble = row(main, 5)
        assertEquals(View.VISIBLE, mumble.findViewById<View>(R.id.game_locked_text).visibility)
        mumble.findViewById<View>(R.id.game_row_layout).performClick()
        // A locked row only shows a toast; the assertion after it checks that no screen was
        // started.
        assertEquals("Pass level 2 of Words of a Feather to unlock Mumble Jumble.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // The task list: only the ability score is done for a new player.
        val menu = menuView(main)
        TestSupport.waitFor { menu.findViewById<TextView>(R.id.progress_text).text.isNotEmpty() }
        // One of the seven tasks is done, and 1 / 7 ≈ 0.143 shows as "14% complete".
        assertEquals("14% complete", menu.findViewById<TextView>(R.id.progress_text).text.toString())
        assertEquals(7, menu.findViewById<RecyclerView>(R.id.task_list_recycler).adapter!!.itemCount)
        // The device token from prefs must reach the server as the user's apns_token.
        TestSupport.waitFor { TestSupport.me(token).optString("apns_token") == "fcm-token-9" }
        row(main, 1).findViewById<View>(R.id.game_row_layout).performClick()
        // The "id" extra is the row's position in the menu, 1 for Robot Inspector.
        assertEquals(1, started(main, GameIntroActivity::class.java).getIntExtra("id", 0))
    }

    @Test
    fun profileAnswerAfterTheMenuScreenWasRecreatedIsDropped() {
        // A registered account is stored as a session, but its profile is not loaded here.
        TestSupport.storeSession(TestSupport.register("menu.left@example.com"), 5)
        // A server that takes the first menu's profile request and answers it only when it closes.
        java.net.ServerSocket(0).use { silent ->
            Utility.apiURL = "http://localhost:${silent.localPort}"
            // The first screen is created and started while apiURL points at a socket that accepts
            // connections but never answers.
            val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
            // The real server is back before the rest of the lifecycle runs, so later requests are
            // answered.
            TestSupport.startServer()
            controller.postCreate(null).resume().visible()
            // Waits until the menu is built and a user has been loaded through the answering
            // server.
            TestSupport.waitFor { controller.get().supportFragmentManager.backStackEntryCount >= 2 && Utility.myUser != null }
            // Rotated before that answer: the first menu is detached when it comes.
            controller.recreate()
        }
        // The failed fetch reaches a menu with no screen: it neither crashes nor logs out.
        TestSupport.settle(2000)
        // Staying logged in shows the late failure did not log the user out.
        assertTrue(prefs.getBoolean("loggedIn", false))
    }

    // ------------------------------------------------------------------ J10 level map

    @Test
    fun levelMapPlaysNextLevelReplaysPassedOnesAndOpensTutorial() {
        login("level.map@example.com")
        // Game 2 (Words of a Feather) at level 2, so level 3 is the next to play.
        prefs.edit().putInt("2_level", 2).apply()
        val intro = Robolectric.buildActivity(GameIntroActivity::class.java,
            Intent(app, GameIntroActivity::class.java).putExtra("id", 4)).setup().get()
        assertEquals("Words of a Feather", text(intro, R.id.game_title))
        assertEquals(app.getString(R.string.play), text(intro, R.id.start_game_button))
        val stars = listOf(R.id.pc_star1, R.id.pc_star2, R.id.pc_star3)
            .map { shadowOf(intro.findViewById<ImageView>(it).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.star, R.drawable.star, R.drawable.star_blank), stars)
        click(intro, R.id.start_game_button)
        // The main button plays the next level, 2 + 1 = 3.
        assertEquals(3, started(intro, WordsGame::class.java).getIntExtra("levelToPlay", 0))
        click(intro, R.id.level_1)
        // A passed level can be played again from the map.
        assertEquals(1, started(intro, WordsGame::class.java).getIntExtra("levelToPlay", 0))
        // A level above the next one is locked: it only shakes.
        click(intro, R.id.level_5)
        assertNull(shadowOf(intro).nextStartedActivity)
        click(intro, R.id.how_to_play_text_view)
        // The tutorial is given the level the main button would start, 3.
        assertEquals(3, started(intro, WordsTutorial::class.java).getIntExtra("levelToPlay", 0))
    }

    // ------------------------------------------------------------------ J11 tutorials (each also walked before its game below)

    @Test
    fun tutorialWrongAnswerKeepsTheStepAndCloseReturnsToMap() {
        val tutorial = Robolectric.buildActivity(WeighTutorial::class.java,
            Intent(app, WeighTutorial::class.java).putExtra("levelToPlay", 1)).setup().get()
        // The first click moves past the tutorial's opening text to its first question.
        click(tutorial, R.id.weigh_tutorial_next_button)
        assertEquals("1 + 2", text(tutorial, R.id.weigh_tutorial_question1))
        click(tutorial, R.id.weigh_tutorial_btn_red)
        TestSupport.advance(1000)
        // A wrong answer shows the wrong-answer message and keeps the same question.
        assertEquals(app.getString(R.string.weigh_tutorial_wrong), text(tutorial, R.id.weigh_tutorial_message1))
        assertEquals("1 + 2", text(tutorial, R.id.weigh_tutorial_question1))
        click(tutorial, R.id.weigh_tutorial_btn_blue)
        TestSupport.advance(1000)
        // The right answer moves on to the "try one more" message.
        assertEquals(app.getString(R.string.tutorial_try_one_more), text(tutorial, R.id.weigh_tutorial_message1))
        click(tutorial, R.id.weigh_tutorial_close)
        // Closing returns to the map of menu position 7, Weigh Station.
        assertEquals(7, started(tutorial, GameIntroActivity::class.java).getIntExtra("id", 0))
    }

    @Test
    fun mumbleTutorialRoundTwoTakesOnlyRed() {
        // Paused frames keep the tutorial's animations from running without the clock being moved.
        ShadowChoreographer.setPaused(true)
        val tutorial = Robolectric.buildActivity(MumbleTutorial::class.java,
            Intent(app, MumbleTutorial::class.java).putExtra("levelToPlay", 1)).setup().get()
        click(tutorial, R.id.mumble_tutorial_next_button)
        click(tutorial, R.id.mumble_tutorial_btn_blue)
        TestSupport.advance(1000)
        // After round 1 the tutorial shows its second word, starting with "W".
        assertEquals("W", text(tutorial, R.id.mumble_tutorial_letter1))
        // Blue, right in round 1, is wrong now: no answer mark flashes and the round stays.
        tutorial.findViewById<View>(R.id.mumble_tutorial_btn_blue).performClick()
        // The wrong click leaves the answer image hidden, and the plain performClick is used
        // because its return value is not asserted.
        assertEquals(View.INVISIBLE, tutorial.findViewById<View>(R.id.mumble_tutorial_response_image).visibility)
        click(tutorial, R.id.mumble_tutorial_btn_red)
        TestSupport.advance(1000)
        // The next button appears only after the right, red answer.
        assertEquals(View.VISIBLE, tutorial.findViewById<View>(R.id.mumble_tutorial_next_button).visibility)
    }

    // ------------------------------------------------------------------ J12-J17 the six games, J18 results

    @Test
    fun robotInspectorFromGamesTabToResults() {
        val token = login("robot.game@example.com")
        val game = startFromGamesTab(1, RobotTutorial::class.java, listOf(R.id.robot_tutorial_next_button_1,
            R.id.robot_tutorial_btn_blue, R.id.robot_tutorial_btn_red, R.id.robot_tutorial_next_button_1), RobotGame::class.java)
        // Waits out the game's start countdown before the first question can be answered.
        TestSupport.advance(4000)
        // robotsAreSame holds whether the two robots match, which makes blue the right answer.
        answer(game, R.id.robot_btn_blue, R.id.robot_btn_red, listOf(true, true, false, true)) { field(game, "robotsAreSame") }
        // Moving the clock 90 s lets the game's timer end it and start the results screen.
        TestSupport.advance(90_000)
        val post = next(game, PostGameActivity::class.java)
        // Three right and one wrong give a net score of 3 - 1 = 2.
        assertEquals(listOf("3", "1", "2"), results(post))
        assertEquals(listOf(100), GameType.RobotInspector.getTopScores(app))
        // Level 1 needs a net score of 0: passed, kept locally and on the server.
        assertEquals(1, GameType.RobotInspector.getMaxLevel(prefs))
        // The pass is also on the server, as level 1 of game 1.
        assertEquals(1, serverLevel(token, 1))
        // The finished game counts once in the server's total.
        assertEquals(1, TestSupport.me(token).getInt("total_games"))
        assertEquals("+2 Ability Score", text(post, R.id.ability_change_text))
        assertEquals("+6 Mental Fitness Score", text(post, R.id.category_change_text))
        assertEquals("Play Next Level", text(post, R.id.play_again_button))
        TestSupport.advance(1000)
        click(post, R.id.play_again_button)
        // "Play Next Level" restarts the same game at level 2.
        assertEquals(2, started(post, RobotGame::class.java).getIntExtra("levelToPlay", 0))
    }

    @Test
    fun wordsOfAFeatherFromGamesTabToResults() {
        val token = login("words.game@example.com")
        val game = startFromGamesTab(4, WordsTutorial::class.java, listOf(R.id.words_tutorial_next_button,
            R.id.words_tutorial_btn_blue, R.id.words_tutorial_btn_red, R.id.words_tutorial_next_button), WordsGame::class.java)
        TestSupport.advance(4000)
        answer(game, R.id.words_btn_blue, R.id.words_btn_red, listOf(true, true, true, false, true)) {
            // A word pair counts as related when its relation in the game's database is "YES".
            lookup("words_feather2.db", "SELECT relation FROM woafData WHERE word1 = ? AND word2 = ?",
                text(game, R.id.words_word1), text(game, R.id.words_word2)) == "YES"
        }
        TestSupport.advance(90_000)
        val post = next(game, PostGameActivity::class.java)
        // Four right and one wrong give a net score of 3.
        assertEquals(listOf("4", "1", "3"), results(post))
        assertEquals(listOf(75), GameType.WordsOfAFeather.getTopScores(app))
        // Words of a Feather is game 2 on the server.
        assertEquals(1, serverLevel(token, 2))
        assertEquals("+5 Verbal Score", text(post, R.id.category_change_text))
    }

    @Test
    fun weighStationFromGamesTabToResults() {
        val token = login("weigh.game@example.com")
        val game = startFromGamesTab(7, WeighTutorial::class.java, listOf(R.id.weigh_tutorial_next_button,
            R.id.weigh_tutorial_btn_blue, R.id.weigh_tutorial_btn_red, R.id.weigh_tutorial_next_button), WeighGame::class.java)
        // Weigh Station's countdown takes slightly longer than the others before answers are
        // taken.
        TestSupport.advance(4200)
        // A shorter gap of 300 ms is enough for this game to show its next pair.
        answer(game, R.id.weigh_btn_blue, R.id.weigh_btn_red, listOf(true, true, true, true), 300) {
            lookup("weigh_station4.db", "SELECT answer FROM wsData WHERE itemA = ? AND itemB = ?",
                text(game, R.id.weigh_question1), text(game, R.id.weigh_question2)) == "YES"
        }
        TestSupport.advance(90_000)
        val post = next(game, PostGameActivity::class.java)
        // Four right and none wrong give a net score of 4.
        assertEquals(listOf("4", "0", "4"), results(post))
        assertEquals(listOf(100), GameType.WeighStation.getTopScores(app))
        assertEquals(1, serverLevel(token, 4))
        assertEquals("+6 Quantitative Score", text(post, R.id.category_change_text))
    }

    @Test
    fun mumbleJumbleBelowThresholdFailsLevelOne() {
        val token = login("mumble.game@example.com")
        // Game 2 at level 2 unlocks Mumble Jumble, as the locked toast in the games tab test says.
        prefs.edit().putInt("2_level", 2).apply()
        val game = startFromGamesTab(5, MumbleTutorial::class.java, listOf(R.id.mumble_tutorial_next_button,
            R.id.mumble_tutorial_btn_blue, R.id.mumble_tutorial_btn_red, R.id.mumble_tutorial_next_button), MumbleGame::class.java)
        TestSupport.advance(4000)
        val letters = listOf(R.id.mumble_letter1, R.id.mumble_letter2, R.id.mumble_letter3, R.id.mumble_letter4)
        answer(game, R.id.mumble_btn_blue, R.id.mumble_btn_red, listOf(true, false, true, true, false), 300) {
            // The four shown letters are joined and lowercased to match the stored letters column.
            val shown = letters.joinToString("") { text(game, it) }.lowercase()
            // Only the first four stored letters are compared, through substr.
            lookup("mumble_jumble2.db", "SELECT isWord FROM mjData WHERE substr(letters, 1, 4) = ?", shown) == "YES"
        }
        TestSupport.advance(90_000)
        val post = next(game, PostGameActivity::class.java)
        // Three right and two wrong give a net score of 1, below the 4 level 1 needs.
        assertEquals(listOf("3", "2", "1"), results(post))
        assertEquals(listOf(50), GameType.MumbleJumble.getTopScores(app))
        // Level 1 needs a net score of 4: not passed, so no star and "Play Again".
        assertEquals(0, GameType.MumbleJumble.getMaxLevel(prefs))
        // The server keeps level 0 as well, so a failed game stores no pass anywhere.
        assertEquals(0, serverLevel(token, 5))
        assertEquals("Play Again", text(post, R.id.play_again_button))
        // The feedback names the net score needed.
        assertTrue(text(post, R.id.feedback_text).contains("4"))
    }

    @Test
    fun mumbleWordsAskedBeyondALevelsRowsGiveAllOfThem() {
        // Easy holds 60 non-words and 60 words; 130 asked for.
        var words: List<MJWord>? = null
        // The lookup runs on its own daemon thread, joined for at most 20 s, so a hang fails the
        // test instead of blocking the run.
        Thread { words = MJDatabaseHandler(app, null).findNumberOfWords(130, "Easy") }
            .apply { isDaemon = true; start() }.join(20_000)
        // All 120 distinct questions of the level come back, none repeated, though 130 were asked
        // for.
        assertEquals(120, words?.map { it.questionID }?.distinct()?.size)
        assertEquals(60, words!!.count { it.isWord == "YES" })
    }

    @Test
    fun infruitionFromGamesTabToResultsAfterTwentyRounds() {
        val token = login("fruit.game@example.com")
        // Game 4 (Weigh Station) at level 2 unlocks Infruition at row 8.
        prefs.edit().putInt("4_level", 2).apply()
        val game = startFromGamesTab(8, InfruitionTutorial::class.java, listOf(R.id.infruition_tutorial_next_button,
            R.id.infruition_tutorial_btn_blue, R.id.infruition_tutorial_btn_yellow, R.id.infruition_tutorial_next_button), InfruitionGame::class.java)
        TestSupport.advance(3800)
        val grid = game.findViewById<GridView>(R.id.fruit_grid)
        // Every fifth answer (indexes 4, 9, 14 and 19) is wrong, so 16 of the 20 are right.
        val pattern = List(20) { it % 5 != 4 }
        answer(game, R.id.infruition_btn_blue, R.id.infruition_btn_yellow, pattern, 800) {
            // The answer is taken from the fruits the grid shows; blue is right when non-lemons
            // outnumber lemons.
            val fruits = (0 until grid.adapter.count).mapNotNull { grid.adapter.getItem(it) as FruitIndex? }
            fruits.count { !it.isLemon } > fruits.count { it.isLemon }
        }
        // No clock jump is needed: the results screen opens after the twentieth round.
        val post = next(game, PostGameActivity::class.java)
        // 16 right and 4 wrong give a net score of 16 - 4 = 12.
        assertEquals(listOf("16", "4", "12"), results(post))
        assertEquals(listOf(550), GameType.Infruition.getTopScores(app))
        assertEquals(1, serverLevel(token, 3))
        assertEquals("+33 Quantitative Score", text(post, R.id.category_change_text))
    }

    @Test
    fun expertWitnessFromGamesTabToResultsWithATimedOutFace() {
        val token = login("expert.game@example.com")
        // Fast Friends is unlocked, and face group 0 is stored as the group played last time.
        prefs.edit().putInt("1_level", 2).putInt("expertWitnessFaceGroup", 0).apply()
        val game = startFromGamesTab(2, ExpertTutorial::class.java, listOf(R.id.expert_tutorial_next_button,
            R.id.expert_tutorial_next_button), ExpertGame::class.java)
        // The group played last time is left out, and the faces shown are those of the group now stored.
        val group = prefs.getInt("expertWitnessFaceGroup", 0)
        // Group 0, stored before the game, must not be picked again.
        assertTrue(group != 0)
        val faces: List<Int> = field(game, "faces")
        assertEquals(6, faces.size)
        // Each face's resource name starts with the group's letter from "abcde".
        assertTrue(faces.all { app.resources.getResourceEntryName(it).startsWith("abcde"[group]) })
        // Long enough for the game's opening phase to pass before its questions are answered.
        TestSupport.advance(24_000)
        val pattern = listOf(true, true, false, true, true, true, false, true, true, true)
        // isSuspect decides whether blue is right; the pattern gives 8 right and 2 wrong.
        answer(game, R.id.expert_btn_blue, R.id.expert_btn_red, pattern) { field(game, "isSuspect") }
        // The eleventh face is left to time out: one wrong answer, recorded once.
        TestSupport.advance(5_500)
        answer(game, R.id.expert_btn_blue, R.id.expert_btn_red, listOf(true)) { field(game, "isSuspect") }
        val answers = GameModel.question.answers.map { it as Map<*, *> }
        assertEquals(12, answers.size)
        // The two wrong clicks and the one timeout make 3 wrong answers, so the timeout is
        // recorded only once.
        assertEquals(3, answers.count { it["is_correct"] == false })
        // Every answer's question id falls in the block of 20 ids that belongs to the group shown.
        assertTrue(answers.all { ((it["game_question_id"] as Int) - 1568) / 20 == group })
        val post = next(game, PostGameActivity::class.java)
        // Nine right and three wrong give a net score of 6, above the 4 needed.
        assertEquals(listOf("9", "3", "6"), results(post))
        // Level 1 needs a net score of 4.
        assertEquals(1, GameType.FastFriends.getMaxLevel(prefs))
        // Fast Friends is game 6 on the server.
        assertEquals(1, serverLevel(token, 6))
    }

    @Test
    fun quitDialogResumesOrLeavesToMapDroppingTheAnswers() {
        val game = Robolectric.buildActivity(WeighGame::class.java,
            Intent(app, WeighGame::class.java).putExtra("levelToPlay", 1)).setup().get()
        TestSupport.advance(4200)
        click(game, R.id.weigh_btn_blue)
        // A single click records one answer in GameModel.question.
        assertEquals(1, GameModel.question.answers.size)
        click(game, R.id.weigh_close)
        val stay = ShadowDialog.getLatestDialog()
        assertTrue(stay.findViewById<Button>(R.id.resume_button).performClick())
        // Resume closes the dialog and the game goes on.
        assertFalse(stay.isShowing)
        click(game, R.id.weigh_close)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<Button>(R.id.quit_button).performClick())
        // Quitting returns to the map of position 7 (Weigh Station).
        assertEquals(7, started(game, GameIntroActivity::class.java).getIntExtra("id", 0))
        // The answers given before quitting are dropped.
        assertTrue(GameModel.question.answers.isEmpty())
        // The game's timer is stopped: it no longer ends the game on the results screen.
        TestSupport.advance(95_000)
        assertNull(shadowOf(game).nextStartedActivity)
    }

    // ------------------------------------------------------------------ J18 replays, J19 unlock pop-up

    private fun postGameIntent(position: Int, total: Int, correct: Int, level: Int) = Intent(app, PostGameActivity::class.java)
        .putExtra("gamePosition", position).putExtra("totalAttempts", total)
        .putExtra("correctAttempts", correct).putExtra("levelPlayed", level)

    /**
     * Builds the results screen directly, the way a finished game would start it, without playing
     * the game first.
     */
    private fun postGame(position: Int, total: Int, correct: Int, level: Int): PostGameActivity =
        Robolectric.buildActivity(PostGameActivity::class.java, postGameIntent(position, total, correct, level)).setup().get()

    @Test
    fun passingLevelTwoShowsUnlockPopUpAndFailedReplayLeadsToMap() {
        login("unlock.popup@example.com")
        // Level 1 of game 1 is already passed, so level 2 is the one being played.
        prefs.edit().putInt("1_level", 1).apply()
        // 11 of 12 right leaves 1 wrong, so the net score is 11 - 1 = 10.
        val passed = postGame(1, 12, 11, 2)
        results(passed)
        // Meeting level 2's threshold raises the stored level to 2.
        assertEquals(2, GameType.RobotInspector.getMaxLevel(prefs))
        // The unlock pop-up appears only after its 2.5 s delay.
        TestSupport.advance(2600)
        val popUp = ShadowDialog.getLatestDialog()
        assertTrue(popUp.findViewById<TextView>(R.id.title_text_view).text.isNotEmpty())
        assertTrue(popUp.findViewById<Button>(R.id.main_cta_button).performClick())
        // The pop-up's main button opens the map of position 2, the game just unlocked.
        assertEquals(2, started(passed, GameIntroActivity::class.java).getIntExtra("id", 0))
        // Replaying level 2 below its threshold (10) keeps the level and sends the player to the map.
        val replay = postGame(1, 10, 5, 2)
        assertEquals("Game Map", text(replay, R.id.play_again_button))
        // A failed replay never lowers a level already passed.
        assertEquals(2, GameType.RobotInspector.getMaxLevel(prefs))
        TestSupport.advance(1000)
        click(replay, R.id.play_again_button)
        // "Game Map" goes back to the played game's own map, position 1.
        assertEquals(1, started(replay, GameIntroActivity::class.java).getIntExtra("id", 0))
    }

    @Test
    fun resultsLeftAndRecreatedKeepTheirPassSendOnceAndShowThePopUpOnReturn() {
        login("results.again@example.com")
        prefs.edit().putInt("1_level", 1).apply()
        // Kept as a controller so the same screen can be paused, stopped and recreated.
        val controller = Robolectric.buildActivity(PostGameActivity::class.java, postGameIntent(1, 12, 11, 2)).setup()
        results(controller.get())
        // Left before the pop-up's 2.5 s: it waits for the screen to come back.
        controller.pause().stop()
        TestSupport.advance(2600)
        // No pop-up is added while the screen is stopped.
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is PlayerGuideView })
        controller.start().resume()
        // Rotated: the pass, its one star row and the score already sent stay as they were.
        controller.recreate()
        val post = controller.get()
        // No queued "games" keys means the score was sent and was not stored again by the
        // recreated screen.
        assertEquals(0, Paper.book().allKeys.count { it.startsWith("games") })
        assertEquals("Play Next Level", text(post, R.id.play_again_button))
        // The recreated screen adds its star row only once.
        assertEquals(1, post.supportFragmentManager.fragments.count { it is StarFragment })
        TestSupport.advance(2600)
        // The pop-up that waited appears once, after the recreated screen's own delay.
        assertEquals(1, post.supportFragmentManager.fragments.count { it is PlayerGuideView })
    }

    @Test
    fun playerCardWalkthroughRunsAfterTheScreenIsRecreated() {
        // Recreated before any click, so the walkthrough has to work on the new screen.
        val controller = Robolectric.buildActivity(ProgressReportActivity::class.java).setup()
        controller.recreate()
        val report = controller.get()
        click(report, R.id.explainer_view)
        val decor = report.window.decorView as android.view.ViewGroup
        // The walkthrough's FancyShowCaseView is added on top as the decor's last child.
        assertTrue(decor.getChildAt(decor.childCount - 1) is FancyShowCaseView)
    }

    // ------------------------------------------------------------------ J48 offline score queue

    @Test
    fun scoreQueuedWhileServerUnreachableIsSentWithTheNextGame() {
        val token = login("offline.queue@example.com")
        // Nothing answers on port 9, so every request fails with a connection error.
        Utility.apiURL = "http://localhost:9"
        postGame(4, 10, 8, 1)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The connection toast is the only sign of the failed upload shown here.
        assertEquals("We're having trouble connecting to the internet. Please check your connection.", ShadowToast.getTextOfLatestToast())
        // The failed score stays in the Paper queue under a "games" key.
        assertEquals(1, Paper.book().allKeys.count { it.startsWith("games") })
        assertEquals(0, TestSupport.me(token).getInt("total_games"))
        TestSupport.startServer()
        // The next game's upload also sends the queued score.
        results(postGame(7, 4, 4, 1))
        // Both games now count on the server.
        assertEquals(2, TestSupport.me(token).getInt("total_games"))
        // The queued Words of a Feather score (8 of 10 right, net 6) passed level 1 of game 2.
        assertEquals(1, serverLevel(token, 2))
        assertEquals(0, Paper.book().allKeys.count { it.startsWith("games") })
    }

    @Test
    fun scoreStoredWhileAnEarlierUploadIsUnansweredIsKept() {
        login("queue.pending@example.com")
        // Only create() runs, so this screen's upload is started and not yet answered.
        Robolectric.buildActivity(PostGameActivity::class.java, postGameIntent(1, 10, 8, 1)).create()
        // The next game's score is stored before that upload is answered, and its own upload fails.
        Utility.apiURL = "http://localhost:9"
        Robolectric.buildActivity(PostGameActivity::class.java, postGameIntent(4, 10, 8, 1)).create()
        // Waits until two toasts have been shown before the queue is counted.
        TestSupport.waitFor { ShadowToast.shownToastCount() == 2 }
        // One queued score is kept, not overwritten or removed by the other upload.
        assertEquals(1, Paper.book().allKeys.count { it.startsWith("games") })
    }

    @Test
    fun homeFromResultsWhileOfflineKeepsTheSessionAndTheQueuedScore() {
        login("offline.home@example.com")
        Utility.apiURL = "http://localhost:9"
        // The score is queued while offline, as in the test above.
        val post = postGame(4, 10, 8, 1)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        click(post, R.id.home_button)
        // The home button's intent is used to build the home screen, as the app would start it.
        val main = Robolectric.buildActivity(MainActivity::class.java, started(post, MainActivity::class.java)).setup().get()
        // Stops waiting as soon as the menu is built or the home screen starts another screen.
        TestSupport.waitFor { main.supportFragmentManager.backStackEntryCount >= 2 || shadowOf(main).peekNextStartedActivity() != null }
        // A started screen here would mean the home screen sent the user away, e.g. to log in
        // again.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(prefs.getBoolean("loggedIn", false))
        // Going home keeps the queued score for a later upload.
        assertEquals(1, Paper.book().allKeys.count { it.startsWith("games") })
    }
}
