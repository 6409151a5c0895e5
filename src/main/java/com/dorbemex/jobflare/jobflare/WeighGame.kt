/*
 * Runs a timed comparison game in which each question puts two item texts on a red and a blue
 * truck and the player taps the red or blue button, scored against whether the stored answer is
 * YES. onCreate reads the level and onboarding flag, parks the trucks off screen, loads the first
 * question into hidden text and then slides everything in. The end of that slide starts a
 * countdown, and the countdown's end enables the buttons and starts the game timer. Each tap
 * records the result, updates the progress bar and loads the next question, with a difficulty
 * chosen from the level and the attempt count. isPlaying is cleared by every path that leaves the
 * game, which keeps onPause from navigating again and keeps a late slide-in from starting the
 * countdown.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.mixpanel.android.mpmetrics.MixpanelAPI
import kotlinx.android.synthetic.main.activity_weigh_game.*
import kotlinx.android.synthetic.main.close_game_dialog.view.*
import org.json.JSONObject
import kotlin.math.roundToInt

class WeighGame : AppCompatActivity() {
    /**
     * Read from the launching intent. It sends quits and the end of the game to the onboarding
     * flow instead of the intro and post-game screens, and it hides the progress bar.
     */
    private var partOfOnboarding = false

    //countdown stuff
    private var countdownTimer: BetterTimer? = null
    /**
     * Decremented before each countdown tick is shown, so the first number displayed is 3.
     */
    private var countdownNumber = 4

    //level stuff
    private var currentLevel = 1

    //question stuff
    private var blueGreater = false
    /**
     * Id of the current row, read from the database's column 4 and passed back with each answer.
     */
    private var questionID = 0

    /**
     * Counts every answer; besides the score, it drives the difficulty choice in getMath.
     */
    private var numberOfAttempts = 0
    private var correctAttempts = 0

    //timer stuff
    private var gameTimer: BetterTimer? = null
    /**
     * Like countdownNumber, it is decremented before display, so the time text starts at 90.
     */
    private var gameTimeNumber = 91
    /**
     * Stays true until one of the exit paths runs; onPause and the slide-in end action both check
     * it.
     */
    private var isPlaying = true

    //shared preferences
    private lateinit var prefs: SharedPreferences

    //Mixpanel
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weigh_game)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

        // Both extras are optional: without a bundle the level stays 1 and onboarding stays off.
        val bundle: Bundle? = intent.extras
        bundle?.let {
            currentLevel = it.getInt("levelToPlay", 1)
            partOfOnboarding = bundle.getBoolean("partOfOnboarding", false)
            println("Playing level $currentLevel")
        }

        mixpanel.track("Started Game", JSONObject().put("Game", "Weigh Station"))
        if (partOfOnboarding) {
            level_progress_ws.visibility = View.INVISIBLE
        }

        // Order matters here: the trucks are parked and the buttons disabled before
        // animateIntoView slides them back, and getMath fills the still-hidden question text so
        // the first pair is ready when the countdown ends.
        setupInitialAnimations()
        setupClose()
        setupButtons()

        animateIntoView()


        getMath()
    }

    override fun onBackPressed() {
        quitDialog()
    }

    override fun onPause() {
        super.onPause()

        if (isPlaying) { //game is still going, so the close button wasn't clicked, so we have to end the game and end timers and stuff.
            //intent back to the game intro screen
            var intent = Intent(applicationContext, GameIntroActivity::class.java)
                .putExtra("id", GameType.WeighStation.getPositionFromGame())
            // Leaving during play returns onboarding to step 3, while finishing in endGame sends
            // step 4.
            if (partOfOnboarding) {
                intent = Intent(applicationContext, OnboardingActivity::class.java)
                    .putExtra("onboardingStep", 3)
            }

            gameTimer?.cancel()
            countdownTimer?.cancel()
            // Cleared before startActivity so a slide-in end action that is still pending does not
            // start the countdown.
            isPlaying = false

            GameModel.question.answers = mutableListOf() //clear answers for next time

            startActivity(intent)
        }
    }

    private fun setupInitialAnimations() { //run once
        //we need to know the width of the screen to know where to move the trucks to (this is way more complicated than it should be)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val newWidth = width.toFloat()

        // Example: on a 1080-pixel-wide screen the red truck and first question move to x = -1080
        // and the blue truck and second question move to +1080, just past either edge; a duration
        // of 0 applies this at once.
        val distance: Float = -1 * newWidth

        findViewById<ImageView>(R.id.weigh_red_truck).animate().translationX(distance).setDuration(0).start()
        findViewById<ImageView>(R.id.weigh_blue_truck).animate().translationX(newWidth).setDuration(0).start()

        findViewById<TextView>(R.id.weigh_question1).animate().translationX(distance).setDuration(0).start()
        findViewById<TextView>(R.id.weigh_question2).animate().translationX(newWidth).setDuration(0).start()

        findViewById<ImageView>(R.id.weigh_countdown_view).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.weigh_countdown_text).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.weigh_response_image).visibility = View.INVISIBLE

        // The buttons stay off until endCountdown runs, so no answer can be given before the
        // questions show.
        findViewById<View>(R.id.weigh_btn_blue).isEnabled = false
        findViewById<View>(R.id.weigh_btn_red).isEnabled = false

        findViewById<TextView>(R.id.weigh_question1).text = ""
        findViewById<TextView>(R.id.weigh_question2).text = ""
        findViewById<TextView>(R.id.weigh_question1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.weigh_question2).visibility = View.INVISIBLE
    }

    private fun animateIntoView() {
        findViewById<ImageView>(R.id.weigh_red_truck).animate().translationX(0f).setDuration(1000).start()
        findViewById<ImageView>(R.id.weigh_blue_truck).animate().translationX(0f).setDuration(1000).start()

        findViewById<TextView>(R.id.weigh_question1).animate().translationX(0f).setDuration(1000).start()
        // Only the second question's slide carries the end action; all four slides last 1000 ms,
        // so they finish together.
        findViewById<TextView>(R.id.weigh_question2).animate().translationX(0f).setDuration(1000).withEndAction {
            findViewById<ImageView>(R.id.weigh_countdown_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.weigh_countdown_text).visibility = View.VISIBLE

            //only start the countdown if the game hasn't been left in the meantime
            if (isPlaying) {
                startCountdown()
            }
        }.start()
    }

    //region Game Timing Stuff
    private fun startCountdown() {
        // On finish it hands over to endCountdown, which enables play and starts the game timer.
        countdownTimer = object : BetterTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownNumber--

                findViewById<TextView>(R.id.weigh_countdown_text).text = (countdownNumber).toString()
            }

            override fun onFinish() {
                endCountdown()
            }
        }.start()
    }

    private fun startShowingQuestions() {
        findViewById<View>(R.id.weigh_btn_blue).isEnabled = true
        findViewById<View>(R.id.weigh_btn_red).isEnabled = true

        findViewById<TextView>(R.id.weigh_question1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.weigh_question2).visibility = View.VISIBLE

        GameModel.question.start()
    }

    private fun endCountdown() {
        findViewById<TextView>(R.id.weigh_countdown_text).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.weigh_countdown_view).visibility = View.INVISIBLE

        startShowingQuestions()

        startGameTimer()
    }

    private fun startGameTimer() {
        // The displayed number is a separate counter, not derived from millisUntilFinished; on
        // finish, endGame builds the outro.
        gameTimer = object : BetterTimer(90000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                gameTimeNumber--

                findViewById<TextView>(R.id.weigh_time_text).text = (gameTimeNumber).toString()
            }

            override fun onFinish() {
                endGame()
            }
        }.start()
    }

    /**
     * Both targets get the same extras: game position, attempts, correct count, level and
     * onboardingStep 4, which PostGameActivity receives as well.
     */
    private fun endGame() {
        //weigh station is id 7
        val activityOutro = (if (partOfOnboarding) Intent(applicationContext, OnboardingActivity::class.java) else Intent(applicationContext, PostGameActivity::class.java))
            .putExtra("onboardingStep", 4)
            .putExtra("gamePosition", GameType.WeighStation.getPositionFromGame())
            .putExtra("totalAttempts", numberOfAttempts)
            .putExtra("correctAttempts", correctAttempts)
            .putExtra("levelPlayed", currentLevel)

        //Update onboarding step to 4
        if (partOfOnboarding) {
            // Persisted in the jobFlare preferences, not only passed as an extra.
            prefs.edit().putInt("onboardingStep", 4).apply()
        }

        gameTimer?.cancel()
        countdownTimer?.cancel()

        // Cleared before startActivity so the onPause that follows leaving this screen does not
        // also open the intro screen.
        isPlaying = false

        startActivity(activityOutro)
    }
    //endregion

    private fun getMath() {
        // A fresh handler is made on each call; findMathPair closes it before returning.
        val db = WeighDatabaseHandler(applicationContext, null)

        var level = "Easy"
        // Difficulty comes from the level and the answers so far. At level 1 or 2 it is Easy for
        // 0..19, Medium for 20..39 and Hard from 40 to 128. At level 3 with 25 answers the 20..108
        // range gives Hard. At level 4 or 5 the first 89 answers give Hard. Any other level keeps
        // Easy.
        when (currentLevel) {
            1, 2 -> {
                when (numberOfAttempts) {
                    in 0..19 -> {
                        level = "Easy"
                    }
                    in 20..39, in 129..169 -> {
                        level = "Medium"
                    }
                    else -> {
                        level = "Hard"
                    }
                }
            }
            3 -> {
                when (numberOfAttempts) {
                    in 0..19 -> {
                        level = "Medium"
                    }
                    in 20..108 -> {
                        level = "Hard"
                    }
                    in 109..149 -> {
                        level = "Medium"
                    }
                    !in 150..169 -> {
                        level = "Hard"
                    }
                }
            }
            4, 5 -> {
                when (numberOfAttempts) {
                    in 0..88 -> {
                        level = "Hard"
                    }
                    in 89..138 -> {
                        level = "Medium"
                    }
                    !in 139..169 -> {
                        level = "Hard"
                    }
                }
            }
        }

        val math = db.findMathPair(level)

        // Tries again with a new handler on each call until a row comes back. findMathPair returns
        // null when no row matches the level.
        if (math == null) {
            getMath()
            println("No match found")
        } else {
            println(math.itemA)
            println(math.itemB)
            println(math.answer)
            println(math.id)

            // Only the exact text YES marks blue as greater; any other answer text makes red
            // correct.
            blueGreater = math.answer == "YES"
            questionID = math.id!!

            updateTrucks(math.itemA!!, math.itemB!!)
        }
    }

    private fun updateTrucks(math1: String, math2: String) {
        findViewById<TextView>(R.id.weigh_question1).text = math1
        findViewById<TextView>(R.id.weigh_question2).text = math2

        GameModel.question.start()
    }

    private fun processResponse(isCorrect: Boolean) {
        GameModel.question.endQuestion(questionID, isCorrect)
        // Counted before getMath runs so the next difficulty uses the new total; for example, the
        // 20th answer moves a level 1 game from Easy to Medium.
        numberOfAttempts++
        if (isCorrect) {
            correctAttempts++
        }

        updateProgressBar()

        GameModel.flashResponseImage(isCorrect, findViewById(R.id.weigh_response_image))

        getMath()
    }

    private fun updateProgressBar() {
        // Each correct answer counts +1 and each wrong one -1: 7 correct out of 10 gives 14 - 10 =
        // 4.
        val netScore = (correctAttempts * 2) - numberOfAttempts
        val progress = GameModel.getProgressBarProgress(GameType.WeighStation, currentLevel, netScore)
        level_progress_ws.progress = progress.roundToInt()
    }

    //region Button and Clicking Stuff
    private fun setupButtons() {
        findViewById<View>(R.id.weigh_btn_red).setOnClickListener {
            // Red is correct exactly when blue is not greater: with answer YES, red sends false
            // and blue sends true.
            processResponse(!blueGreater)
        }

        findViewById<View>(R.id.weigh_btn_blue).setOnClickListener {
            processResponse(blueGreater)
        }
    }

    private fun setupClose() {
        findViewById<ImageView>(R.id.weigh_close).setOnClickListener {
            quitDialog()
        }
    }

    private fun quitDialog() {
        val builder = AlertDialog.Builder(this@WeighGame)
        val viewGroup: ViewGroup = findViewById(R.id.weigh_layout)
        // Inflated with weigh_layout as the parent for layout params but not attached, because the
        // dialog hosts it.
        val dialogView = layoutInflater.inflate(R.layout.close_game_dialog, viewGroup, false)
        builder.setView(dialogView)

        val quitBtn = dialogView.quit_button
        val resumeBtn = dialogView.resume_button

        val alertDialog = builder.create()

        quitBtn.setOnClickListener {
            //weigh station is id 7
            val intent = if (partOfOnboarding) {
                Intent(applicationContext, OnboardingActivity::class.java)
                    .putExtra("onboardingStep", 3)
            } else {
                Intent(applicationContext, GameIntroActivity::class.java)
                    .putExtra("id", GameType.WeighStation.getPositionFromGame())
            }

            gameTimer?.cancel()
            countdownTimer?.cancel()
            // Cleared before startActivity so onPause does not open a second intro or onboarding
            // screen.
            isPlaying = false


            GameModel.question.answers = mutableListOf() //clear answers for next time

            alertDialog.dismiss()
            startActivity(intent)
        }

        // The resume listener is set after show, but it only fires on later clicks, so this order
        // has no effect.
        alertDialog.show()

        resumeBtn.setOnClickListener {
            alertDialog.dismiss()
        }
    }

}
//endregion
