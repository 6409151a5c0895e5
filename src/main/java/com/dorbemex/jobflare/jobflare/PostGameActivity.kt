/*
 * Shows the results screen after a game and records the result. onCreate reads the level and
 * attempt counts from the intent, works out score and net score through GameType, and decides
 * whether the next unplayed level was passed, raising the stored max when it was. It then fills in
 * the stats, feedback text and either a star animation or a progress bar. On first creation only,
 * it queues the score in Paper storage and bulk-uploads it when online; on success it compares the
 * user's profile scores with a snapshot taken before the upload to show any gains. onStart posts a
 * delayed banner for a queued message and a pop-up check, and the play-again button leads to the
 * next level, the same level, or the game map.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import org.json.JSONObject

class PostGameActivity : AppCompatActivity(), PlayerGuideView.PlayerGuideViewListener {

    internal lateinit var mixpanel: MixpanelAPI
    private lateinit var prefs: SharedPreferences

    /**
     * Both scores are derived in setupScore from the attempt counts in the intent; they are also
     * the values queued for upload.
     */
    private var score = 0
    private var netScore = 0
    private var correctAttempts = 0
    private var totalAttempts = 0
    private var game: GameType = GameType.None
    /**
     * One-based level from the "levelPlayed" extra; threshold lookups read index currentLevel - 1.
     */
    private var currentLevel = 1

    /**
     * Saved in onSaveInstanceState so a recreated screen shows the same outcome, not a recomputed
     * one.
     */
    private var passedLevel = false
    // The state of a recreated screen (after a rotation), whose score was already counted and sent.
    private var savedState: Bundle? = null
    // Runs onStart's delayed checks; onStop removes them and the next onStart posts them again.
    private val startHandler = Handler()

    /**
     * Profile scores captured in getData, before the upload, so determineScoreChanges can take the
     * difference after a successful upload.
     */
    private var previousAbilityScore = 0
    private var previousCategoryScore = 0
    private var abilityScoreChange = 0
    private var categoryScoreChange = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_game)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        // These preferences are passed to the GameType max-level calls and also hold the feedback
        // rotation counter.
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        // Must be set before getData, because setupScore and checkIfPassedLevel read it to skip
        // tracking and fragment creation on recreation.
        savedState = savedInstanceState

        // Paper must be initialised before sendScoreAndAnswersToServer reads and writes its book.
        Paper.init(this)
        GameModel.setOfflineGUIDIdentifier(this)

        val bundle = intent.extras
        if (bundle != null) {
            // Without extras, or without this key, the level stays 1.
            currentLevel = bundle.getInt("levelPlayed", 1)
            println("Level played: $currentLevel")
        }

        println("Answers: ${GameModel.question.answers}")

        // getData runs the whole chain (previous scores, score, pass check, view setup) before the
        // upload, so the baseline scores come from before the upload.
        getData()
        setupPlayAgainButton()
        // Only a fresh screen queues and uploads the score; after a rotation it would otherwise be
        // queued a second time.
        if (savedInstanceState == null) sendScoreAndAnswersToServer(score, netScore)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After a first-time pass the stored max already equals the current level, so recomputing
        // would file the level as a replay; the saved flag avoids that.
        outState.putBoolean("passedLevel", passedLevel)
    }

    override fun onStop() {
        super.onStop()
        // Drops both pending checks, so neither fires while the screen is stopped.
        startHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached again on every start; each click goes to goHome.
        setupHomeButton()

        // The queued-message banner comes at 1000 ms and the pop-up check at 2500 ms, so the
        // pop-up follows the banner.
        startHandler.postDelayed({
            checkForQueuedMessage()
        }, 1000)

        startHandler.postDelayed({
            checkForPopUp()
        }, 2500)
    }

//////// view setup ////////

    private fun getData() {
        // Without extras the game position is 0 and both attempt counts are 0.
        var gamePosition = 0
        val bundle = intent.extras
        if (bundle != null) {
            gamePosition = bundle.getInt("gamePosition", 0)
            totalAttempts = bundle.getInt("totalAttempts", 0)
            correctAttempts = bundle.getInt("correctAttempts", 0)
        }

        game = GameType.None.getGameFrom(gamePosition)

        setPreviousScores()
        setupScore()
    }

    private fun setPreviousScores() {
        val user = Utility.myUser

        // Missing user or profile gives a baseline of 0.
        previousAbilityScore = user?.userProfile?.abilityScore ?: 0

        when (game.category) {
            // Category scores are Floats cut to Int, so a stored 12.9 becomes 12; categories not
            // listed leave the baseline at 0.
            GameCategory.MentalFitness -> previousCategoryScore = user?.userProfile?.mentalScore?.toInt() ?: 0
            GameCategory.Verbal -> previousCategoryScore = user?.userProfile?.verbalScore?.toInt() ?: 0
            GameCategory.Math -> previousCategoryScore = user?.userProfile?.mathScore?.toInt() ?: 0
            else -> {}
        }
    }

    private fun setupScore() {
        // Only the score needs a context; the net score depends on the attempt counts alone.
        score = game.getScore(applicationContext, totalAttempts, correctAttempts)
        netScore = game.getNetScore(totalAttempts, correctAttempts)

        // A recreated screen does not count the game again.
        if (savedState == null) mixpanel.people.increment("Games Played", 1.0)

        // checkIfPassedLevel goes on to setupView, so the whole view is filled from here.
        checkIfPassedLevel()
    }

    private fun checkForQueuedMessage() {
        val queuedMessage = Utility.queuedMessage
        // An empty string means no message is waiting.
        if (queuedMessage.isNotEmpty()) {
            runOnUiThread {
                Flashbar.Builder(this)
                    .gravity(Flashbar.Gravity.TOP)
                    .duration(5000)
                    .castShadow(true, 10)
                    .title("JobFlare")
                    .titleColorRes(R.color.black)
                    .titleSizeInSp(16f)
                    .message(queuedMessage)
                    .messageColorRes(R.color.black)
                    .messageSizeInSp(14f)
                    .showIcon()
                    .icon(R.drawable.message_tab_sel)
                    .iconColorFilter(ContextCompat.getColor(this, R.color.deepSpace))
                    .iconAnimation(FlashAnim.with(this).animateIcon().pulse(1f, 0.85f).duration(750))
                    .backgroundDrawable(R.drawable.white_rounded_rectangle)
                    .vibrateOn(Flashbar.Vibration.SHOW)
                    .listenBarTaps(object : Flashbar.OnTapListener {
                        override fun onTap(flashbar: Flashbar) {
                            // Tapping the banner opens MainActivity with the stored deep link.
                            handleDeeplink(Utility.deepLink)

                            mixpanel.track("Notification Tapped")

                            flashbar.dismiss()
                        }
                    })
                    .enterAnimation(
                        FlashAnim.with(this)
                            .animateBar()
                            .duration(700)
                            .alpha()
                            .overshoot()
                    )
                    .exitAnimation(
                        FlashAnim.with(this)
                            .animateBar()
                            .duration(400)
                            .alpha()
                            .accelerateDecelerate()
                    )
                    .barDismissListener(object : Flashbar.OnBarDismissListener {
                        override fun onDismissProgress(bar: Flashbar, progress: Float) {}

                        // Every dismissal, tapped or not, clears the stored deep link.
                        override fun onDismissed(bar: Flashbar, event: Flashbar.DismissEvent) { Utility.deepLink = "" }

                        override fun onDismissing(bar: Flashbar, isSwiped: Boolean) {}
                    }).build().show()
            }

            // Cleared as soon as the banner is posted, so each queued message shows once.
            Utility.queuedMessage = ""
        }
    }

    /**
     * Opens MainActivity with the link as its data URI and also stores it in Utility.deepLink.
     */
    fun handleDeeplink(link: String) {
        println("Handling deeplink: $link")

        val intent = Intent(this, MainActivity::class.java)
        intent.data = Uri.parse(link)
        Utility.deepLink = link
        startActivity(intent)
    }

    /**
     * Decides the level outcome and its tracking status, adds the star fragment, then fills the
     * view. Example: with a stored max of 2, playing level 3 with net score 18 against a threshold
     * of 15 raises the max to 3 and tracks "Passed"; the same net score on level 2 tracks
     * "Previous Level".
     */
    private fun checkIfPassedLevel() {
        // Track
        val message = JSONObject()
            .put("Game", game.title)
            .put("Score", score)
            .put("Net Score", netScore)
            .put("Level", currentLevel)

        // Only the next unplayed level, one above the stored max, can be passed. Replaying an
        // earlier level never changes the max. The threshold list is indexed from zero, so level 3
        // reads levelNetScoreThresholds[2]. A recreated screen keeps the outcome it showed, since its
        // pass has already raised the stored max.
        if (savedState != null) {
            // Restores the flag written in onSaveInstanceState; a missing key reads as false.
            passedLevel = savedState!!.getBoolean("passedLevel")
        } else if (currentLevel == game.getMaxLevel(prefs) + 1) {
            // Reaching the threshold exactly counts as a pass.
            if (netScore >= game.levelNetScoreThresholds[currentLevel - 1]) {
                println("Passed level $currentLevel")
                // The max is raised before the StarFragment below is built, so its star count
                // already includes the new level.
                game.updateMaxLevel(prefs, currentLevel)
                passedLevel = true
                message.put("Level Status", "Passed")
            } else {
                println("Failed to pass level $currentLevel")
                passedLevel = false
                message.put("Level Status", "Failed")
            }
        } else {
            passedLevel = false
            message.put("Level Status", "Previous Level")
        }

        // A recreated screen was tracked already, and its star fragment is restored with it.
        if (savedState == null) mixpanel.track("Completed Game", message)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The fragment receives the stored max level as a Float.
        if (savedState == null) fragmentTransaction.add(
            R.id.post_game_stars_container,
            StarFragment.newInstance(game.getMaxLevel(prefs).toFloat(), true)
        ).commit()

        setupView()
    }

    private fun setupView() {
        val gameLogoImage = findViewById<ImageView>(R.id.post_game_image)
        gameLogoImage.setImageResource(game.gameLogo)

        val gameTitleText = findViewById<TextView>(R.id.post_game_name)
        gameTitleText.text = game.title

        val correctAnswersText = findViewById<TextView>(R.id.correct_text)
        correctAnswersText.text = correctAttempts.toString()

        val incorrectAnswersText = findViewById<TextView>(R.id.incorrect_text)
        // Incorrect answers are not passed in; they are total minus correct.
        incorrectAnswersText.text = (totalAttempts - correctAttempts).toString()

        val netScoreText = findViewById<TextView>(R.id.net_score_text)
        netScoreText.text = netScore.toString()

        // On a pass the progress bar is hidden, and after 500 ms the star at zero-based index
        // currentLevel - 1 is animated.
        if (passedLevel) {
            hideProgressBar()

            val handler = Handler()
            handler.postDelayed(
                {
                    animateNewStar(currentLevel - 1)
                }, 500
            )

        } else {
            // The bar's fill for this level and net score comes from GameModel.
            val progressBarProgress = GameModel.getProgressBarProgress(game, currentLevel, netScore)

            var fastGameProgressBarProgress = progressBarProgress
            // For FastFriends and Infruition an all-correct round fills the bar to 100, including
            // a round with zero attempts.
            if (correctAttempts == totalAttempts &&
                arrayOf(GameType.FastFriends, GameType.Infruition).contains(game)
            ) {
                fastGameProgressBarProgress = 100f
            }

            val progressBar = findViewById<ProgressBar>(R.id.post_game_progress)
            // The Float progress is cut to an Int.
            progressBar.progress = fastGameProgressBarProgress.toInt()
        }

        println("Current level: $currentLevel Max level: ${game.getMaxLevel(prefs)}")

        // After a pass the stored max already equals the current level; otherwise the next
        // unplayed level is max + 1.
        var maxLevelToCalculateScore = if (passedLevel) {
            game.getMaxLevel(prefs)
        }
        else {
            game.getMaxLevel(prefs) + 1
        }

        // Keeps the threshold index from going below zero.
        if (currentLevel < 1) { currentLevel = 1 }
        val displayedNetScoreTarget = game.levelNetScoreThresholds[currentLevel - 1]

        // Example: stored max 3, no pass, so the target is 4; playing level 2 is a replay, while
        // playing level 4 is a first attempt.
        val isReplay = currentLevel != maxLevelToCalculateScore
        setFeedbackText(game, displayedNetScoreTarget, currentLevel, isReplay)

        val playAgainButton = findViewById<Button>(R.id.play_again_button)

        // The text matches the click routing in setupPlayAgainButton: "Game Map" after a replay
        // without a pass, "Play Next Level" after a pass below level 5, otherwise "Play Again".
        playAgainButton.text = if (!passedLevel) {
            if (currentLevel != game.getMaxLevel(prefs) + 1) {
                "Game Map"
            } else {
                if (passedLevel && currentLevel != 5) {
                    "Play Next Level"
                } else {
                    "Play Again"
                }
            }
        } else {
            if (passedLevel && currentLevel != 5) {
                "Play Next Level"
            } else {
                "Play Again"
            }
        }
    }

    /**
     * star is a zero-based index; shapeX spreads emitters over fifths of the width, so star 2
     * emits at 0.4 of the width, halfway down.
     */
    private fun animateNewStar(star: Int) {
        val shapeX = star / 5.0

        val drawable = ContextCompat.getDrawable(this, R.drawable.star)

        drawable?.let {
            val starShape = Shape.DrawableShape(it, false)

            // Star particles head upward between 230 and 310 degrees, live 2 s and fade; the
            // stream runs for 500 ms at 40 per second.
            findViewById<KonfettiView>(R.id.konfettiView).build()
                .addColors(*intArrayOf(ContextCompat.getColor(this, R.color.shootingStar)))
                .setDirection(230.0, 310.0)
                .setSpeed(2f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(starShape)
                .addSizes(Size(12))
                .setPosition((findViewById<KonfettiView>(R.id.konfettiView).width * shapeX).toFloat(), (findViewById<KonfettiView>(R.id.konfettiView).height / 2).toFloat())
                .streamFor(40, 500L)
        }

        // Every StarFragment present animates the same star index.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is StarFragment) {
                fragment.animateStar(star)
            }
        }
    }

    private fun hideProgressBar() {
        // Both the middle marker and the progress bar are removed, not just hidden, so they take
        // no layout space.
        val progressMiddle = findViewById<View>(R.id.progress_middle_view)
        progressMiddle.visibility = View.GONE

        val progressBackground = findViewById<ProgressBar>(R.id.post_game_progress)
        progressBackground.visibility = View.GONE
    }

    private fun setFeedbackText(game: GameType, netScoreRequired: Int, currentLevel: Int, isReplay: Boolean) {
        // One rotation counter is shared by every feedback list, so consecutive games step through
        // different lines.
        val postGameFeedbackNumber = prefs.getInt("postGameFeedbackNumber", 0)
        // The near-pass margin is 3 net points for FastFriends and Infruition, 5 for other games.
        val nearPassMargin = if (arrayListOf(GameType.FastFriends, GameType.Infruition).contains(game)) 3 else 5
        // The default list, used after a pass below level 5, points the player to the next level.
        var levelFeedback = arrayListOf(
            "Another one. . . level that is. Level ${currentLevel + 1} awaits.",
            "Can’t Stop, Won’t Stop. Shall we proceed to Level ${currentLevel + 1}?",
            "Would you believe that you’ve done it again? Level ${currentLevel + 1} is next!",
            "Nothing basic about that effort...let's move to Level ${currentLevel + 1}!",
            "Another one bites the dust! Go conquer Level ${currentLevel + 1}!",
            "The mind is your best muscle. Ready to go the distance on Level ${currentLevel + 1}?",
            "Game on! Another level down, no need to slow your roll. Let’s keep it going with Level ${currentLevel + 1}!",
            "YES! We’ll wait for the happy dance as you mentally prep for Level ${currentLevel + 1}.",
            "We’re like a proud parent over here, you earn stars so fast! Level ${currentLevel + 1} is waiting for you.",
        )
        if (passedLevel) {
            // All levels achieved
            if (currentLevel == 5) {
                levelFeedback = arrayListOf(
                    "So this is what adulting is. Congrats, player, you are official.",
                    "Another Level 5 pass. . .(humble brag to no one in particular).",
                    "Make way for the GOAT! 5 star players only, population YOU.",
                    "It’s lonely at the top. Just you and your stars.",
                    "Welcome to the 5 Star Players Club!",
                    "You reached for that stars and grabbed them all! Great job!",
                    "How's the view from up there? Congrats on making it to the top.",
                    "Is there anything you can’t do? Probably, but you won’t find it in JobFlare.",
                    "This is probably the part where we throw a party and celebrate you with a parade. How about a 5th star instead?",
                )
            }
        }
        // Replay feedback
        else if (isReplay) {
            // Passed level
            if (netScore >= netScoreRequired) {
                levelFeedback = arrayListOf(
                        "The best just keep getting better. Congrats on conquering Level $currentLevel (again)!",
                        "Gettin’ those reps in at the mental gym! Ready for more?",
                        "Maybe you’re born with it. Maybe it’s mental agility.",
                        "Repetition makes reputation. Keep building yours.",
                        "Nobody’s perfect… But you’re getting pretty close!",
                        "At this point, you’re just showing off.",
                        "We’re so proud of you. Just wanted to tell you in case no one has.",
                        "Consider your brain trained. Nothing can stop you now!",
                        "Your persistence is going to carry you places. Possibly to another level?",
                )
            }
            // Didn't pass level
            else {
                levelFeedback = arrayListOf(
                    "You’ve done it once before, you can do it again!",
                    "That may have been tough, but we’re still cheering for you. (Always)",
                    "It always seems impossible until it’s done. Let’s play again!",
                    "Your revenge is knocking out another level, you will not be defeated!",
                    "Either you run the game or the game runs you. Keep going!",
                    "Even if you fall on your face, you’re still moving forward! Play on!",
                    "Passing a level is not an act, it is a habit. Let’s make it happen.",
                    "The most certain way to succeed is always to try just one more time.",
                    "The ability to triumph begins with you. Let’s go!",
                )
            }
        }
        // First time playing feedback
        else if (netScoreRequired - netScore > nearPassMargin) {
            levelFeedback = arrayListOf(
                "Dust yourself off and play again! You need a score of $netScoreRequired to pass Level $currentLevel.",
                "Practice makes perfect! A score of $netScoreRequired on ${game.title} passes Level $currentLevel.",
                "The struggle is real, but you are too. Get $netScoreRequired on Level $currentLevel and keep going!",
                "I can’t even. . .but YOU can. You only need a $netScoreRequired to pass Level $currentLevel.",
                "SMH, we’ve been here too. But a $netScoreRequired on ${game.title} passes Level $currentLevel!",
                "Every champion was once a contender who refused to give up. Try Level $currentLevel again!",
                "You choose to play games and you choose to pass levels. Now choose to Play Again!",
                "Would you be willing to give it another go? Yeah, we click Play Again all the time.",
                "So you haven’t been able to knock out Level $currentLevel...YET! That little orange button is calling your name.",
            )
        }
        // Near pass
        else {
            levelFeedback = arrayListOf(
                "Ohhhh, level ${if (currentLevel == 5) currentLevel else currentLevel + 1} is goals. A net score of $netScoreRequired and you pass Level $currentLevel!",
                "So close! A score of $netScoreRequired will pass level $currentLevel, just play again!",
                "You’re heating up, you just need $netScoreRequired on Level $currentLevel to continue earning. Level up now!",
                "Get on my level! You're right there, let's play again.",
                "Fortune favors the brave, let's play again!",
                "You're too legit to quit, so don't give up now. You just need a net score of $netScoreRequired to pass Level $currentLevel!",
                "Victory is just around the corner. Give Level $currentLevel another try.",
                "This is not a sprint, it’s a mental marathon. Stars are rewarded to the finishers, so let’s play Level $currentLevel again!",
                "You have the endurance to power through Level $currentLevel. You just need a $netScoreRequired to move to the next level!",
            )
        }

        val feedbackText = findViewById<TextView>(R.id.feedback_text)
        // Each list has nine entries, so the counter index is always in range.
        feedbackText.text = levelFeedback[postGameFeedbackNumber]

        // The counter goes 0 to 8 and wraps back to 0.
        if (postGameFeedbackNumber < levelFeedback.count() - 1) {
            prefs.edit().putInt("postGameFeedbackNumber", postGameFeedbackNumber + 1).apply()
        } else {
            prefs.edit().putInt("postGameFeedbackNumber", 0).apply()
        }
    }

/////// score manipulation and upload ///////

    private fun sendScoreAndAnswersToServer(score: Int, netScore: Int) {
        println("Sending score to server: $score")
        // Holds earlier queued scores, if any, plus this one.
        var offlineScores = arrayListOf<Any>()
        // LinkedHashMap keeps the keys in insertion order in the stored entry.
        val scoreMap = LinkedHashMap<String, Any>()

        scoreMap["game_id"] = game.gameId
        scoreMap["level"] = currentLevel
        scoreMap["score"] = score
        scoreMap["net_score"] = netScore
        // Answers are attached only when present and then reset, so they are not sent again with
        // the next game's score.
        if (GameModel.question.answers.size > 0) {
            scoreMap["answers"] = GameModel.question.answers
            GameModel.question.answers = arrayListOf()
        }

        // The queue key joins the Score data type name, the offline identifier and "ForServer".
        val offlineKey = OfflineDataTypes.Score.asString() + GameModel.offlineDataIdentifier + "ForServer"

        if (Paper.book().contains(offlineKey)) {
            // Appending to the stored list keeps scores from earlier games that were not yet
            // uploaded.
            offlineScores = Paper.book().read(offlineKey)
        }

        offlineScores.add(scoreMap)

        GameModel.setOfflineGUIDIdentifier(this)

        // The queue is written before any upload attempt, so the score stays stored when offline
        // or when the upload fails.
        Paper.book().write(offlineKey, offlineScores)
        if (Utility.isOnline(this)) {
            GameModel.bulkUpload(this, prefs) { success ->
                if (success) {
                    println("Upload Success!")

                    // Score changes are shown only after a successful upload; on failure a toast
                    // appears and the change views keep their layout state.
                    determineScoreChanges()
                } else {
                    val message = "We're having trouble connecting to the internet. Please check your connection."
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun determineScoreChanges() {
        val user = Utility.myUser

        // Example: baseline ability 50 and a profile value of 53 after the upload give +3.
        abilityScoreChange = (user?.userProfile?.abilityScore ?: 0) - previousAbilityScore

        val categoryScore = when (game.category) {
            GameCategory.Math -> user?.userProfile?.mathScore ?: 0f
            GameCategory.MentalFitness -> user?.userProfile?.mentalScore ?: 0f
            GameCategory.Verbal -> user?.userProfile?.verbalScore ?: 0f
            else -> 0f
        }

        // The Float difference is cut to Int, so a rise from 12 to 12.7 counts as 0 and is not
        // shown.
        categoryScoreChange = (categoryScore - previousCategoryScore).toInt()

        displayScoreChanges()

        print("Ability old: $previousAbilityScore Change: $abilityScoreChange")
        print("Category old: $previousCategoryScore Change: $categoryScoreChange")
    }

    private fun displayScoreChanges() {
        // The shared list is reset and then gets only positive changes, keyed "ability" or
        // "category_" plus the category id.
        Utility.scoreChanges = arrayListOf()

        if (abilityScoreChange > 0) {
            val abilityScoreText = findViewById<TextView>(R.id.ability_change_text)
            // Only positive changes are shown, with a leading plus sign.
            abilityScoreText.text = String.format("+%s Ability Score", abilityScoreChange)
            val abilityLayout = findViewById<ConstraintLayout>(R.id.ability_change_view)
            abilityLayout.visibility = View.VISIBLE

            Utility.scoreChanges.add(ScoreChange("ability", abilityScoreChange))
        } else {
            val abilityLayout = findViewById<ConstraintLayout>(R.id.ability_change_view)
            abilityLayout.visibility = View.GONE
        }

        if (categoryScoreChange > 0) {
            val categoryScoreText = findViewById<TextView>(R.id.category_change_text)
            categoryScoreText.text = String.format("+%s %s Score", categoryScoreChange, game.category.description)
            val categoryLayout = findViewById<ConstraintLayout>(R.id.category_change_view)
            categoryLayout.visibility = View.VISIBLE

            Utility.scoreChanges.add(ScoreChange("category_" + game.category.id, categoryScoreChange))
        } else {
            val categoryLayout = findViewById<ConstraintLayout>(R.id.category_change_view)
            categoryLayout.visibility = View.GONE
        }

        // A score-change event is tracked only when at least one score went up.
        if (abilityScoreChange > 0 || categoryScoreChange > 0) {
            val message = JSONObject()
                .put("Ability Score Change", abilityScoreChange)
                .put("Category Score Change", categoryScoreChange)

            mixpanel.track("Score Change", message)
        }
    }

//////// button setup ///////

    private fun setupPlayAgainButton() {
        val playAgainButton = findViewById<Button>(R.id.play_again_button)
        // The button stays disabled for the first 1000 ms after creation.
        playAgainButton.isEnabled = false

        findViewById<Button>(R.id.play_again_button).setOnClickListener {
            // If they played replay
            if (!passedLevel && currentLevel != game.getMaxLevel(prefs) + 1) {
                goToGameMap()
            } else {
                playAgain()
            }
        }

        val handler = Handler()
        handler.postDelayed(
            {
                val playAgainButton = findViewById<Button>(R.id.play_again_button)
                playAgainButton.isEnabled = true
            }, 1000
        )
    }

    private fun goToGameMap() {
        // The game map screen gets this game's position as the "id" extra.
        val gameMapIntent = Intent(this, GameIntroActivity::class.java)
            .putExtra("id", game.getPositionFromGame())
        startActivity(gameMapIntent)
    }

    private fun setupHomeButton() {
        findViewById<TextView>(R.id.home_button).setOnClickListener {
            goHome()
        }

        findViewById<ImageView>(R.id.home_image).setOnClickListener {
            goHome()
        }
    }

    private fun playAgain() {
        // Level 5 has no next level, so a pass there replays level 5.
        val level = if (passedLevel && currentLevel != 5) {
            currentLevel + 1
        } else {
            currentLevel
        }

        println("Max level: ${game.getMaxLevel(prefs)} Passed level: $passedLevel Current level: $currentLevel")

        // Each listed game opens its own activity; any other game opens MainActivity.
        val gameToPlay = when (game) {
            GameType.MumbleJumble -> Intent(applicationContext, MumbleGame::class.java)
            GameType.FastFriends -> Intent(applicationContext, ExpertGame::class.java)
            GameType.RobotInspector -> Intent(applicationContext, RobotGame::class.java)
            GameType.WordsOfAFeather -> Intent(applicationContext, WordsGame::class.java)
            GameType.WeighStation -> Intent(applicationContext, WeighGame::class.java)
            GameType.Infruition -> Intent(applicationContext, InfruitionGame::class.java)
            else -> Intent(applicationContext, MainActivity::class.java)
        }

        gameToPlay.putExtra("levelToPlay", level)

        mixpanel.track("Play Again")

        // The game starts first; the profile refresh then runs on its own, and its result is only
        // logged.
        startActivity(gameToPlay)

        val user = Utility.myUser
        if (user != null) {
            val token = user.token
            val refreshToken = user.refreshToken
            if (token != null && refreshToken != null) {
                Utility.getUserProfile(token, refreshToken, prefs) { success ->
                    if (success) {
                        println("Success")
                    }
                }
            }
        }
    }

    private fun goHome() {
        val navigateHome = Intent(applicationContext, MainActivity::class.java)
        mixpanel.track("Go Home")
        startActivity(navigateHome)
    }

//////// pop up ////////

    private fun checkForPopUp() {
        // The pop-up is considered only for these three games.
        if (!arrayListOf(GameType.RobotInspector, GameType.WordsOfAFeather, GameType.WeighStation).contains(game)) { return }

        // A pop-up still open (or restored with a recreated screen) is not shown a second time.
        if (currentLevel == 2 && passedLevel && supportFragmentManager.findFragmentByTag("PopUpFragment") == null) {
            // A level-2 pass in one of these games offers the other game in its category.
            showPopUp(game.otherGameInCategory, PlayerGuidingPopUp.NewGameUnlocked)
        }
    }

    private fun showPopUp(game: GameType?, type: PlayerGuidingPopUp) {
        val playerGuideView = PlayerGuideView.newInstance(game, type, 1)

        // The tag matches the lookup in checkForPopUp, which keeps the pop-up from being shown
        // twice.
        playerGuideView.show(supportFragmentManager, "PopUpFragment")
    }

    /**
     * The pop-up's call to action opens the game map for the game it names.
     */
    override fun popUpCTA(game: GameType) {
        val gameMapIntent = Intent(this, GameIntroActivity::class.java)
            .putExtra("id", game.getPositionFromGame())
        startActivity(gameMapIntent)
    }
}
