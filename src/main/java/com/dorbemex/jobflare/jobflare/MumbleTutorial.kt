/*
 * Runs a two-round scripted walkthrough of the Mumble Jumble game on a single layout, where each
 * step swaps letters, messages, arrows and overlays. Steps are chained through listeners: the next
 * button opens round 1, and the blue button flashes the response image. When that fade ends it
 * opens round 2, whose red button flashes the image again and then shows the final view.
 * currentLevel is read from the launching intent in onCreate and is only used when the final play
 * button starts MumbleGame. Two arrow bounce loops run from onCreate until onDestroy cancels them.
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

class MumbleTutorial : AppCompatActivity() {
    /**
     * Stays 1 when the launching intent has no extras; if extras exist but lack "levelToPlay",
     * Bundle.getInt yields 0 instead.
     */
    private var currentLevel = 1

    /**
     * Assigned in onCreate, before any click listener that tracks events can run.
     */
    private lateinit var mixpanel : MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mumble_tutorial)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        // The !! below relies on this check.
        if (intent.extras != null) {
            currentLevel = intent.extras!!.getInt("levelToPlay")
        }

        // setupInitialView hides both arrows, so the bounce loops started next animate invisible
        // views until a round makes one visible.
        setupCloseButton()
        setupInitialView()

        //Arrow bounce animations
        startLeftArrowAnimation()
        startRightArrowAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the arrows' endless loop, which would otherwise outlive the screen.
        findViewById<ImageView>(R.id.mumble_tutorial_left_arrow).animate().cancel()
        findViewById<ImageView>(R.id.mumble_tutorial_right_arrow).animate().cancel()
    }

    private fun setupCloseButton() {
        findViewById<ImageView>(R.id.mumble_tutorial_close).setOnClickListener {
            // This activity is not finished here, so it stays on the back stack beneath
            // GameIntroActivity.
            val intent: Intent = Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.MumbleJumble.getPositionFromGame())
            startActivity(intent)
        }
    }

    /**
     * Moves the arrow to a translationY of 20 px over 500 ms, then to -20 px, and the second end
     * action calls this method again. The result is an endless 40 px bounce that only the cancel
     * in onDestroy stops.
     */
    private fun startRightArrowAnimation() {
        findViewById<ImageView>(R.id.mumble_tutorial_right_arrow).animate().translationY(20f).setDuration(500).withEndAction {
            findViewById<ImageView>(R.id.mumble_tutorial_right_arrow).animate().translationY(-20f).setDuration(500).withEndAction {
                startRightArrowAnimation()
            }
        }
    }

    /**
     * Same loop as the right arrow, run independently so both arrows bounce at once.
     */
    private fun startLeftArrowAnimation() {
        findViewById<ImageView>(R.id.mumble_tutorial_left_arrow).animate().translationY(20f).setDuration(500).withEndAction {
            findViewById<ImageView>(R.id.mumble_tutorial_left_arrow).animate().translationY(-20f).setDuration(500).withEndAction {
                startLeftArrowAnimation()
            }
        }
    }

    /**
     * Visibility and alpha are reset on every call because the previous flash left the image
     * invisible at alpha 0. bringToFront draws it over the letters. After the 600 ms fade, round 1
     * leads to setupThirdView and any other value leads to setupFourthView.
     */
    private fun flashResponseImage(round: Int) {
        findViewById<ImageView>(R.id.mumble_tutorial_response_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mumble_tutorial_response_image).alpha = 1f
        findViewById<ImageView>(R.id.mumble_tutorial_response_image).bringToFront()
        findViewById<ImageView>(R.id.mumble_tutorial_response_image).animate().alpha(0f).setDuration(600).withEndAction {
            findViewById<ImageView>(R.id.mumble_tutorial_response_image).visibility = View.INVISIBLE

            if (round == 1) {
                setupThirdView()
            } else {
                setupFourthView()
            }
        }
    }

    // Round 1 Setup
    private fun setupInitialView() {
        // Arrows and the response image start hidden, so only the message and next button drive
        // this first step.
        findViewById<ImageView>(R.id.mumble_tutorial_left_arrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.mumble_tutorial_right_arrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.mumble_tutorial_response_image).visibility = View.INVISIBLE
        // The next button is hidden in round 1 and reused in the final view with new text and a
        // new listener.
        findViewById<Button>(R.id.mumble_tutorial_next_button).setOnClickListener {
            setupSecondView()
        }
    }

    // Round 1
    private fun setupSecondView() {
        findViewById<ImageView>(R.id.mumble_tutorial_right_arrow).visibility = View.VISIBLE
        findViewById<View>(R.id.mumble_tutorial_word_overlay).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_message_1).setText(R.string.mumble_tutorial_message_2)
        findViewById<Button>(R.id.mumble_tutorial_next_button).visibility = View.GONE
        findViewById<TextView>(R.id.mumble_tutorial_letter1).text = "A"
        findViewById<TextView>(R.id.mumble_tutorial_letter2).text = "K"
        findViewById<TextView>(R.id.mumble_tutorial_letter3).text = "E"
        findViewById<TextView>(R.id.mumble_tutorial_letter4).text = "L"
        // Only the blue answer is wired in round 1; the flash's end action advances to round 2.
        findViewById<View>(R.id.mumble_tutorial_btn_blue).setOnClickListener {
            flashResponseImage(1)
        }
    }

    // Round 2 setup
    private fun setupThirdView() {
        findViewById<ImageView>(R.id.mumble_tutorial_right_arrow).visibility = View.INVISIBLE
        findViewById<View>(R.id.mumble_tutorial_word_overlay).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mumble_tutorial_left_arrow).visibility = View.VISIBLE
        findViewById<View>(R.id.mumble_tutorial_noword_overlay).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_letter1).text = "W"
        findViewById<TextView>(R.id.mumble_tutorial_letter2).text = "X"
        findViewById<TextView>(R.id.mumble_tutorial_letter3).text = "Y"
        findViewById<TextView>(R.id.mumble_tutorial_letter4).text = "Z"
        findViewById<TextView>(R.id.mumble_tutorial_message_1).setText(R.string.mumble_tutorial_message_3)
        // Round 1's blue answer is wrong here.
        findViewById<View>(R.id.mumble_tutorial_btn_blue).setOnClickListener(null)
        // Passing 2 makes the flash's fade end in setupFourthView.
        findViewById<View>(R.id.mumble_tutorial_btn_red).setOnClickListener {
            flashResponseImage(2)
        }
    }

    // Round 2
    private fun setupFourthView() {

        // Hides the word background, the letters and their tiles, so only the no-word overlay and
        // the message remain.
        findViewById<ImageView>(R.id.mumble_tutorial_left_arrow).visibility = View.INVISIBLE
        findViewById<View>(R.id.mumble_tutorial_noword_overlay).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mumble_tutorial_word_bg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_letter1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_letter2).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_letter3).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_letter4).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.mumble_letter_bg1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.mumble_letter_bg2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.mumble_letter_bg3).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.mumble_letter_bg4).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.mumble_tutorial_message_1).setText(R.string.mumble_tutorial_message_4)
        // Both answer listeners are cleared, so taps on the end screen do nothing.
        findViewById<View>(R.id.mumble_tutorial_btn_blue).setOnClickListener(null)
        findViewById<View>(R.id.mumble_tutorial_btn_red).setOnClickListener(null)
        findViewById<Button>(R.id.mumble_tutorial_next_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.mumble_tutorial_next_button).setText(R.string.play_game)
        findViewById<Button>(R.id.mumble_tutorial_next_button).setOnClickListener {

            // Track event in Mixpanel
            mixpanel.track("Completed Game Tutorial", JSONObject().put("Game", "Mumble Jumble"))
            println("Current level $currentLevel")
            // Passes the level on under the same "levelToPlay" key that onCreate reads.
            val intent: Intent = Intent(applicationContext, MumbleGame::class.java).putExtra("levelToPlay", currentLevel)
            startActivity(intent)
        }
    }
}
