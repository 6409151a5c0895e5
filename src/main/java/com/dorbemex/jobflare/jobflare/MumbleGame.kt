/*
 * Runs a timed quiz in which the player taps blue if four shown letters form a real word and red
 * if they do not. onCreate resets the views, then showAlien fades in the monster, and the end of
 * that fade starts a countdown timer, which in turn starts the game timer and enables the buttons.
 * Each tap scores the answer, reports it to GameModel, disables both buttons and, after a short
 * delay, advances the queue loaded from MJDatabaseHandler. The game ends when the game timer
 * finishes or the queue empties, and PostGameActivity receives the attempt counts. isPlaying is
 * shared by these paths, so leaving through pause or the quit dialog stops the countdown start and
 * further navigation.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.mixpanel.android.mpmetrics.MixpanelAPI

import java.util.Locale

import org.json.JSONObject

import kotlin.math.roundToInt

class MumbleGame : AppCompatActivity() {

    /**
     * Both timers are kept in fields so pause, quit and game end can cancel them; each stays null
     * until its phase starts.
     */
    private var gameTimer: BetterTimer? = null
    private var countdownTimer: BetterTimer? = null
    /**
     * Cleared on every exit; checked before starting the countdown, in onPause and before ending
     * on an empty queue, so a game already left does not start again or open a second screen from
     * those paths.
     */
    private var isPlaying = true
    /**
     * Shown first when the countdown appears; each countdown tick lowers it by one.
     */
    private var countdownNumber = 4
    /**
     * Decremented on each game timer tick and written straight into the time text, replacing the
     * string resource set in uiSettings.
     */
    private var gameTimeNumber = 91
    /**
     * Read from the "levelToPlay" extra, default 1; it picks the artwork, the word mix and the
     * progress bar scale, and is passed on to the post-game screen.
     */
    var currentLevel = 1

    /**
     * Queue of words for this game; index 0 is always the word on screen, and goToNextWord removes
     * it once it is answered.
     */
    private var words = arrayListOf<MJWord>()
    private var questionID = 0
    /**
     * True when the current word's isWord field is "YES"; the two button listeners use it to
     * decide which tap is correct.
     */
    private var isWord = false

    private lateinit var mixpanel: MixpanelAPI

    // Answer stats
    private var numberOfAttempts = 0
    /**
     * With numberOfAttempts this gives the progress score and the post-game stats.
     */
    private var correctAttempts = 0


    /**
     * The monster fade started by setupInitialAnimationFrames lasts 700 ms, so settings, listeners
     * and the first word are in place before its end action starts the countdown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mumble_game)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        val bundle = intent.extras
        if (bundle != null) {
            currentLevel = bundle.getInt("levelToPlay", 1)
            println("Playing level $currentLevel")
        }

        val props = JSONObject()
        props.put("Game", "Mumble Jumble")
        mixpanel.track("Started Game", props)

        setupInitialAnimationFrames()

        settings()
        setupClose()
        setupButtons()
        setupWords()
    }

    override fun onBackPressed() {
        quitDialog()
    }

    /**
     * Leaving the screen during a game abandons it instead of pausing it: the timers are
     * cancelled, the collected answers are cleared and the intro screen for this game opens.
     */
    override fun onPause() {
        super.onPause()
        if(isPlaying){
            val intent = Intent(applicationContext, GameIntroActivity::class.java)
            intent.putExtra("id", GameType.MumbleJumble.getPositionFromGame())
            gameTimer?.cancel()
            countdownTimer?.cancel()
            isPlaying = false
            GameModel.question.answers = arrayListOf()
            startActivity(intent)
        }
    }

    private fun setupClose() {
        val closeButton = findViewById<ImageView>(R.id.mumble_close)

        closeButton.setOnClickListener {
            quitDialog()
        }
    }

    private fun setupButtons() {
        val blueButton = findViewById<View>(R.id.mumble_btn_blue)
        val redButton = findViewById<View>(R.id.mumble_btn_red)

        // A blue tap is correct exactly when the letters form a word; red passes the inverse, so a
        // red tap on a non-word counts as correct.
        blueButton.setOnClickListener {
            processResponse(isWord)
        }

        redButton.setOnClickListener {
            processResponse(!isWord)

        }
    }

    private fun setupInitialAnimationFrames() {
        val mjResponseImageView = findViewById<ImageView>(R.id.mj_response_image)

        mjResponseImageView.visibility = View.INVISIBLE

        // Zero-length animations move the buttons, their icons and their labels 400 pixels below
        // their layout position at once, and animateGameViews later slides them back to 0; alpha 0
        // hides the monster and letter tiles until they fade in.
        findViewById<View>(R.id.mumble_btn_red).animate().translationY(400f).setDuration(0).start()
        findViewById<View>(R.id.mumble_btn_blue).animate().translationY(400f).setDuration(0).start()
        findViewById<ImageView>(R.id.mumble_cross_image).animate().translationY(400f).setDuration(0).start()
        findViewById<ImageView>(R.id.mumble_tick_image).animate().translationY(400f).setDuration(0).start()
        findViewById<TextView>(R.id.mumble_word_text).animate().translationY(400f).setDuration(0).start()
        findViewById<TextView>(R.id.mumble_noword_text).animate().translationY(400f).setDuration(0).start()
        findViewById<ImageView>(R.id.mumble_monster).alpha = 0f
        findViewById<ImageView>(R.id.mumble_word_bg).alpha = 0f
        findViewById<ImageView>(R.id.mumble_letter_bg1).alpha = 0f
        findViewById<ImageView>(R.id.mumble_letter_bg2).alpha = 0f
        findViewById<ImageView>(R.id.mumble_letter_bg3).alpha = 0f
        findViewById<ImageView>(R.id.mumble_letter_bg4).alpha = 0f

        // The letters stay hidden through the countdown and appear in startGame, so the first word
        // can be filled in early without being seen ahead of time.
        findViewById<TextView>(R.id.mumble_letter1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_letter2).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_letter3).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_letter4).visibility = View.INVISIBLE

        showAlien()
    }

    private fun showAlien() {
        // The countdown starts only after the 700 ms fade ends, and only if the player has not
        // quit or paused during it.
        findViewById<ImageView>(R.id.mumble_monster).animate().alpha(1f).setDuration(700).withEndAction {
            if(isPlaying) {
                startCountdown()
            }
        }.start()
    }

    private fun settings() {
        uiSettings()

        // Disabled until startGame, so taps during the intro or countdown cannot score the first
        // word.
        findViewById<View>(R.id.mumble_btn_red).isEnabled = false
        findViewById<View>(R.id.mumble_btn_blue).isEnabled = false
    }

    private fun uiSettings() {
        findViewById<TextView>(R.id.mumble_time_text).text = getString(R.string.game_time)

        findViewById<TextView>(R.id.mumble_letter1).text = ""
        findViewById<TextView>(R.id.mumble_letter2).text = ""
        findViewById<TextView>(R.id.mumble_letter3).text = ""
        findViewById<TextView>(R.id.mumble_letter4).text = ""

        findViewById<ImageView>(R.id.countdown_view).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.countdown_text).visibility = View.INVISIBLE

        // Levels 1 and 2 share the first alien and planet, 3 and 4 the second, and every other
        // level the third.
        when (currentLevel) {
            1,2 -> {
                findViewById<ImageView>(R.id.mumble_monster).setImageResource(R.drawable.alien_1_neutral)
                findViewById<ImageView>(R.id.mj_background).setImageResource(R.drawable.planet_1_background)
            }
            3,4 -> {
                findViewById<ImageView>(R.id.mumble_monster).setImageResource(R.drawable.alien_2_neutral)
                findViewById<ImageView>(R.id.mj_background).setImageResource(R.drawable.planet_2_background)
            }
            else -> {
                findViewById<ImageView>(R.id.mumble_monster).setImageResource(R.drawable.alien_3_neutral)
                findViewById<ImageView>(R.id.mj_background).setImageResource(R.drawable.planet_3_background)
            }
        }
    }

    private fun startCountdown() {

        findViewById<ImageView>(R.id.countdown_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.countdown_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.countdown_text).text = countdownNumber.toString()

        animateGameViews()

        // Runs for 3000 ms with a tick every 1000 ms; the number shown starts at 4 and falls by
        // one per tick, and onFinish starts the game.
        countdownTimer = object: BetterTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdown()
            }

            override fun onFinish() {
                startGame()
            }
        }.start()
    }

    private fun countdown() {
        countdownNumber -= 1
        findViewById<TextView>(R.id.countdown_text).text = countdownNumber.toString()
    }

    private fun animateGameViews() {
        findViewById<View>(R.id.mumble_btn_red).animate().translationY(0f).setDuration(700).start()
        findViewById<View>(R.id.mumble_btn_blue).animate().translationY(0f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_cross_image).animate().translationY(0f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_tick_image).animate().translationY(0f).setDuration(700).start()
        findViewById<TextView>(R.id.mumble_word_text).animate().translationY(0f).setDuration(700).start()
        findViewById<TextView>(R.id.mumble_noword_text).animate().translationY(0f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_word_bg).animate().alpha(1f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_letter_bg1).animate().alpha(1f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_letter_bg2).animate().alpha(1f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_letter_bg3).animate().alpha(1f).setDuration(700).start()
        findViewById<ImageView>(R.id.mumble_letter_bg4).animate().alpha(1f).setDuration(700).start()
    }

    private fun startGame() {
        findViewById<TextView>(R.id.countdown_text).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.countdown_view).visibility = View.INVISIBLE

        startGameTimer()

        findViewById<View>(R.id.mumble_btn_red).isEnabled = true
        findViewById<View>(R.id.mumble_btn_blue).isEnabled = true

        findViewById<TextView>(R.id.mumble_letter1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mumble_letter2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mumble_letter3).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mumble_letter4).visibility = View.VISIBLE

        GameModel.question.start()
    }

    private fun startGameTimer() {
        // A 90-second game clock with one-second ticks; onFinish ends the game no matter how many
        // words remain.
        gameTimer = object: BetterTimer(90000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                gameTimeNumber -= 1
                findViewById<TextView>(R.id.mumble_time_text).text = gameTimeNumber.toString()
            }

            override fun onFinish() {
                endGame()
            }
        }.start()
    }

    /**
     * Needs at least four characters and shows only the first four, each upper-cased with
     * Locale.US so the result does not depend on the device locale.
     */
    private fun updateWordView(letters: String) {
        findViewById<TextView>(R.id.mumble_letter1).text = letters[0].toString().uppercase(Locale.US)
        findViewById<TextView>(R.id.mumble_letter2).text = letters[1].toString().uppercase(Locale.US)
        findViewById<TextView>(R.id.mumble_letter3).text = letters[2].toString().uppercase(Locale.US)
        findViewById<TextView>(R.id.mumble_letter4).text = letters[3].toString().uppercase(Locale.US)
    }

    /**
     * Cancelling both timers and clearing isPlaying before leaving stops later ticks, and it keeps
     * onPause, which runs as the next screen opens, from also starting the intro screen.
     */
    private fun endGame() {
        val intent = Intent(applicationContext, PostGameActivity::class.java)
        intent.putExtra("gamePosition", GameType.MumbleJumble.getPositionFromGame())
        intent.putExtra("totalAttempts", numberOfAttempts)
        intent.putExtra("correctAttempts", correctAttempts)
        intent.putExtra("levelPlayed", currentLevel)
        gameTimer?.cancel()
        countdownTimer?.cancel()
        isPlaying = false
        startActivity(intent)
    }

    /**
     * isCorrect arrives already compared against isWord by the button listener; the counts rise
     * first so updateProgressBar includes this answer.
     */
    private fun processResponse(isCorrect: Boolean) {
        // Update answer stats
        numberOfAttempts += 1
        if (isCorrect) {
            correctAttempts += 1
        }
        // Update the model data
        GameModel.flashResponseImage(isCorrect, findViewById(R.id.mj_response_image))
        GameModel.question.endQuestion(questionID, isCorrect)

        updateProgressBar()
        // Both buttons wait for the next word, so a second tap cannot score this one again.
        findViewById<View>(R.id.mumble_btn_blue).isEnabled = false
        findViewById<View>(R.id.mumble_btn_red).isEnabled = false
        // Posts goToNextWord to run 100 ms later on the current thread's looper, after the
        // response image has been triggered.
        Handler().postDelayed({ goToNextWord() }, 100)
    }

    private fun updateProgressBar() {
        // update progress bar
        val greenBarPercentage = GameModel.getProgressBarProgress(GameType.MumbleJumble,currentLevel,correctAttempts * 2 - numberOfAttempts)
        val levelProgressBar = findViewById<ProgressBar>(R.id.level_progress_mj)
        levelProgressBar.progress = greenBarPercentage.roundToInt()

    }

    private fun setupWords() {
        val dbHandler = MJDatabaseHandler(applicationContext, null)

        // Find the necessary number of words
        val wordCounts = when (currentLevel) {
            1, 2 -> arrayListOf(20, 20, 500)
            3 -> arrayListOf(0, 20, 500)
            else -> arrayListOf(0, 0, 500)
        }
        val levelWords = arrayListOf<MJWord>()
        val difficultyArray = arrayListOf("Easy", "Medium", "Hard")

        // Add words based on what difficulty they are
        for (i in wordCounts.indices) {
            // A zero count skips the query entirely, and the additions run in list order, so
            // easier words sit at the front of the queue.
            if (wordCounts[i] != 0) {
                levelWords.addAll(dbHandler.findNumberOfWords(wordCounts[i], difficultyArray[i]))
            }
        }

        words = levelWords
        // words[0] must exist here; its letters are filled in now but stay hidden until startGame
        // makes them visible.
        isWord = words[0].isWord == "YES"
        questionID = words[0].questionID as Int

        updateWordView(words[0].letters)
    }
    /**
     * This drops the word just answered and shows the one now at the front, or ends the game when
     * none is left.
     */
    private fun goToNextWord() {
        // If there are words to complete the game
        if(words.size > 0) {
            // Drops the word just answered; if that empties the queue, the game ends unless it has
            // already been left.
            words.removeAt(0)

            if (words.isNotEmpty()) {
                val word = words[0]
                isWord = word.isWord == "YES"

                // Remember the quiz question for this word
                questionID = word.questionID as Int

                // Show the letters of the new word
                updateWordView(word.letters)
                // The buttons come back only together with a new word; on the ending path they
                // stay disabled.
                findViewById<View>(R.id.mumble_btn_blue).isEnabled = true
                findViewById<View>(R.id.mumble_btn_red).isEnabled = true
            } else if (isPlaying) {
                endGame()
            }

        }else{
            endGame()
        }
    }
    private fun quitDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        // The game layout is passed as parent only for layout parameters, and false keeps the view
        // unattached so the dialog owns it.
        val dialogViewPopup: View = layoutInflater.inflate(R.layout.close_game_dialog, findViewById<ViewGroup>(R.id.mumble_layout), false)
        dialogBuilder.setView(dialogViewPopup)

        val quitButton: Button = dialogViewPopup.findViewById(R.id.quit_button)
        val cancelButton: Button = dialogViewPopup.findViewById(R.id.cancel_button)

        val dialog = dialogBuilder.create()

        // if the positive button is clicked
        quitButton.setOnClickListener {
            //Close game
            val intent = Intent(applicationContext, GameIntroActivity::class.java)
            // Quitting mirrors onPause: both timers are cancelled, isPlaying is cleared so the
            // onPause that follows does nothing, the collected answers are dropped and the intro
            // screen opens.
            intent.putExtra("id", GameType.MumbleJumble.getPositionFromGame())
            gameTimer?.cancel()
            countdownTimer?.cancel()
            isPlaying = false
            GameModel.question.answers = arrayListOf()
            dialog.dismiss()
            startActivity(intent)

        }
        dialog.show()
        // if the negative button is clicked
        cancelButton.setOnClickListener {
            // Cancel only closes the dialog; the timers are not touched, so the game clock has
            // kept running while the dialog was open.
            dialog.dismiss()
        }

    }

}
