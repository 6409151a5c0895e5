/*
 * Runs a timed same-or-different matching game: a deck of robot image id pairs is built for the
 * chosen level, the answer buttons slide in, a short countdown runs, and then pairs are shown one
 * at a time until the 90-second timer or the deck runs out. Each answer is recorded in
 * GameModel.question, counted, and fed into the level progress bar. isPlaying guards against
 * leaving twice: endGame, the quit dialog and onPause clear it before starting another activity,
 * and onPause only redirects while it is still true. Where the player goes after quitting, pausing
 * or finishing depends on partOfOnboarding, read from the launching intent's extras.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.mixpanel.android.mpmetrics.MixpanelAPI
import kotlinx.android.synthetic.main.activity_robot_game.*
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Activity that keeps all round state in plain fields; nothing is saved in a Bundle, and pausing
 * mid-round abandons the round through onPause.
 */
class RobotGame : AppCompatActivity() {

    private lateinit var mixpanel: MixpanelAPI
    private lateinit var prefs: SharedPreferences
    /**
     * Decremented on each game-timer tick before it is displayed, so the first value shown is 90.
     */
    private var gameTimeNumber = 91
    /**
     * Decremented on each countdown tick before it is displayed, so the first value shown is 3.
     */
    private var countdownNumber = 4
    /**
     * True when both ids of the shown pair resolve to the same drawable; it decides which button
     * counts as correct.
     */
    private var robotsAreSame = false
    /**
     * Overwritten by pickRobot for each shown pair and passed to GameModel.question.endQuestion
     * when the player answers.
     */
    private var questionID = 1418
    /**
     * Together with numberOfAttempts, gives the score 2 * correct - attempts used by
     * updateProgressBar.
     */
    private var correctAttempts = 0
    private var numberOfAttempts = 0
    /**
     * Set from the intent extras; when true, the progress bar is hidden and quitting, pausing and
     * finishing all lead to OnboardingActivity.
     */
    private var partOfOnboarding = false
    /**
     * Stays true until the round ends or is abandoned; onPause and the countdown start both check
     * it.
     */
    private var isPlaying = true
    /**
     * Deck for this round, filled by setupRobots; pickRobot removes each pair it shows, and
     * processResponse ends the game once it is empty.
     */
    private var robots = ArrayList<Pair<Int,Int>>()
    private var countdown : BetterTimer? = null
    private var gameTimer : BetterTimer? = null
    /**
     * Two-character slice of the last shown first id; it starts empty, so the first draw never
     * counts as a repeat.
     */
    private var currentRobotFamily: String = ""
    /**
     * Defaults to 1 without a "levelToPlay" extra; it selects the pools in setupRobots and is sent
     * to the progress bar and the finishing screen.
     */
    private var currentLevel = 1

    /**
     * Each pair here holds one id twice, so every pair taken from this list is answered with the
     * blue button.
     */
    private var robotsSame = arrayListOf(
            Pair(40603, 40603),
            Pair(40608, 40608),
            Pair(40511, 40511),
            Pair(40503, 40503),
            Pair(40506, 40506),
            Pair(40410, 40410),
            Pair(40502, 40502),
            Pair(40407, 40407),
            Pair(40406, 40406),
            Pair(40404, 40404),
            Pair(40405, 40405),
            Pair(40402, 40402),
            Pair(40309, 40309),
            Pair(40202, 40202),
            Pair(40102, 40102),
            Pair(41016, 41016),
            Pair(40211, 40211),
            Pair(40306, 40306),
            Pair(40104, 40104),
            Pair(41017, 41017),
            Pair(40920, 40920),
            Pair(41011, 41011),
            Pair(41019, 41019),
            Pair(40816, 40816),
            Pair(40817, 40817),
            Pair(40804, 40804),
            Pair(40717, 40717),
            Pair(40716, 40716),
            Pair(40719, 40719),
            Pair(40720, 40720),
            Pair(40611, 40611),
            Pair(40618, 40618),
            Pair(40619, 40619),
            Pair(40620, 40620),
            Pair(40712, 40712),
            Pair(40713, 40713),
            Pair(40714, 40714),
            Pair(40916, 40916),
            Pair(40917, 40917),
            Pair(40918, 40918),
            Pair(40818, 40818),
            Pair(40819, 40819),
            Pair(40820, 40820),
            Pair(41003, 41003),
            Pair(40912, 40912),
            Pair(41008, 41008),
            Pair(41014, 41014),
            Pair(40302, 40302),
            Pair(40105, 40105),
            Pair(40808, 40808),
            Pair(40106, 40106),
            Pair(40813, 40813),
            Pair(40814, 40814),
            Pair(40711, 40711),
            Pair(40902, 40902),
            Pair(40907, 40907),
            Pair(41015, 41015),
            Pair(41018, 41018),
            Pair(41020, 41020),
            Pair(40914, 40914),
            Pair(40915, 40915),
            Pair(40811, 40811),
            Pair(40204, 40204),
            Pair(40209, 40209),
            Pair(41012, 41012),
            Pair(40208, 40208),
            Pair(40908, 40908),
            Pair(40909, 40909),
            Pair(40807, 40807),
            Pair(41004, 41004),
            Pair(40709, 40709),
            Pair(40614, 40614),
            Pair(40615, 40615),
            Pair(40616, 40616),
            Pair(40617, 40617),
            Pair(40704, 40704),
            Pair(40911, 40911),
            Pair(40904, 40904),
            Pair(40613, 40613),
            Pair(40610, 40610),
            Pair(40710, 40710),
            Pair(41010, 41010),
            Pair(40815, 40815),
            Pair(40705, 40705),
            Pair(40205, 40205)
    )

    /**
     * Pool of pairs with two different ids, answered with the red button; setupRobots replaces it
     * for levels 3 to 5 and removes each pair it draws.
     */
    private var robotsDiff = arrayListOf(
            Pair(40601, 40602),
            Pair(40601, 40604),
            Pair(40601, 40607),
            Pair(40601, 40611),
            Pair(40601, 40616),
            Pair(40602, 40603),
            Pair(40602, 40608),
            Pair(40602, 40613),
            Pair(40602, 40614),
            Pair(40602, 40618),
            Pair(40603, 40605),
            Pair(40603, 40610),
            Pair(40603, 40615),
            Pair(40604, 40608),
            Pair(40604, 40609),
            Pair(40605, 40606),
            Pair(40605, 40619),
            Pair(40606, 40610),
            Pair(40606, 40620),
            Pair(40607, 40618),
            Pair(40608, 40610),
            Pair(40609, 40616),
            Pair(40610, 40614),
            Pair(40611, 40614),
            Pair(40613, 40617),
            Pair(40617, 40619),
            Pair(40701, 40714),
            Pair(40701, 40717),
            Pair(40702, 40717),
            Pair(40703, 40711),
            Pair(40704, 40708),
            Pair(40705, 40707),
            Pair(40705, 40715),
            Pair(40706, 40719),
            Pair(40707, 40711),
            Pair(40708, 40715),
            Pair(40709, 40711),
            Pair(40710, 40719),
            Pair(40711, 40714),
            Pair(40714, 40715),
            Pair(40714, 40719),
            Pair(40801, 40802),
            Pair(40801, 40808),
            Pair(40801, 40817),
            Pair(40802, 40817),
            Pair(40803, 40816),
            Pair(40803, 40820),
            Pair(40804, 40819),
            Pair(40805, 40817),
            Pair(40806, 40813),
            Pair(40807, 40815),
            Pair(40808, 40809),
            Pair(40809, 40816),
            Pair(40809, 40819),
            Pair(40811, 40815),
            Pair(40812, 40816),
            Pair(40814, 40815),
            Pair(40815, 40817),
            Pair(40817, 40819),
            Pair(40901, 40911),
            Pair(40901, 40916),
            Pair(40902, 40914),
            Pair(40903, 40907),
            Pair(40903, 40920),
            Pair(40904, 40907),
            Pair(40905, 40908),
            Pair(40905, 40918),
            Pair(40906, 40915),
            Pair(40907, 40916),
            Pair(40908, 40909),
            Pair(40909, 40913),
            Pair(40909, 40918),
            Pair(40911, 40912),
            Pair(40912, 40915),
            Pair(40913, 40918),
            Pair(40915, 40919),
            Pair(40918, 40919),
            Pair(41001, 41012),
            Pair(41002, 41003),
            Pair(41002, 41016),
            Pair(41003, 41004),
            Pair(41003, 41005),
            Pair(41004, 41007),
            Pair(41004, 41011),
            Pair(41005, 41011),
            Pair(41006, 41008),
            Pair(41007, 41008),
            Pair(41007, 41018),
            Pair(41008, 41017),
            Pair(41009, 41011),
            Pair(41010, 41016),
            Pair(41011, 41015),
            Pair(41012, 41015),
            Pair(41013, 41017),
            Pair(41014, 41018),
            Pair(41018, 41020),
            Pair(40102, 40106),
            Pair(40102, 40108),
            Pair(40103, 40106),
            Pair(40103, 40105),
            Pair(40104, 40112),
            Pair(40105, 40113),
            Pair(40107, 40109),
            Pair(40107, 40112),
            Pair(40108, 40113),
            Pair(40110, 40113),
            Pair(40110, 40114),
            Pair(40113, 40114),
            Pair(40101, 40109),
            Pair(40202, 40208),
            Pair(40202, 40209),
            Pair(40203, 40212),
            Pair(40203, 40210),
            Pair(40204, 40211),
            Pair(40205, 40206),
            Pair(40205, 40212),
            Pair(40206, 40211),
            Pair(40207, 40212),
            Pair(40207, 40213),
            Pair(40208, 40214),
            Pair(40211, 40213),
            Pair(40201, 40204),
            Pair(40302, 40306),
            Pair(40302, 40312),
            Pair(40303, 40305),
            Pair(40303, 40311),
            Pair(40304, 40306),
            Pair(40305, 40313),
            Pair(40306, 40312),
            Pair(40307, 40308),
            Pair(40307, 40314),
            Pair(40309, 40310),
            Pair(40310, 40311),
            Pair(40312, 40313),
            Pair(40301, 40302),
            Pair(40301, 40314),
            Pair(40402, 40413),
            Pair(40402, 40405),
            Pair(40402, 40409),
            Pair(40403, 40406),
            Pair(40403, 40414),
            Pair(40404, 40412),
            Pair(40405, 40407),
            Pair(40406, 40413),
            Pair(40407, 40412),
            Pair(40408, 40410),
            Pair(40409, 40410),
            Pair(40410, 40412),
            Pair(40412, 40413),
            Pair(40401, 40410),
            Pair(40401, 40404),
            Pair(40502, 40506),
            Pair(40502, 40512),
            Pair(40503, 40506),
            Pair(40503, 40511),
            Pair(40504, 40510),
            Pair(40505, 40508),
            Pair(40506, 40511),
            Pair(40507, 40512),
            Pair(40508, 40513),
            Pair(40510, 40511),
            Pair(40512, 40514),
            Pair(40501, 40505),
            Pair(40501, 40510),
            Pair(40501, 40514)
    )

    /**
     * Stays empty unless the level is 3; setupRobots then draws from it before robotsDiff.
     */
    private var mediumRobotsDiff = ArrayList<Pair<Int, Int>>()


    /**
     * Order matters: the deck must exist before any pair is picked, and the views must be parked
     * off-screen before animateIntoView slides them back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_robot_game)

        // Lowers Glide's memory use while many robot drawables are loaded; endGame clears Glide's
        // memory when the round ends.
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        prefs =  getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

        val props = JSONObject()
        props.put("Game", "Robot Inspector")
        mixpanel.track("Started Game", props)

        // Without extras the defaults stay in force: level 1, not part of onboarding.
        val extras = intent.extras
        if (extras != null) {
            partOfOnboarding = extras.getBoolean("partOfOnboarding", false)
            currentLevel = extras.getInt("levelToPlay", 1)
            println("Playing level $currentLevel")
        }

        if (partOfOnboarding) {
            // INVISIBLE keeps the bar's layout space, so the rest of the screen does not shift
            // during onboarding.
            level_progress_ri.visibility = View.INVISIBLE
        }

        println()
        setupRobots()
        setupInitialAnimationFrames()
        animateIntoView()
        setupButtons()
        setupClose()
    }

    /**
     * Back opens the same confirmation as the close button, so leaving always passes through the
     * timer cleanup in quitDialog.
     */
    override fun onBackPressed() {
        quitDialog()
    }

    /**
     * Leaving the screen mid-round abandons it: timers stop, recorded answers are dropped and the
     * player returns to the intro or onboarding screen. Because endGame and quitDialog clear
     * isPlaying first, their own navigation does not trigger a second redirect.
     */
    override fun onPause() {
        super.onPause()
        if (isPlaying) {
            var intent = Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.RobotInspector.getPositionFromGame())
            if (partOfOnboarding) {
                intent = Intent(applicationContext, OnboardingActivity::class.java).putExtra("onboardingStep", 1)
            }
            gameTimer?.cancel()
            countdown?.cancel()
            isPlaying = false
            // Drops answers recorded so far, so an abandoned round leaves nothing behind in
            // GameModel.question.
            GameModel.question.answers = ArrayList()
            startActivity(intent)
        }
    }

    /**
     * Builds the deck as every same pair plus randomly drawn different pairs. The loop runs
     * robotsSame.size + 1 times, and each pass moves one random pair out of its source list into
     * robots until that source is empty, so no drawn pair is taken twice from a source.
     */
    private fun setupRobots() {
        robots = ArrayList()

        // Levels 3, 4 and 5 swap in a smaller pool of different pairs in place of the full
        // robotsDiff list.
        if (currentLevel in 3..5) {
            robotsDiff = arrayListOf(
                    Pair(40512, 40514), Pair(40714, 40719), Pair(40205, 40212), Pair(40402, 40413), Pair(40702, 40717),
                    Pair(40903, 40920), Pair(40402, 40405), Pair(40203, 40210), Pair(40501, 40514), Pair(40905, 40918),
                    Pair(40703, 40711), Pair(40113, 40114), Pair(40711, 40714), Pair(40603, 40605), Pair(40706, 40719),
                    Pair(40103, 40106), Pair(40611, 40614), Pair(40707, 40711), Pair(40605, 40606), Pair(41007, 41008),
                    Pair(40701, 40717), Pair(41004, 41007), Pair(40110, 40114), Pair(40704, 40708), Pair(41002, 41016),
                    Pair(40913, 40918), Pair(40805, 40817), Pair(40610, 40614), Pair(40903, 40907), Pair(40802, 40817),
                    Pair(40909, 40913), Pair(40709, 40711), Pair(40508, 40513), Pair(41010, 41016), Pair(40503, 40511),
                    Pair(40410, 40412), Pair(40911, 40912), Pair(41018, 41020), Pair(40505, 40508), Pair(40501, 40505),
                    Pair(40817, 40819), Pair(40902, 40914), Pair(40408, 40410), Pair(40107, 40112), Pair(40801, 40817),
                    Pair(40211, 40213), Pair(40904, 40907), Pair(41014, 41018), Pair(40908, 40909), Pair(40604, 40609),
                    Pair(40403, 40414), Pair(40604, 40608), Pair(40606, 40620), Pair(40809, 40816), Pair(40601, 40604),
                    Pair(40803, 40816), Pair(40203, 40212), Pair(40705, 40707), Pair(40401, 40410), Pair(40407, 40412),
                    Pair(40404, 40412), Pair(40412, 40413), Pair(40507, 40512), Pair(40905, 40908), Pair(41012, 41015),
                    Pair(40806, 40813), Pair(40809, 40819), Pair(40601, 40611), Pair(40701, 40714), Pair(40801, 40802),
                    Pair(40808, 40809), Pair(40901, 40911), Pair(40312, 40313), Pair(41013, 41017), Pair(40804, 40819),
                    Pair(40401, 40404), Pair(40405, 40407), Pair(40608, 40610), Pair(40603, 40610), Pair(40606, 40610),
                    Pair(40301, 40314), Pair(40601, 40607), Pair(41001, 41012), Pair(40801, 40808)
            )

        }

        // Only level 3 gets this extra pool; since the loop drains it first, its pairs are always
        // in a level-3 deck.
        if (currentLevel == 3) {
            mediumRobotsDiff = arrayListOf(
                    Pair(41002, 41003),
                    Pair(40705, 40715),
                    Pair(40305, 40313),
                    Pair(40506, 40511),
                    Pair(40110, 40113),
                    Pair(40603, 40615),
                    Pair(40302, 40312),
                    Pair(41008, 41017),
                    Pair(41007, 41018),
                    Pair(40301, 40302),
                    Pair(40605, 40619),
                    Pair(40503, 40506),
                    Pair(40812, 40816),
                    Pair(40909, 40918)
            )
        }

        robots.addAll(robotsSame)
        for (i in 0..robotsSame.size) {
            // For example, at level 3 the first passes empty mediumRobotsDiff, and the remaining
            // passes then draw from the level 3 to 5 robotsDiff pool.
            if (currentLevel == 3 && mediumRobotsDiff.size > 0) {
                val firstIndex = (0..(mediumRobotsDiff.size - 1)).random()
                robots.add(mediumRobotsDiff[firstIndex])
                mediumRobotsDiff.removeAt(firstIndex)
            } else if (robotsDiff.size > 0) {
                val firstIndex = (0..(robotsDiff.size - 1)).random()
                robots.add(robotsDiff[firstIndex])
                robotsDiff.removeAt(firstIndex)
            }
        }
    }

    /**
     * Pushes every button, icon and label down by the blue button's height with zero duration, and
     * hides the robots and countdown with the buttons disabled, so nothing can be answered before
     * the countdown ends.
     */
    private fun setupInitialAnimationFrames() {
        // The layout's fixed height: the view is not measured yet in onCreate.
        val bottom = robot_btn_blue.layoutParams.height.toFloat()
        robot_btn_red.animate().translationY(bottom).setDuration(0L).start()
        robot_btn_blue.animate().translationY(bottom).setDuration(0L).start()
        robot_cross_image.animate().translationY(bottom).setDuration(0L).start()
        robot_tick_image.animate().translationY(bottom).setDuration(0L).start()
        robot_different_text.animate().translationY(bottom).setDuration(0L).start()
        robot_same_text.animate().translationY(bottom).setDuration(0L).start()
        countdown_circle.visibility = View.INVISIBLE
        robot_countdown_text.visibility = View.INVISIBLE
        robot_btn_red.isEnabled = false
        robot_btn_blue.isEnabled = false
        robot_response_image.visibility = View.INVISIBLE
        robot_left.visibility = View.INVISIBLE
        robot_right.visibility = View.INVISIBLE
    }

    /**
     * Slides the parked views back over 800 ms; the end action sits on the last view started,
     * which reveals the countdown once the slide finishes.
     */
    private fun animateIntoView() {
        robot_btn_red.animate().translationY(0f).setDuration(800L).start()
        robot_btn_blue.animate().translationY(0f).setDuration(800L).start()
        robot_cross_image.animate().translationY(0f).setDuration(800L).start()
        robot_tick_image.animate().translationY(0f).setDuration(800L).start()
        robot_different_text.animate().translationY(0f).setDuration(800L).start()
        robot_same_text.animate().translationY(0f).setDuration(800L).withEndAction {
            countdown_circle.visibility = View.VISIBLE
            robot_countdown_text.visibility = View.VISIBLE
            // If the activity was paused or quit during the slide, isPlaying is already false and
            // the countdown is not started.
            if (isPlaying) {
                startCountdown()
            }
        }.start()
    }

    /**
     * A 3000 ms timer with a 1000 ms interval; each tick shows countdownNumber one lower, and
     * onFinish starts the round.
     */
    private fun startCountdown() {
        countdown = object : BetterTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownNumber--
                robot_countdown_text.text = countdownNumber.toString()
            }

            override fun onFinish() {
                endCountdown()
            }

        }.start()
    }

    /**
     * Hides the countdown, then shows the first pair and starts the 90-second timer in one step,
     * so the clock starts together with the first pair.
     */
    private fun endCountdown() {
        countdown_circle.visibility = View.INVISIBLE
        robot_countdown_text.visibility = View.INVISIBLE
        startShowingRobots()
        startGameTimer()
    }

    private fun startShowingRobots() {
        // begin showing robots
        // make the answer buttons clickable
        robot_btn_red.isEnabled = true
        robot_btn_blue.isEnabled = true
        // Called before the first pair is picked, so it comes before every endQuestion call made
        // by processResponse.
        GameModel.question.start()
        pickRobot()
        robot_left.visibility = View.VISIBLE
        robot_right.visibility = View.VISIBLE
    }

    /**
     * Draws a random pair, shows both images, records its answer and id, and removes it from the
     * deck. The deck must not be empty, because random() on the range 0..-1 throws;
     * startShowingRobots runs after setupRobots filled it, and processResponse checks the size
     * first.
     */
    private fun pickRobot() {
        var pair = robots[(0..(robots.size -1)).random()]
        // try up to twice more to avoid showing the same robot family in a row
        if (pair.first.toString().substring(1, 3) == currentRobotFamily) {
            pair = robots[(0..(robots.size -1)).random()]
        }
        if (pair.first.toString().substring(1, 3) == currentRobotFamily) {
            pair = robots[(0..(robots.size -1)).random()]
        }
        // Looks up a drawable named "a" plus the id, for example "a40603", in this package's
        // resources.
        val resID1 = applicationContext.resources.getIdentifier("a" + pair.first.toString(), "drawable", packageName)
        val resID2 = applicationContext.resources.getIdentifier("a" + pair.second.toString(), "drawable", packageName)
        Glide.with(applicationContext).load(resID1).into(robot_left)
        Glide.with(applicationContext).load(resID2).into(robot_right)
        // Joins the first id with the second id minus its first digit: 40603 and 40608 give
        // "40603" + "0608", which is 406030608.
        questionID = (pair.first.toString() + pair.second.toString().substring(1)).toInt()
        // Compares the resolved resource ids rather than the numbers, so a pair with one id twice
        // always counts as same.
        robotsAreSame = resID1 == resID2
        currentRobotFamily = pair.first.toString().substring(1, 3)
        // remove deletes the first equal pair, so that pair cannot be shown again this round.
        robots.remove(pair)
    }

    /**
     * A 90000 ms timer with a 1000 ms interval; when it finishes, the round ends through endGame
     * even if pairs remain.
     */
    private fun startGameTimer() {
        gameTimer = object : BetterTimer(90000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                gameTimeNumber--
                robot_time_text.text = gameTimeNumber.toString()
            }

            override fun onFinish() {
                endGame()
            }

        }.start()

    }

    /**
     * Red means "different" and blue means "same", so each button is correct exactly when its
     * claim matches robotsAreSame.
     */
    private fun setupButtons() {
        robot_btn_red.setOnClickListener {
            processResponse(!robotsAreSame)
        }

        robot_btn_blue.setOnClickListener {
            processResponse(robotsAreSame)
        }
    }

    /**
     * Records the answer for the current questionID, updates the counts and the progress bar,
     * flashes the tick or cross, then shows the next pair or ends the game.
     */
    private fun processResponse(isCorrect: Boolean) {
        GameModel.question.endQuestion(questionID, isCorrect)

        numberOfAttempts++
        if (isCorrect) {
            correctAttempts++
        }
        questionID++
        updateProgressBar()
        GameModel.flashResponseImage(isCorrect, robot_response_image)

        // An empty deck ends the round before the timer does; otherwise pickRobot runs, knowing
        // the deck is not empty.
        if (robots.size == 0) {
            endGame()
        } else {
            pickRobot()
        }
    }

    /**
     * 2 * correct - attempts equals correct minus wrong: 7 right out of 10 gives 14 - 10 = 4,
     * which GameModel turns into a percentage for this game and level.
     */
    private fun updateProgressBar() {
        val percent = GameModel.getProgressBarProgress(GameType.RobotInspector, currentLevel, 2 * correctAttempts - numberOfAttempts)
        level_progress_ri.progress = percent.roundToInt()
    }

    private fun endGame() {
        Glide.get(this).clearMemory()
        val intent = if (partOfOnboarding) Intent(applicationContext, OnboardingActivity::class.java).putExtra("onboardingStep", 2).putExtra("gamePosition", GameType.RobotInspector.getPositionFromGame()) else Intent(applicationContext, PostGameActivity::class.java)
        // These extras go on either intent, so the finishing screen also receives gamePosition and
        // onboardingStep 2, plus the counts and level for the summary.
        intent.putExtra("gamePosition", GameType.RobotInspector.getPositionFromGame()).putExtra("onboardingStep", 2)
                .putExtra("totalAttempts", numberOfAttempts)
                .putExtra("correctAttempts", correctAttempts)
                .putExtra("levelPlayed", currentLevel)
        if (partOfOnboarding) {
            // Stores onboarding step 2 in prefs as well as in the intent extra.
            prefs.edit().putInt("onboardingStep", 2).apply()
        }
        gameTimer?.cancel()
        countdown?.cancel()
        // No answer counts once the game has ended.
        robot_btn_red.isEnabled = false
        robot_btn_blue.isEnabled = false
        // Cleared before startActivity so that the onPause that follows does not redirect to the
        // intro screen.
        isPlaying = false
        startActivity(intent)
    }

    private fun setupClose() {
        robot_close.setOnClickListener {
            quitDialog()
        }
    }

    /**
     * Inflates the close-game dialog inside robot_layout's parameters; the timers keep running
     * while it is open.
     */
    private fun quitDialog() {
        val builder = AlertDialog.Builder(this)
        val viewGroup = findViewById<ViewGroup>(R.id.robot_layout)
        val dialogView: View = layoutInflater.inflate(R.layout.close_game_dialog, viewGroup, false)
        builder.setView(dialogView)
        val quit = dialogView.findViewById<Button>(R.id.quit_button)
        val cancel = dialogView.findViewById<Button>(R.id.cancel_button)
        val alertDialog = builder.create()

        // Performs the same cleanup as onPause, clearing isPlaying before startActivity so onPause
        // does not open a second screen.
        quit.setOnClickListener {
            val closeIntent = if (partOfOnboarding) Intent(applicationContext, OnboardingActivity::class.java).putExtra("onboardingStep", 1) else
                Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.RobotInspector.getPositionFromGame())
            gameTimer?.cancel()
            countdown?.cancel()
            isPlaying = false
            GameModel.question.answers = ArrayList()
            alertDialog.dismiss()
            startActivity(closeIntent)
        }
        alertDialog.show()
        // Cancel only dismisses the dialog, and the round goes on with the timer and deck
        // unchanged.
        cancel.setOnClickListener {
            alertDialog.dismiss()
        }
    }


}
