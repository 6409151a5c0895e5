/*
 * Shows the pre-game screen for one game, picked by the "id" intent extra, with a level map, star
 * rating, five level buttons and a play button. onCreate reads the id and preferences, logs a view
 * event, works out whether the player has played before, then builds the view. The stored max
 * level for the game drives most of the screen: which levels are unlocked, which map image loads,
 * where the level markers sit and which level the play button starts. Play buttons get wired only
 * once a user profile is in memory or fetched with stored tokens; otherwise the user is logged out
 * and sent to the login screen.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.facebook.login.LoginManager
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_game_intro.*

import org.json.JSONObject

class GameIntroActivity : AppCompatActivity() {
    private lateinit var mixpanel: MixpanelAPI

    private lateinit var prefs: SharedPreferences

    /**
     * Set by checkIfLaunched and read later by setupPlayButtons and the start button's click
     * handler, so it must be set before setupView runs.
     */
    private var hasLaunched: Boolean = false

    /**
     * Stays 0 when the activity was started without extras, and is then passed to getGameFrom as
     * is.
     */
    private var gameId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_intro)

        setupVariables()
        var gameType = GameType.None.getGameFrom(gameId)

        mixpanel.track("View Pre-Game Screen", JSONObject().put("Game", gameType.title))

        // This order matters: setupView can call setupPlayButtons, which reads hasLaunched, so
        // checkIfLaunched has to run first.
        checkIfLaunched(gameType)
        setupView(gameType)
    }

    private fun setupVariables() {
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

        val extras = intent.extras
        if (extras != null) {
            // Bundle.getInt returns 0 when the "id" key is absent.
            gameId = extras.getInt("id")
        }
    }

    private fun checkIfLaunched(gameType: GameType) {
        // True when the game has any saved top scores or a stored max level above zero.
        hasLaunched = gameType.getTopScores(applicationContext).size > 0 || gameType.getMaxLevel(prefs) > 0
    }

    private fun setupView(gameType: GameType) {
        val gameIcon = findViewById<ImageView>(R.id.game_image)
        gameIcon.setImageResource(gameType.gameLogo)

        val gameTitle = findViewById<TextView>(R.id.game_title)
        gameTitle.text = gameType.title

        val fragment = StarFragment.newInstance(gameType.getMaxLevel(prefs).toFloat(), true)
        supportFragmentManager
                .beginTransaction()
                .add(R.id.stars_container, fragment)
                .commit()

        val requestOptions = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(32))

        // Loads the map for the next level to play, capped at 5: a max level of 2 loads map 3, and
        // a max level of 5 loads map 5.
        var mapImage = if (gameType.getMaxLevel(prefs) == 5) {
            gameType.getNewMap(5)
        } else {
            gameType.getNewMap(gameType.getMaxLevel(prefs) + 1)
        }

        Glide.with(this)
                .load(mapImage)
                .apply(requestOptions)
                .into(findViewById<ImageView>(R.id.level_map))

        // Map height follows the screen width to keep the map's aspect ratio
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The height is derived from the screen width less 44 pixels. For example, a
        // 1080-pixel-wide screen gives 1036 * 2.1325 = 2209.27, which truncates to a height of
        // 2209.
        val screenWidth = displayMetrics.widthPixels - 44
        findViewById<ImageView>(R.id.level_map).layoutParams.height = (screenWidth * 2.1325).toInt()
        findViewById<ImageView>(R.id.level_map).requestLayout()

        setupLevelGuidelines(gameType)
        setupLevelButtons(gameType)

        // For max levels 0 and 1 the scroll view jumps to the bottom. Posting defers the scroll
        // until after layout, so the scroll range already includes the resized map.
        if (gameType.getMaxLevel(prefs) < 2) {
            map_scroll_view.post { map_scroll_view.fullScroll(View.FOCUS_DOWN) }
        }

        if (userProfileExists()) {
            setupPlayButtons(gameType)
        } else {
            // If no profile is in memory, it is fetched with the stored tokens, and the play
            // buttons are wired only in the success callback. A failed fetch or a missing token
            // logs the user out. Until the callback runs, the start button has no click listener.
            if (prefs.contains("userToken") && prefs.contains("refreshToken")) {
                Utility.getUserProfile(prefs.getString("userToken","")!!, prefs.getString("refreshToken","")!!, prefs) { success ->
                    if (success) {
                        setupPlayButtons(gameType)
                    } else {
                        logOut()
                    }
                }
            } else {
                logOut()
            }
        }

    }

    private fun setupPlayButtons(gameType: GameType) {
        // Regular play applies if the game was launched before or the user's ability score is
        // positive; otherwise the first-play layout is used.
        if (hasLaunched || Utility.myUser!!.userProfile.abilityScore!! > 0) {
            setupForRegularPlay(gameType)
        } else {
            setupForFirstPlay()
        }

        setupOnClick(gameType)
    }

    private fun setupForFirstPlay() {
        // On first play, the main button is relabeled to start the tutorial, and the separate
        // how-to-play link is hidden because it would do the same thing.
        start_game_button.setText(R.string.how_to_play)
        how_to_play_text_view.visibility = View.INVISIBLE
    }

    private fun setupForRegularPlay(gameType: GameType) {
        start_game_button.setText(R.string.play)
        // The tutorial opens at the next level, max level + 1, which startTutorial caps at 5.
        how_to_play_text_view.setOnClickListener { view ->
            startTutorial(gameType, gameType.getMaxLevel(prefs) + 1)
        }
    }

    /**
     * Places the five level markers on the map by setting ConstraintLayout guideline percents for
     * each game. Horizontal guidelines are fractions of the height from the top, and vertical ones
     * are fractions of the width from the left. Game types not listed keep the layout's default
     * positions.
     */
    private fun setupLevelGuidelines(gameType: GameType) {
        when (gameType) {
            GameType.RobotInspector -> {
                level_1_horiz_guideline.setGuidelinePercent(0.82f)
                level_1_vert_guideline.setGuidelinePercent(0.3f)

                level_2_horiz_guideline.setGuidelinePercent(0.6f)
                level_2_vert_guideline.setGuidelinePercent(0.5f)

                level_3_horiz_guideline.setGuidelinePercent(0.42f)
                level_3_vert_guideline.setGuidelinePercent(0.59f)

                level_4_horiz_guideline.setGuidelinePercent(0.28f)
                level_4_vert_guideline.setGuidelinePercent(0.72f)

                level_5_horiz_guideline.setGuidelinePercent(0.20f)
                level_5_vert_guideline.setGuidelinePercent(0.18f)
            }
            GameType.MumbleJumble -> {
                level_1_horiz_guideline.setGuidelinePercent(0.81f)
                level_1_vert_guideline.setGuidelinePercent(0.42f)

                level_2_horiz_guideline.setGuidelinePercent(0.68f)
                level_2_vert_guideline.setGuidelinePercent(0.87f)

                level_3_horiz_guideline.setGuidelinePercent(0.44f)
                level_3_vert_guideline.setGuidelinePercent(0.02f)

                level_4_horiz_guideline.setGuidelinePercent(0.24f)
                level_4_vert_guideline.setGuidelinePercent(0.2f)

                level_5_horiz_guideline.setGuidelinePercent(0.08f)
                level_5_vert_guideline.setGuidelinePercent(0.79f)
            }
            GameType.WordsOfAFeather -> {
                // Only one horizontal guideline moves, picked by the max level. For example, a max
                // level of 2 moves level 3's marker to 0.39, and every other guideline keeps its
                // layout value. A max level outside 0 to 5 changes nothing.
                when (gameType.getMaxLevel(prefs)) {
                    0, 1 -> {
                        level_2_horiz_guideline.setGuidelinePercent(0.54f)
                    }
                    2 -> {
                        level_3_horiz_guideline.setGuidelinePercent(0.39f)
                    }
                    3 -> {
                        level_4_horiz_guideline.setGuidelinePercent(0.18f)
                    }
                    4, 5 -> {
                        level_5_horiz_guideline.setGuidelinePercent(0.09f)
                    }
                }
            }
            GameType.WeighStation -> {
                level_1_horiz_guideline.setGuidelinePercent(0.82f)
                level_1_vert_guideline.setGuidelinePercent(0.18f)

                level_2_horiz_guideline.setGuidelinePercent(0.65f)
                level_2_vert_guideline.setGuidelinePercent(0.69f)

                level_3_horiz_guideline.setGuidelinePercent(0.51f)
                level_3_vert_guideline.setGuidelinePercent(0.18f)

                level_4_horiz_guideline.setGuidelinePercent(0.30f)
                level_4_vert_guideline.setGuidelinePercent(0.71f)

                level_5_horiz_guideline.setGuidelinePercent(0.12f)
                level_5_vert_guideline.setGuidelinePercent(0.27f)
            }
            GameType.FastFriends -> {
                level_1_horiz_guideline.setGuidelinePercent(0.86f)

                level_2_horiz_guideline.setGuidelinePercent(0.65f)
                level_2_vert_guideline.setGuidelinePercent(0.27f)

                level_3_horiz_guideline.setGuidelinePercent(0.46f)
                level_3_vert_guideline.setGuidelinePercent(0.58f)

                level_5_vert_guideline.setGuidelinePercent(0.37f)
            }
            GameType.Infruition -> {
                level_1_horiz_guideline.setGuidelinePercent(0.81f)
                level_1_vert_guideline.setGuidelinePercent(0.2f)

                level_2_horiz_guideline.setGuidelinePercent(0.64f)
                level_2_vert_guideline.setGuidelinePercent(0.31f)

                level_3_horiz_guideline.setGuidelinePercent(0.50f)
                level_3_vert_guideline.setGuidelinePercent(0.5f)

                level_4_horiz_guideline.setGuidelinePercent(0.37f)
                level_4_vert_guideline.setGuidelinePercent(0.61f)

                level_5_horiz_guideline.setGuidelinePercent(0.2f)
                level_5_vert_guideline.setGuidelinePercent(0.07f)

                // After all five markers are placed, this overrides the height of the next level's
                // marker. For example, a max level of 3 moves level 4 from 0.37 up to 0.32.
                when (gameType.getMaxLevel(prefs)) {
                    0, 1 -> {
                        level_2_horiz_guideline.setGuidelinePercent(0.59f)
                    }
                    2 -> {
                        level_3_horiz_guideline.setGuidelinePercent(0.45f)
                    }
                    3 -> {
                        level_4_horiz_guideline.setGuidelinePercent(0.32f)
                    }
                    4, 5 -> {
                        level_5_horiz_guideline.setGuidelinePercent(0.15f)
                    }
                }
            }
            else -> {

            }
        }
    }

    private fun setupLevelButtons(gameType: GameType) {
        val levels = arrayListOf<ImageView>(
                level_1, level_2, level_3, level_4, level_5
        )
        // Holds locked images for levels 2 to 5 only, so it is read at index - 1.
        val locked = arrayListOf<Int>(
                R.drawable.level2locked,
                R.drawable.level3locked,
                R.drawable.level4locked,
                R.drawable.level5locked
        )

        for (index in levels.indices) {
            // Levels up to max level + 1 are playable. With a max level of 2, indices 0 to 2
            // (levels 1 to 3) open a game or tutorial, while levels 4 and 5 get locked images and
            // a shake on tap.
            if (index > gameType.getMaxLevel(prefs)) {
                levels[index].setImageResource(locked[index - 1])
                levels[index].setOnClickListener {
                    // Each shake moves the view 5 pixels either side horizontally over 70 ms and
                    // runs three times in all, one run plus two repeats. Because fillAfter is set,
                    // the view keeps its final offset.
                    val shake = TranslateAnimation(-5f, 5f, 0f, 0f)
                    shake.apply {
                        duration = 70
                        repeatCount = 2
                        fillAfter = true
                    }
                    levels[index].startAnimation(shake)
                }
            } else {
                // A player with no completed level who taps level 1 gets the tutorial instead of
                // the game.
                if (gameType.getMaxLevel(prefs) == 0 && index == 0) {
                    levels[index].setOnClickListener { startTutorial(gameType, index + 1) }
                } else {
                    levels[index].setOnClickListener { startGame(gameType, index + 1) }
                }
            }
        }

        // The button at index maxLevel is the next level to play, and it pulses between 100% and
        // 120% around its center. A max level of 5 means all levels are done, so no button pulses.
        if (gameType.getMaxLevel(prefs) < levels.size) {
            val shine = levels[gameType.getMaxLevel(prefs)]
            val scaleAnimation = ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimation.apply {
                duration = 1000
                repeatCount = ScaleAnimation.INFINITE
                repeatMode = ScaleAnimation.REVERSE
            }
            shine.startAnimation(scaleAnimation)
        }
    }

    private fun logOut() {
        // Clears the login state, signs out of Facebook if that was the login method, wipes the
        // preferences, the Paper store and the cached user objects, and records the log-out in
        // analytics.
        prefs.edit().remove("loggedIn").apply()
        if (prefs.getString("LoginInfo","") == "Facebook") {
            LoginManager.getInstance().logOut()
        }
        // The device token is read before clearPrefs and written back afterwards, so it is the one
        // preference that survives logout.
        val token = prefs.getString("device_token","")
        Utility.clearPrefs(prefs)
        Paper.init(applicationContext)
        Paper.book().destroy()
        Utility.myUser = null
        Utility.prefs = null
        Utility.socialObject = null
        mixpanel.track("Log Out")
        mixpanel.people.set("Is Logged In", false)

        prefs.edit().putString("device_token", token).apply()

        val intent = Intent(applicationContext, LoginSignupActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP only clears this activity if the login screen is already in the
        // back stack, and nothing here calls finish().
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun userProfileExists(): Boolean {
        return Utility.myUser != null
    }

    private fun setupOnClick(gameType: GameType) {
        back_arrow.setOnClickListener { onBackPressed() }
        start_game_button.setOnClickListener {
            // This repeats the check from setupPlayButtons but evaluates it at click time. It
            // starts the next level, max level + 1, which is capped at 5.
            if (hasLaunched || Utility.myUser!!.userProfile.abilityScore!! > 0) {
                startGame(gameType, gameType.getMaxLevel(prefs) + 1)
            } else {
                startTutorial(gameType, gameType.getMaxLevel(prefs) + 1)
            }
        }
    }

    private fun startGame(gameType: GameType, level: Int) {
        var levelReal = level
        // When all five levels are done, the next level works out to 6. It is capped so that level
        // 5 replays instead.
        if (level == 6) {
            levelReal = 5
        }
        // Any game type not listed falls back to MainActivity, and the level extra is still
        // attached.
        var intent = when (gameType) {
            GameType.MumbleJumble -> Intent(applicationContext, MumbleGame::class.java)
            GameType.FastFriends -> Intent(applicationContext, ExpertGame::class.java)
            GameType.RobotInspector -> Intent(applicationContext, RobotGame::class.java)
            GameType.WordsOfAFeather -> Intent(applicationContext, WordsGame::class.java)
            GameType.WeighStation -> Intent(applicationContext, WeighGame::class.java)
            GameType.Infruition -> Intent(applicationContext, InfruitionGame::class.java)
            else -> Intent(applicationContext, MainActivity::class.java)
        }
        intent.putExtra("levelToPlay", levelReal)

        startActivity(intent)
    }

    private fun startTutorial(gameType: GameType, level: Int) {
        var levelReal = level
        if (level == 6) {
            levelReal = 5
        }
        var intent = when (gameType) {
            GameType.RobotInspector -> Intent(applicationContext, RobotTutorial::class.java)
            GameType.MumbleJumble ->  Intent(applicationContext, MumbleTutorial::class.java)
            GameType.WeighStation ->  Intent(applicationContext, WeighTutorial::class.java)
            GameType.WordsOfAFeather ->  Intent(applicationContext, WordsTutorial::class.java)
            GameType.FastFriends ->   Intent(applicationContext, ExpertTutorial::class.java)
            GameType.Infruition -> Intent(applicationContext, InfruitionTutorial::class.java)
            else -> Intent(applicationContext, MainActivity::class.java)
        }
        intent.putExtra("levelToPlay", levelReal)

        // Only tutorial starts are tracked here; startGame sends no analytics event.
        mixpanel.track("Started Game Tutorial", JSONObject().put("Game", gameType.title))

        startActivity(intent)
    }
}
