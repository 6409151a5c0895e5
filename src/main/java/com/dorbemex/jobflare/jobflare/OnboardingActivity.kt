/*
 * Runs the onboarding game steps: it shows an OnboardingAdapter for the current step and scores
 * results passed back through intent extras. Scores are queued in Paper storage under a
 * per-identifier key and then bulk uploaded through GameModel. onCreate must run first to set up
 * Mixpanel, prefs and Paper, and onStart then handles any pending score on each start. When the
 * upload succeeds the list is rebuilt. At step 4 the button is enabled, and tapping it stores step
 * 5 and opens ProgressReportActivity.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import org.json.JSONObject

class OnboardingActivity : AppCompatActivity() {

    /**
     * The onboarding step; setupMainText has text for 2 to 4, and any other value shows the intro
     * text.
     */
    private var activeGame: Int = 1
    private lateinit var mixpanel: MixpanelAPI
    private lateinit var prefs: SharedPreferences
    /**
     * Copied from intent extras in getScoreData; a nonzero totalAttempts means a finished game is
     * waiting to be scored.
     */
    private var totalAttempts = 0
    private var correctAttempts = 0
    private var myScore = 0
    private var myNetScore = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        mixpanel =
            MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

        intent.extras?.let {
            activeGame = intent.extras!!.getInt("onboardingStep", 1)
            // Applies only when extras exist; a missing extra defaults to 1, and an explicit 0 is
            // also turned into 1.
            if (activeGame == 0) activeGame = 1

            println("Active game: $activeGame")
        }

        findViewById<RecyclerView>(R.id.onboarding_recycler).apply {
            layoutManager = GridLayoutManager(applicationContext, 1)
            adapter = OnboardingAdapter(this@OnboardingActivity, this@OnboardingActivity, activeGame)
        }

        findViewById<SpinKitView>(R.id.onboarding_loading).visibility = View.GONE

        mixpanel.track("View Onboarding", JSONObject().put("Onboarding Step", activeGame))

        // Paper must be initialised here because onStart, which runs after onCreate, reads and
        // writes Paper.book() when it queues a score.
        Paper.init(this)

        GameModel.setOfflineGUIDIdentifier(this)

        // The button starts dimmed and disabled; only animateNextButton enables it, at step 4.
        findViewById<Button>(R.id.to_player_card_button).alpha = 0.5F
        findViewById<Button>(R.id.to_player_card_button).isEnabled = false

    }

    /**
     * Overriding without calling super means the back button does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    /**
     * onStart runs every time the activity becomes visible. sendScoreAndAnswersToServer clears the
     * counters so the same game is not scored twice.
     */
    override fun onStart() {
        super.onStart()
        getScoreData()
        setupMainText()
    }

    private fun animateToNextGame() {
        findViewById<RecyclerView>(R.id.onboarding_recycler).adapter = OnboardingAdapter(this@OnboardingActivity, this@OnboardingActivity, activeGame)
        if (activeGame == 4) {
            animateNextButton()
        }
    }

    private fun getScoreData() {
        var gamePosition = 0
        intent.extras?.let {
            println("Intent extras: ${intent.extras}")
            gamePosition = intent.extras!!.getInt("gamePosition", 0)
            totalAttempts = intent.extras!!.getInt("totalAttempts", 0)
            correctAttempts = intent.extras!!.getInt("correctAttempts", 0)
        }

        // With no attempts there is nothing to score, so the list is rebuilt for the current step
        // right away.
        if (totalAttempts != 0) {
            println("Setting up score")
            findViewById<SpinKitView>(R.id.onboarding_loading).visibility = View.VISIBLE
            setupScore(gamePosition)
        } else {
            animateToNextGame()
        }

    }

    private fun setupScore(gamePosition: Int) {

        val gameType: GameType = GameType.None.getGameFrom(gamePosition)

        myScore = gameType.getScore(applicationContext, totalAttempts, correctAttempts)
        myNetScore = gameType.getNetScore(totalAttempts, correctAttempts)

        mixpanel.track("Completed Game", JSONObject()
            .put("Game", gameType.title)
            .put("Score", myScore)
            .put("Net Score", myNetScore)
            .put("Level", 1)
        )
        // Adds 1 to the Mixpanel people property "Games Played".
        mixpanel.people.increment("Games Played", 1.0)

        sendScoreAndAnswersToServer(myScore, gameType, myNetScore)

    }

    private fun sendScoreAndAnswersToServer(score: Int, gameType: GameType, netScore: Int) {

        println("Sending score to server: $score")

        // Onboarding always uploads level 1, the same as the Level sent to Mixpanel in setupScore.
        val activeLevel = 1

        val paramsMap: MutableMap<String, Any> = mutableMapOf()
        paramsMap["game_id"] = gameType.gameId
        paramsMap["level"] = activeLevel
        paramsMap["score"] = score
        paramsMap["net_score"] = netScore

        // The answers are attached once and then replaced with an empty list, so the next score
        // does not send them again.
        if (GameModel.question.answers.isNotEmpty()) {
            paramsMap["answers"] = GameModel.question.answers
            GameModel.question.answers = arrayListOf()
        }

        // Queue the score locally before attempting the upload.

        intent.removeExtra("totalAttempts")
        intent.removeExtra("correctAttempts")
        // Because the extras and counters are cleared before the upload, a later onStart sees
        // totalAttempts 0 even if the upload fails. The score then stays only in the Paper queue.
        totalAttempts = 0
        correctAttempts = 0

        // The key joins "games", the offline identifier and "ForServer", so each identifier gets
        // its own queue.
        val fileName = OfflineDataTypes.Score.asString() + GameModel.offlineDataIdentifier + "ForServer"
        // Earlier queued entries are read and this one is appended, so scores that were not
        // uploaded stay queued with the new one.
        val bulkArray = if (Paper.book().contains(fileName)) {
            Paper.book().read<ArrayList<Any>>(fileName)
        } else {
            arrayListOf()
        }

        bulkArray.add(paramsMap)

        GameModel.setOfflineGUIDIdentifier(this)
        Paper.book().write(fileName, bulkArray)

        // When offline, the score stays queued, the spinner is hidden and the list does not
        // change.
        if (!Utility.isOnline(this)) {
            Toast.makeText(
                this,
                "We're having trouble connecting to the internet. Please check your connection and try again.",
                Toast.LENGTH_LONG
            ).show()
            findViewById<SpinKitView>(R.id.onboarding_loading).visibility = View.GONE

        } else {
            println("Bulk uploading")
            // If the upload succeeds, the adapter is rebuilt with the current activeGame. If it
            // fails, a toast is shown. The spinner is hidden in both cases.
            GameModel.bulkUpload(this, prefs) { success ->
                if (success) {
                    animateToNextGame()
                } else {
                    Toast.makeText(this, "We're having trouble connecting to the internet. Please check your connection and try again.", Toast.LENGTH_LONG).show()
                }
                findViewById<SpinKitView>(R.id.onboarding_loading).visibility = View.GONE
            }
        }
    }

    private fun animateNextButton() {
        findViewById<Button>(R.id.to_player_card_button).animate().alpha(1F).setDuration(800).start()
        findViewById<Button>(R.id.to_player_card_button).isEnabled = true
        findViewById<Button>(R.id.to_player_card_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {

                // Stores step 5 in the "jobFlare" prefs before opening the progress report; this
                // activity is not finished here.
                prefs.edit().putInt("onboardingStep", 5).apply()
                val intent = Intent(applicationContext, ProgressReportActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun setupMainText() {
        findViewById<TextView>(R.id.onboarding_header_label).text =
            when (activeGame) {
                2 -> {
                    "Nice job! Next up, we'll measure your language processing."
                }
                3 -> {
                    "You're doing great! Now let's check out your math skills."
                }
                4 -> {
                    "All done! Let's see how you measure up."
                }
                else -> {
                    "These first 3 games have the strongest influence on your scores, so it’s important to earn as many points as you can."
                }
            }
    }

}
