/*
 * Runs a timed game in which the player judges whether two words shown together match, then passes
 * the score to the next screen. onCreate logs a start event and reads the level and onboarding
 * flag from the intent extras. It then hides and disables the views, slides them in and fetches
 * the first pair. The slide-in's end action starts the countdown, whose finish enables the buttons
 * and starts the game timer. Each button press records the answer, updates the progress bar and
 * flips the feathers and words, fetching the next pair midway. The isPlaying flag and the two
 * timers are shared by the three exit paths: game end, the quit dialog and onPause.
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
import com.mixpanel.android.mpmetrics.MixpanelAPI
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_words_game.*
import org.json.JSONObject

class WordsGame : AppCompatActivity() {
	private lateinit var mixpanel: MixpanelAPI
	private lateinit var prefs: SharedPreferences
	private var partOfOnboarding = false
	private var countdownTimer: BetterTimer? = null
	private var gameTimer: BetterTimer? = null
	/**
	 * Each countdown tick subtracts one before showing the value, so starting at 4 makes the first
	 * tick show 3.
	 */
	private var countdownNumber = 4
	/**
	 * Same scheme for the game clock: the first tick shows 90.
	 */
	private var gameTimeNumber = 91
	/**
	 * True when the current pair's relation is "YES"; the two buttons pass this value or its
	 * negation as the correctness of the answer.
	 */
	private var wordsAreSame = false
	/**
	 * Besides scoring, this count picks the difficulty in getWordPair.
	 */
	private var numberOfAttempts = 0
	private var correctAttempts = 0
	private var currentLevel = 1
	private var questionID = 0

	/**
	 * Question IDs already shown in this game; getWordPair draws again whenever it gets one of
	 * these.
	 */
	private var usedIDs: ArrayList<Int> = ArrayList()

	/**
	 * Every exit path clears this flag, so onPause does not navigate a second time after a
	 * deliberate exit, and a late slide-in does not start the countdown.
	 */
	private var isPlaying = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_words_game)

		mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
		prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

		val properties = JSONObject()
		properties.put("Game", "Words of a Feather")
		mixpanel.track("Started Game", properties)

		intent.extras?.let {
			partOfOnboarding = it.getBoolean("partOfOnboarding", false)
			currentLevel = it.getInt("levelToPlay", 1)
			println("Playing level $currentLevel")
		}

		// The bar is only hidden here; updateProgressBar still sets its progress.
		if (partOfOnboarding) {
			level_progress_woaf.visibility = View.INVISIBLE
		}

		setupInitialAnimations()
		setupClose()
		setupButtons()
		animateIntoView()
		// The first pair loads during the slide-in, and startShowingWords calls question.start()
		// again once the countdown ends.
		getWordPair()
	}

	/**
	 * Back does not leave directly; it goes through the quit dialog.
	 */
	override fun onBackPressed() {
		quitDialog()
	}

	/**
	 * Leaving mid-game abandons it: timers are cancelled, recorded answers are cleared and the
	 * intro (or onboarding step 2) opens; if isPlaying is already false, the screen was left on
	 * purpose and nothing happens.
	 */
	override fun onPause() {
		super.onPause()
		if (isPlaying) {
			var goingTo = Intent(applicationContext, GameIntroActivity::class.java)
				.putExtra("id", GameType.WordsOfAFeather.getPositionFromGame())

			if (partOfOnboarding) {
				goingTo = Intent(applicationContext, OnboardingActivity::class.java)
					.putExtra("onboardingStep", 2)
			}

			gameTimer?.cancel()
			countdownTimer?.cancel()
			isPlaying = false
			GameModel.question.answers = ArrayList()
			startActivity(goingTo)
		}
	}

	private fun setupClose() {
		words_close.setOnClickListener {
			quitDialog()
		}
	}

	/**
	 * Zero-duration animations place views off-screen at once, so animateIntoView can slide them
	 * back to translation 0.
	 */
	private fun setupInitialAnimations() {
		// set the feathers to be up off the screen
		words_feather_top.animate().translationY(-800f).setDuration(0).start()
		words_feather_bottom.animate().translationY(-800f).setDuration(0).start()

		// set words to be off the screen
		words_word1.animate().translationY(-800f).setDuration(0).start()
		words_word2.animate().translationY(-800f).setDuration(0).start()

		// start with the countdown etc not visible
		words_countdown_view.visibility = View.INVISIBLE
		words_countdown_text.visibility = View.INVISIBLE

		// disable response buttons
		words_btn_red.isEnabled = false
		words_btn_blue.isEnabled = false

		// set words to nothing
		words_word1.text = ""
		words_word2.text = ""

		// make word views not visible until it's time to start
		words_word1.visibility = View.INVISIBLE
		words_word2.visibility = View.INVISIBLE
		words_response_image.visibility = View.INVISIBLE
	}

	private fun animateIntoView() {
		// move in the feathers
		words_feather_top.animate().translationY(0f).setDuration(800).start()
		words_feather_bottom.animate().translationY(0f).setDuration(800).start()

		// move in the words
		words_word1.animate().translationY(0f).setDuration(800).start()
		// All four slides last 800 ms, so only the second word's end action drives the countdown.
		words_word2.animate().translationY(0f).setDuration(800).withEndAction {
			// show countdown
			words_countdown_view.visibility = View.VISIBLE
			words_countdown_text.visibility = View.VISIBLE

			// start the countdown
			if (isPlaying) {
				startCountdown()
			}
		}.start()
	}

	private fun startCountdown() {
		// start 3,2,1 countdown after animation
		countdownTimer = object : BetterTimer(3000, 1000) {
			override fun onTick(millisUntilFinished: Long) {
				countdownNumber -= 1
				words_countdown_text.text = (countdownNumber).toString()
			}

			override fun onFinish() {
				endCountdown()
			}
		}.start()
	}

	private fun endCountdown() {
		// after countdown ends start showing wordpairs
		words_countdown_view.visibility = View.INVISIBLE
		words_countdown_text.visibility = View.INVISIBLE

		// The buttons open and the game clock starts at the same moment.
		startShowingWords()
		startGameTimer()
	}

	private fun startShowingWords() {
		// enable the response buttons
		words_btn_blue.isEnabled = true
		words_btn_red.isEnabled = true

		// show the word views
		words_word1.visibility = View.VISIBLE
		words_word2.visibility = View.VISIBLE

		// start timing this word pair
		GameModel.question.start()
	}

	private fun startGameTimer() {
		// start timer for game
		gameTimer = object : BetterTimer(90000, 1000) {
			override fun onTick(millisUntilFinished: Long) {
				gameTimeNumber -= 1
				words_time_text.text = (gameTimeNumber).toString()
			}

			override fun onFinish() {
				endGame()
			}
		}.start()
	}

	private fun setupButtons() {
		// Red means "not the same": for a pair with relation "NO", wordsAreSame is false, so red
		// passes true.
		words_btn_red.setOnClickListener { processResponse(!wordsAreSame) }
		words_btn_blue.setOnClickListener { processResponse(wordsAreSame) }
	}

	private fun changeWords(word1: String, word2: String) {
		words_word1.text = word1
		words_word2.text = word2

		// start timing this word pair
		GameModel.question.start()
	}

	private fun processResponse(isCorrect: Boolean) {
		// tell GameModel whether the response was correct or not
		GameModel.question.endQuestion(questionID, isCorrect)
		numberOfAttempts += 1
		if (isCorrect) correctAttempts += 1

		// show whether a correct or incorrect response has been made
		GameModel.flashResponseImage(isCorrect, words_response_image)

		updateProgressBar()
		flipFeathers()
	}

	private fun updateProgressBar() {
		// The score passed is correct minus wrong answers: 7 correct out of 10 attempts gives
		// 2*7-10 = 4.
		val progressToSet = GameModel.getProgressBarProgress(
			GameType.WordsOfAFeather,
			currentLevel,
			(2*correctAttempts) - numberOfAttempts)

		level_progress_woaf.progress = progressToSet.roundToInt()
	}

	/**
	 * The buttons stay disabled through the 600 ms flip so one pair cannot be answered twice; only
	 * the bottom feather's last end action turns them back on.
	 */
	private fun flipFeathers() {
		// disable response buttons
		words_btn_red.isEnabled = false
		words_btn_blue.isEnabled = false

		// flip top feather
		words_feather_top.animate().scaleY(0.01f).setDuration(300).withEndAction {
			words_feather_top.animate().scaleY(1f).setDuration(300).start()
		}.start()

		// flip bottom feather
		words_feather_bottom.animate().scaleY(0.01f).setDuration(300).withEndAction {
			words_feather_bottom.animate().scaleY(1f).setDuration(300).withEndAction {
				words_btn_red.isEnabled = true
				words_btn_blue.isEnabled = true
			}.start()
		}.start()

		// "flip" words
		words_word1.animate().scaleY(0.01f).setDuration(300).withEndAction {
			// The next pair loads while word1 is squashed, so the text changes out of sight; word2
			// changes in the same call.
			getWordPair()
			words_word1.animate().scaleY(1f).setDuration(300).start()
		}.start()
		words_word2.animate().scaleY(0.01f).setDuration(300).withEndAction {
			words_word2.animate().scaleY(1f).setDuration(300).start()
		}.start()
	}

	private fun endGame() {
		// Both target screens get the same extras; for onboarding, step 3 is also saved to prefs.
		val goingTo = (if (partOfOnboarding) {
			Intent(applicationContext, OnboardingActivity::class.java)
		} else {
			Intent(applicationContext, PostGameActivity::class.java)
		})
			.putExtra("onboardingStep", 3)
			.putExtra("gamePosition", GameType.WordsOfAFeather.getPositionFromGame())
			.putExtra("totalAttempts", numberOfAttempts)
			.putExtra("correctAttempts", correctAttempts)
			.putExtra("levelPlayed", currentLevel)

		if (partOfOnboarding) {
			prefs.edit().putInt("onboardingStep", 3).apply()
		}

		gameTimer?.cancel()
		countdownTimer?.cancel()
		isPlaying = false

		startActivity(goingTo)
	}

	private fun getWordPair() {
		val dbHandler = WOAFDatabaseHandler(applicationContext, null)

		// find word pair with correct difficulty
		var difficulty: String = ""

		// Levels 1 and 2 go Easy, then Medium from 20 attempts, then Hard from 30; level 3 goes
		// Medium, then Hard from 20; levels 4 and 5 are always Hard; any other level gets Easy.
		difficulty = when (currentLevel) {
			1, 2 -> {
				when (numberOfAttempts) {
					in 0..19 -> "Easy"
					in 20..29 -> "Medium"
					else -> "Hard"
				}
			}
			3 -> {
				when (numberOfAttempts) {
					in 0..19 -> "Medium"
					else -> "Hard"
				}
			}
			4, 5 -> "Hard"
			else -> "Easy"
		}

		val item: WordsItem? = dbHandler.findWordPair(difficulty)

		// A null result or an already used ID makes the method call itself for another draw.
		if (item == null) {
			getWordPair()
			println("No match found")
		} else {
			println(item.word1)
			println(item.word2)
			println(item.relation)

			if (usedIDs.contains(item.questionID)) {
				getWordPair()
			} else {
				wordsAreSame = item.relation == "YES"
				// Recording the ID makes later draws in this game reject it.
				usedIDs.add(item.questionID!!)
				changeWords(item.word1!!, item.word2!!)
				questionID = item.questionID!!
			}
		}
	}

	/**
	 * Go back only closes the dialog, and the timers keep running meanwhile; Quit leaves the same
	 * way onPause does.
	 */
	private fun quitDialog () {
		val builder = AlertDialog.Builder(this)
		val viewGroup = findViewById<ViewGroup>(R.id.words_layout)
		val dialogView = layoutInflater.inflate(R.layout.close_game_dialog, viewGroup, false)

		builder.setView(dialogView)

		val closeButton = dialogView.findViewById<Button>(R.id.quit_button)
		val goBackButton = dialogView.findViewById<Button>(R.id.goBack_button)

		val alertDialog = builder.create()

		closeButton.setOnClickListener {
			val goingTo: Intent = if (partOfOnboarding) {
				Intent(applicationContext, OnboardingActivity::class.java).putExtra("onboardingStep", 2)
			} else {
				Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.WordsOfAFeather.getPositionFromGame())
			}

			gameTimer?.cancel()
			countdownTimer?.cancel()
			// Cleared before startActivity so the onPause caused by leaving does not navigate
			// again.
			isPlaying = false
			GameModel.question.answers = ArrayList()
			alertDialog.dismiss()
			startActivity(goingTo)
		}

		alertDialog.show()

		goBackButton.setOnClickListener {
			alertDialog.dismiss()
		}
	}
}
