/*
 * Walks the player through a scripted Words of a Feather tutorial in four steps, each built by a
 * setup method that rewires the same views in place. The player taps Next to reach the first
 * question. A correct colour tap fades the response image and then moves to the next step, while a
 * wrong tap only changes the message. After the second correct answer, Next logs a Mixpanel event
 * and launches WordsGame. The onboarding flag and level come in from the intent extras and are
 * passed on unchanged.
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

class WordsTutorial : AppCompatActivity() {

    /**
     * Set in onCreate and used only when the final Next button is tapped.
     */
    private lateinit var mixpanel: MixpanelAPI

    private var partOfOnboarding = false
    /**
     * Keeps 1 only when there are no extras; if extras exist without "levelToPlay", Bundle.getInt
     * returns 0 and that is what WordsGame receives.
     */
    private var currentLevel = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_words_tutorial)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        intent.extras?.let {
            partOfOnboarding = it.getBoolean("partOfOnboarding", false)
            currentLevel = it.getInt("levelToPlay")
        }


        setupCloseButton()
        setupInitialView()
    }

    private fun setupCloseButton(){
        findViewById<ImageView>(R.id.words_tutorial_close).setOnClickListener {
            // During onboarding the close button returns to the previous screen; otherwise it
            // opens GameIntroActivity for this game without finishing the tutorial.
            if(partOfOnboarding) {
                onBackPressed()
            } else {
                val intent = Intent(applicationContext, GameIntroActivity::class.java).putExtra("id", GameType.WordsOfAFeather.getPositionFromGame())
                startActivity(intent)
            }
        }
    }

    //round 1 or 2
    private fun flashResponseImage(round: Int){
        // Visibility and alpha are reset to 1 on every call, so each flash starts fully opaque
        // even after the earlier fade left it at 0.
        findViewById<ImageView>(R.id.words_tutorial_response_image).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.words_tutorial_response_image).alpha = 1f
        findViewById<ImageView>(R.id.words_tutorial_response_image).bringToFront()
        // The fade lasts 600 ms, and the end action fires only after it finishes, so the next step
        // waits until the image is gone. Round 1 leads to the third step and any other value to
        // the fourth.
        findViewById<ImageView>(R.id.words_tutorial_response_image).animate()
            .alpha(0f).setDuration(600).withEndAction(Runnable {
                findViewById<ImageView>(R.id.words_tutorial_response_image).visibility = View.INVISIBLE
                if(round == 1) {
                    setupThirdView()
                }else {
                    setupFourthView()
                }
            })
    }

    private fun setupInitialView() {
        // Hidden at the start so the image appears only during a flash.
        findViewById<ImageView>(R.id.words_tutorial_response_image).visibility = View.INVISIBLE
        findViewById<Button>(R.id.words_tutorial_next_button).setOnClickListener {
            setupSecondView()
        }
    }

    private fun setupSecondView(){
        findViewById<View>(R.id.words_tutorial_same_overlay).visibility = View.INVISIBLE
        findViewById<View>(R.id.words_tutorial_opposite_overlay).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.words_tutorial_message1).setText(R.string.words_tutorial_message2)
        findViewById<Button>(R.id.words_tutorial_next_button).visibility = View.GONE
        // In this step blue is the correct answer. The red handler only shows the wrong message
        // and stays attached, so the player can retry.
        findViewById<View>(R.id.words_tutorial_btn_blue).setOnClickListener {
            flashResponseImage(1)
        }
        findViewById<View>(R.id.words_tutorial_btn_red).setOnClickListener {
            findViewById<TextView>(R.id.words_tutorial_message1).setText(R.string.words_tutorial_wrong)
        }
    }

    private fun setupThirdView(){
        findViewById<TextView>(R.id.words_tutorial_word1).setText(R.string.hot)
        findViewById<TextView>(R.id.words_tutorial_word2).setText(R.string.cold)
        findViewById<TextView>(R.id.words_tutorial_message1).setText(R.string.tutorial_try_one_more)
        // The answers swap here: red is now correct and blue is wrong. Setting new listeners
        // replaces the ones from the second step.
        findViewById<View>(R.id.words_tutorial_btn_red).setOnClickListener {
                flashResponseImage(2)
        }
        findViewById<View>(R.id.words_tutorial_btn_blue).setOnClickListener {
            findViewById<TextView>(R.id.words_tutorial_message1).setText(R.string.words_tutorial_wrong)
        }
    }

    private fun setupFourthView(){
        findViewById<View>(R.id.words_tutorial_opposite_overlay).visibility = View.VISIBLE
        findViewById<View>(R.id.words_tutorial_same_overlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.words_tutorial_message1).setText(R.string.robot_tutorial_message_4)
        findViewById<Button>(R.id.words_tutorial_next_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.words_tutorial_next_button).setText(R.string.play_game)
        // Clearing both listeners makes the colour buttons inert once the tutorial is done.
        findViewById<View>(R.id.words_tutorial_btn_red).setOnClickListener(null)
        findViewById<View>(R.id.words_tutorial_btn_blue).setOnClickListener(null)
        findViewById<Button>(R.id.words_tutorial_next_button).setOnClickListener {
            // Sends the event with the game name, then starts WordsGame with the same onboarding
            // flag and level this activity received.
            val props = JSONObject().put("Game", "Words of a Feather")
            mixpanel.track("Completed Game Tutorial", props)
            val intent = Intent(applicationContext, WordsGame::class.java).putExtra("partOfOnboarding", partOfOnboarding).putExtra("levelToPlay", currentLevel)
            startActivity(intent)
        }
    }
}
