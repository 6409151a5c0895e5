/*
 * Runs a scripted two-round walkthrough of the robot game before the real game starts. The first
 * button opens round one, where blue is correct. A correct tap fades a response image, and when
 * the fade ends the next step is set up: round two, where red is correct, and then the final
 * screen. On the final screen the same button launches RobotGame and logs a tutorial-completed
 * event. partOfOnboarding and currentLevel are read once in onCreate and passed through to
 * whichever screen comes next.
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

class RobotTutorial : AppCompatActivity() {

    private lateinit var mixpanel: MixpanelAPI

    /**
     * Decides what the close button does and is forwarded to RobotGame.
     */
    private var partOfOnboarding = false
    /**
     * Stays 1 only when the intent has no extras; an extras bundle without "levelToPlay" makes
     * getInt return 0.
     */
    private var currentLevel = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_robot_tutorial)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        intent.extras?.let { extras ->
            partOfOnboarding = extras.getBoolean("partOfOnboarding", false)
            currentLevel = extras.getInt("levelToPlay")
        }

        // Both handlers are attached once here; every later step only rewrites texts, visibilities
        // and listeners on the same layout.
        setupInitialView()
        setupCloseButton()
    }

    private fun setupInitialView() {
        findViewById<Button>(R.id.robot_tutorial_next_button_1).setOnClickListener {
            setupSecondView()
        }
    }

    private fun setupCloseButton() {
        findViewById<ImageView>(R.id.robot_tutorial_close).setOnClickListener {
            // During onboarding the tutorial returns to the previous screen; otherwise it opens
            // the game intro screen for this game type.
            if (partOfOnboarding) {
                onBackPressed()
            } else {
                val intent = Intent(applicationContext, GameIntroActivity::class.java)
                    .putExtra("id", GameType.RobotInspector.getPositionFromGame())
                startActivity(intent)
            }
        }
    }

    /**
     * round picks the step that follows the fade: 1 leads to round two, and any other value leads
     * to the final screen.
     */
    private fun flashResponseImage(round: Int) {
        findViewById<ImageView>(R.id.robot_tutorial_response_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.robot_tutorial_response_image).alpha = 1f
        findViewById<ImageView>(R.id.robot_tutorial_response_image).bringToFront()

        // The next step is set up only in the end action, so the new texts and listeners appear
        // after the 600 ms fade has finished.
        findViewById<ImageView>(R.id.robot_tutorial_response_image).animate().alpha(0f).setDuration(600).withEndAction {
            findViewById<ImageView>(R.id.robot_tutorial_response_image).visibility = View.INVISIBLE
            if (round == 1) {
                setupThirdView()
            } else {
                setupFourthView()
            }
        }
    }

    private fun setupSecondView() {
        findViewById<TextView>(R.id.robot_tutorial_message_1).setText(R.string.robot_tutorial_message_2)

        // Hide views of previous layouts
        findViewById<View>(R.id.robot_tutorial_same_overlay).visibility = View.INVISIBLE
        findViewById<View>(R.id.robot_tutorial_different_overlay).visibility = View.INVISIBLE
        // GONE rather than INVISIBLE, so the button takes no layout space until the final screen
        // shows it again.
        findViewById<Button>(R.id.robot_tutorial_next_button_1).visibility = View.GONE

        // Choices
        findViewById<View>(R.id.robot_tutorial_btn_blue).setOnClickListener {
            // Blue is the right answer in round one; red only rewrites the message and leaves the
            // round open for another tap.
            flashResponseImage(1)
        }
        findViewById<View>(R.id.robot_tutorial_btn_red).setOnClickListener {
            findViewById<TextView>(R.id.robot_tutorial_message_1).setText(R.string.robot_tutorial_wrong)
        }
    }

    private fun setupThirdView() {
        findViewById<TextView>(R.id.robot_tutorial_message_1).setText(R.string.tutorial_try_one_more)

        // New image pair for round two, where the correct colour is reversed.
        findViewById<ImageView>(R.id.left_robot_image_tutorial).setImageResource(R.drawable.a40104)
        findViewById<ImageView>(R.id.right_robot_image_tutorial).setImageResource(R.drawable.a40105)

        // Choices
        findViewById<View>(R.id.robot_tutorial_btn_red).setOnClickListener {
            flashResponseImage(2)
        }
        findViewById<View>(R.id.robot_tutorial_btn_blue).setOnClickListener {
            findViewById<TextView>(R.id.robot_tutorial_message_1).setText(R.string.robot_tutorial_wrong)
        }
    }

    private fun setupFourthView() {
        findViewById<View>(R.id.robot_tutorial_different_overlay).visibility = View.VISIBLE
        findViewById<View>(R.id.robot_tutorial_same_overlay).visibility = View.VISIBLE
        findViewById<Button>(R.id.robot_tutorial_next_button_1).visibility = View.VISIBLE

        findViewById<TextView>(R.id.robot_tutorial_message_1).setText(R.string.robot_tutorial_message_4)
        findViewById<Button>(R.id.robot_tutorial_next_button_1).setText(R.string.play_game)
        // Replaces the handler that led to setupSecondView, turning the same button into the play
        // button.
        findViewById<Button>(R.id.robot_tutorial_next_button_1).setOnClickListener {
            // Analytics
            val mixpanelProperties = JSONObject()
            mixpanelProperties.put("Game", "Robot Inspector")
            mixpanel.track("Completed Game Tutorial", mixpanelProperties)
            // Proceed to the game
            val intent = Intent(applicationContext, RobotGame::class.java)
                .putExtra("partOfOnboarding", partOfOnboarding)
                .putExtra("levelToPlay", currentLevel)

            startActivity(intent)
        }

        // Clearing both choice listeners makes further colour taps do nothing once the tutorial is
        // done.
        findViewById<View>(R.id.robot_tutorial_btn_red).setOnClickListener(null)
        findViewById<View>(R.id.robot_tutorial_btn_blue).setOnClickListener(null)
    }
}
