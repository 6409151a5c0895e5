/*
 * Runs an interactive tutorial for the Weigh Station game on one screen, stepping through four
 * stages by changing text, visibility and click listeners on the same views. In the second stage
 * blue is the correct button and in the third stage red is. A correct tap fades the response image
 * and then moves on; a wrong tap only shows a message. The last stage removes the answer
 * listeners, logs completion and opens WeighGame with the extras read in onCreate.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

class WeighTutorial : AppCompatActivity() {

    /**
     * Chooses what the close button does and is passed on to WeighGame.
     */
    private var partOfOnboarding: Boolean = false
    /**
     * Starts at 1, but onCreate overwrites it whenever extras exist, and getInt gives 0 if
     * levelToPlay is missing.
     */
    private var currentLevel: Int = 1
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weigh_tutorial)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        val bundle = intent.extras
        bundle?.let {
            partOfOnboarding = it.getBoolean("partOfOnboarding", false)
            currentLevel = it.getInt("levelToPlay")
        }

        setupCloseButton()
        setupInitialView()
    }

    private fun setupCloseButton() {
        findViewById<ImageView>(R.id.weigh_tutorial_close).setOnClickListener {
            if (partOfOnboarding) {
                // During onboarding the close button just goes back instead of opening the game
                // intro.
                onBackPressed()
            } else {
                // Outside onboarding, opens the game intro for this game, identified by
                // GameType.WeighStation's position.
                val intent =
                    Intent(this.applicationContext, GameIntroActivity::class.java).putExtra(
                        "id",
                        GameType.WeighStation.getPositionFromGame()
                    )
                startActivity(intent)
            }
        }
    }

    private fun setupInitialView() {
        // Stays hidden until a correct answer calls flashResponseImage.
        findViewById<ImageView>(R.id.weigh_tutorial_response_image).visibility = View.INVISIBLE
        findViewById<Button>(R.id.weigh_tutorial_next_button).setOnClickListener {
            setupSecondView()
        }
    }

    private fun setupSecondView() {
        findViewById<View>(R.id.weigh_tutorial_blue_overlay).visibility = View.INVISIBLE
        findViewById<View>(R.id.weigh_tutorial_red_overlay).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.weigh_tutorial_question1).text = "1 + 2"
        findViewById<TextView>(R.id.weigh_tutorial_question2).text = "2 + 4"
        findViewById<TextView>(R.id.weigh_tutorial_message1).setText(R.string.weigh_tutorial_message2)
        // Hidden so that only a tap on the correct colour button moves the tutorial on.
        findViewById<Button>(R.id.weigh_tutorial_next_button).visibility = View.GONE

        findViewById<View>(R.id.weigh_tutorial_btn_blue).setOnClickListener {
            // Round 1 tells flashResponseImage to continue to the third stage.
            flashResponseImage(1)
        }

        findViewById<View>(R.id.weigh_tutorial_btn_red).setOnClickListener {
            findViewById<TextView>(R.id.weigh_tutorial_message1).setText(R.string.weigh_tutorial_wrong)
        }
    }

    /**
     * Shows the image fully opaque and above other views, then fades it to zero over 600 ms. Only
     * when the fade ends does it hide the image and advance: round 1 leads to the third stage and
     * any other value leads to the fourth.
     */
    private fun flashResponseImage(round: Int) {
        findViewById<ImageView>(R.id.weigh_tutorial_response_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.weigh_tutorial_response_image).alpha = 1.0f
        findViewById<ImageView>(R.id.weigh_tutorial_response_image).bringToFront()
        findViewById<ImageView>(R.id.weigh_tutorial_response_image).animate().alpha(0.0f)
            .setDuration(600).withEndAction {
                findViewById<ImageView>(R.id.weigh_tutorial_response_image).visibility =
                    View.INVISIBLE
                if (round == 1) {
                    setupThirdView()
                } else {
                    setupFourthView()
                }
            }
    }

    private fun setupThirdView() {
        findViewById<TextView>(R.id.weigh_tutorial_message1).setText(R.string.tutorial_try_one_more)
        findViewById<Button>(R.id.weigh_tutorial_next_button).visibility = View.GONE

        findViewById<TextView>(R.id.weigh_tutorial_question1).setText(R.string.weigh_placeholder1)
        findViewById<TextView>(R.id.weigh_tutorial_question2).setText(R.string.weigh_placeholder2)

        // These listeners replace the second stage's ones, so the colours swap roles: red now
        // passes round 2, and blue only shows the wrong-answer text.
        findViewById<View>(R.id.weigh_tutorial_btn_red).setOnClickListener {
            flashResponseImage(2)
        }

        findViewById<View>(R.id.weigh_tutorial_btn_blue).setOnClickListener {
            findViewById<TextView>(R.id.weigh_tutorial_message1).setText(R.string.weigh_tutorial_wrong)
        }
    }

    private fun setupFourthView() {
        findViewById<View>(R.id.weigh_tutorial_blue_overlay).visibility = View.VISIBLE
        findViewById<View>(R.id.weigh_tutorial_red_overlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.weigh_tutorial_message1).setText(R.string.robot_tutorial_message_4)
        findViewById<Button>(R.id.weigh_tutorial_next_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.weigh_tutorial_next_button).setText(R.string.play_game)

        // Clearing both listeners stops further taps from starting another fade or changing the
        // message.
        findViewById<View>(R.id.weigh_tutorial_btn_blue).setOnClickListener(null)
        findViewById<View>(R.id.weigh_tutorial_btn_red).setOnClickListener(null)

        findViewById<Button>(R.id.weigh_tutorial_next_button).setOnClickListener {
            // Logs completion before launching the game, which gets the onboarding flag and the
            // level read in onCreate.
            mixpanel.track("Completed Game Tutorial", JSONObject().put("Game", "Weigh Station"))
            startActivity(
                Intent(this.applicationContext, WeighGame::class.java).putExtra(
                    "partOfOnboarding",
                    partOfOnboarding
                ).putExtra("levelToPlay", currentLevel)
            )
        }
    }

}
