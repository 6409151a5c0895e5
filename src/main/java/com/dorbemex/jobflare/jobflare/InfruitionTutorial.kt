/*
 * Walks the player through a scripted Infruition tutorial as a chain of screen states inside one
 * activity. onCreate reads the level to play, wires the close button and starts two looping arrow
 * animations, then setupInitialView hides the hints and waits for the next button. Each step's
 * click handler calls the next setup method, so the order is fixed: next button, blue button,
 * yellow button, then next button again. Later steps remove the previous button's listener, and
 * the final tap logs a Mixpanel event and opens the game with the stored level.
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

class InfruitionTutorial : AppCompatActivity() {
    private lateinit var mixpanel: MixpanelAPI
    /**
     * Passed on unchanged to InfruitionGame at the end; it stays 1 when there are no extras, but
     * becomes 0 if extras exist without the levelToPlay key, because Bundle.getInt defaults to 0.
     */
    private var currentLevel: Int = 1

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infruition_tutorial)
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        val extras = intent.extras
        if (extras != null) {
            currentLevel = extras.getInt("levelToPlay")
        }
        setupCloseButton()

        // Both arrows start looping here even though setupInitialView hides them straight after,
        // so an arrow is already moving whenever a later step only flips its visibility.
        startLeftArrowAnimation()
        startRightArrowAnimation()
        setupInitialView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the arrows' endless loop, which would otherwise outlive the screen.
        findViewById<ImageView>(R.id.infruition_tutorial_left_arrow).animate().cancel()
        findViewById<ImageView>(R.id.infruition_tutorial_right_arrow).animate().cancel()
    }

    private fun setupCloseButton(){
        val closeButton = findViewById<ImageView>(R.id.infruition_tutorial_close)

        closeButton.setOnClickListener{
            val intent = Intent(applicationContext, GameIntroActivity::class.java)
                    .putExtra("id", GameType.Infruition.getPositionFromGame())
            startActivity(intent)
        }
    }

    /**
     * Moves the right arrow 20 pixels down over 500 ms, then to 20 pixels above its rest position
     * over another 500 ms, and calls itself from the end action, giving an endless one-second bob
     * until onDestroy cancels it.
     */
    fun startRightArrowAnimation(){
        val arrow = findViewById<ImageView>(R.id.infruition_tutorial_right_arrow)
        val animDuration = 500.toLong()

        arrow.animate().translationY(20f).setDuration(animDuration).withEndAction {
            findViewById<ImageView>(R.id.infruition_tutorial_right_arrow).animate().translationY(-20f).setDuration(animDuration).withEndAction {
                startRightArrowAnimation()
            }
        }
    }

    /**
     * Same one-second loop as startRightArrowAnimation, applied to the left arrow.
     */
    fun startLeftArrowAnimation(){
        val arrow = findViewById<ImageView>(R.id.infruition_tutorial_left_arrow)
        val animDuration = 500.toLong()

        arrow.animate().translationY(20f).setDuration(animDuration).withEndAction {
            findViewById<ImageView>(R.id.infruition_tutorial_left_arrow).animate().translationY(-20f).setDuration(animDuration).withEndAction {
                startLeftArrowAnimation()
            }
        }
    }

    /**
     * Shows the response image above the other views and fades it out over 600 ms, then hides it;
     * alpha is set back to 1 first because the previous flash left it at 0.
     */
    private fun flashResponseImage(){
        val imageView = findViewById<ImageView>(R.id.infruition_tutorial_response_image)

        imageView.visibility = View.VISIBLE
        imageView.alpha = 1f

        findViewById<ImageView>(R.id.infruition_tutorial_response_image).bringToFront()

        findViewById<ImageView>(R.id.infruition_tutorial_response_image).animate()
                .alpha(0f).setDuration(600).withEndAction {
                    findViewById<ImageView>(R.id.infruition_tutorial_response_image).visibility = View.INVISIBLE
                }
    }

    private fun setupInitialView(){
        findViewById<ImageView>(R.id.infruition_tutorial_left_arrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_tutorial_right_arrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_tutorial_response_image).visibility = View.INVISIBLE
        // First step: the next button advances to setupSecondView, and setupFourthView later
        // replaces this listener on the same button.
        findViewById<Button>(R.id.infruition_tutorial_next_button).setOnClickListener{
            setupSecondView()
        }
    }

    /**
     * Swaps the fruit pictures for the second question, so the five bb views show lemons and the
     * four lemon views show blueberries.
     */
    private fun setupSecondFruitImage(){
        findViewById<ImageView>(R.id.bb1).setImageResource(R.drawable.lemon_icon)
        findViewById<ImageView>(R.id.bb2).setImageResource(R.drawable.lemon_icon)
        findViewById<ImageView>(R.id.bb3).setImageResource(R.drawable.lemon_icon)
        findViewById<ImageView>(R.id.bb4).setImageResource(R.drawable.lemon_icon)
        findViewById<ImageView>(R.id.bb5).setImageResource(R.drawable.lemon_icon)
        findViewById<ImageView>(R.id.lemon1).setImageResource(R.drawable.blueberries_icon)
        findViewById<ImageView>(R.id.lemon2).setImageResource(R.drawable.blueberries_icon)
        findViewById<ImageView>(R.id.lemon3).setImageResource(R.drawable.blueberries_icon)
        findViewById<ImageView>(R.id.lemon4).setImageResource(R.drawable.blueberries_icon)
    }

    /**
     * Second step: the right arrow appears, the blueberry overlay and next button are hidden, and
     * a blue tap flashes feedback and moves on.
     */
    private fun setupSecondView(){
        findViewById<ImageView>(R.id.infruition_tutorial_right_arrow).visibility = View.VISIBLE
        findViewById<View>(R.id.infruition_tutorial_blueberry_overlay).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_tutorial_message1).setText(R.string.infruition_tutorial_message2)
        findViewById<Button>(R.id.infruition_tutorial_next_button).visibility = View.GONE

        findViewById<ImageView>(R.id.infruition_tutorial_btn_blue).setOnClickListener{
            flashResponseImage()
            setupThirdView()
        }
    }

    private fun setupThirdView(){
        setupSecondFruitImage()

        findViewById<ImageView>(R.id.infruition_tutorial_right_arrow).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.infruition_tutorial_left_arrow).visibility = View.VISIBLE
        findViewById<View>(R.id.infruition_tutorial_blueberry_overlay).visibility = View.VISIBLE
        findViewById<View>(R.id.infruition_tutorial_lemon_overlay).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.infruition_tutorial_message1).setText(R.string.infruition_tutorial_message3)

        // Detaching the blue listener keeps a repeat tap from re-running setupThirdView and its
        // image swap.
        findViewById<ImageView>(R.id.infruition_tutorial_btn_blue).setOnClickListener(null)

        findViewById<ImageView>(R.id.infruition_tutorial_btn_yellow).setOnClickListener{
            flashResponseImage()
            setupFourthView()
        }
    }
    /**
     * Final step: the next button comes back with a new label and gets a listener that replaces
     * the one set in setupInitialView.
     */
    private fun setupFourthView(){
        findViewById<ImageView>(R.id.infruition_tutorial_left_arrow).visibility = View.INVISIBLE
        findViewById<View>(R.id.infruition_tutorial_lemon_overlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.infruition_tutorial_message1).setText(R.string.infruition_tutorial_message4)

        findViewById<Button>(R.id.infruition_tutorial_next_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.infruition_tutorial_next_button).setText(R.string.play_game)
        findViewById<ImageView>(R.id.infruition_tutorial_btn_yellow).setOnClickListener(null)

        // Logs completion to Mixpanel with the game name, then launches the game at the level read
        // in onCreate.
        findViewById<Button>(R.id.infruition_tutorial_next_button).setOnClickListener{
            val properties = JSONObject().put("Game", "Infruition")
            mixpanel.track("Completed Game Tutorial", properties)
            val intent = Intent(applicationContext, InfruitionGame::class.java)
                    .putExtra("levelToPlay", currentLevel)
            startActivity(intent)
        }
    }
}
