/*
 * Runs a tutorial screen for the Expert Witness game. It reads the level to play from the
 * launching intent and starts with the answer controls hidden. The first tap of the next button
 * swaps the example faces for those controls and a second message. A chain of fades then cycles
 * the big face through three images. After that, the same button fades back in relabelled; tapping
 * it logs a tutorial-completed event and opens ExpertGame with the stored level.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mixpanel.android.mpmetrics.MixpanelAPI

import kotlinx.android.synthetic.main.activity_expert_tutorial.*

import org.json.JSONObject

class ExpertTutorial : AppCompatActivity() {

    //mixpanel analytics
    private lateinit var mixpanel: MixpanelAPI
    /**
     * Forwarded unchanged to ExpertGame; stays 1 when the intent has no extras, but becomes 0 if
     * extras exist without the "levelToPlay" key, since Bundle.getInt defaults to 0.
     */
    private var currentLevel = 1


    //OVERRIDDEN METHODS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_tutorial)

        // Must be assigned before the final next-button listener in sortThroughFaces can run,
        // because that listener reads this lateinit field.
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        //get level data passed in through intent
        val extras = intent.extras
        if (extras != null) {
            currentLevel = extras.getInt("levelToPlay")
        }

        setupInitialView()

        setupCloseButton()
    }


    //PRIVATE METHODS

    private fun setupCloseButton() {
        // The close button leads to GameIntroActivity regardless of how far the tutorial has
        // progressed.
        expert_tutorial_close.setOnClickListener {
            //create intent -> GameIntroActivity
            val intent = Intent(applicationContext, GameIntroActivity::class.java)
                    .putExtra("id", GameType.FastFriends.getPositionFromGame())
            startActivity(intent)
        }
    }

    private fun setupInitialView() {
        //setup the initial view elements
        expert_tutorial_btn_blue.visibility = Button.INVISIBLE
        expert_tutorial_btn_red.visibility = Button.INVISIBLE
        expert_tutorial_cross_image.visibility = ImageView.INVISIBLE
        expert_tutorial_tick_image.visibility = ImageView.INVISIBLE
        expert_tutorial_yes_text.visibility = TextView.INVISIBLE
        expert_tutorial_no_text.visibility = TextView.INVISIBLE
        expert_tutorial_big_face.visibility = ImageView.INVISIBLE

        // This first listener is later replaced in sortThroughFaces, so the button carries only
        // one action at a time.
        expert_tutorial_next_button.setOnClickListener {
            hideFirstView()
        }

    }

    private fun hideFirstView() {
        // GONE keeps the button untappable while the faces animate, so hideFirstView and the
        // animation chain cannot be started a second time.
        expert_tutorial_next_button.visibility = Button.GONE

        expert_tutorial_face1.visibility = ImageView.INVISIBLE
        expert_tutorial_face2.visibility = ImageView.INVISIBLE
        expert_tutorial_face3.visibility = ImageView.INVISIBLE
        expert_tutorial_face4.visibility = ImageView.INVISIBLE
        expert_tutorial_face5.visibility = ImageView.INVISIBLE
        expert_tutorial_face6.visibility = ImageView.INVISIBLE
        expert_tutorial_face7.visibility = ImageView.INVISIBLE

        showSecondView()
    }

    private fun showSecondView() {
        //show the second view elements
        expert_tutorial_btn_blue.visibility = Button.VISIBLE
        expert_tutorial_btn_red.visibility = Button.VISIBLE
        expert_tutorial_cross_image.visibility = ImageView.VISIBLE
        expert_tutorial_tick_image.visibility = ImageView.VISIBLE
        expert_tutorial_yes_text.visibility = TextView.VISIBLE
        expert_tutorial_no_text.visibility = TextView.VISIBLE
        expert_tutorial_big_face.visibility = ImageView.VISIBLE

        expert_tutorial_message1.setText(R.string.expert_tutorial_message2)

        sortThroughFaces()
    }

    private fun sortThroughFaces() {

        //the big face fades through the example faces one after another

        expert_tutorial_big_face.animate().alpha(0f).setDuration(800).withEndAction({
            expert_tutorial_big_face.setImageResource(R.drawable.a_01)
            expert_tutorial_big_face.animate().alpha(1f).setDuration(800).withEndAction({

                expert_tutorial_big_face.animate().alpha(0f).setDuration(800).withEndAction({
                    expert_tutorial_big_face.setImageResource(R.drawable.b_02)
                    expert_tutorial_big_face.animate().alpha(1f).setDuration(800).withEndAction({

                        expert_tutorial_big_face.animate().alpha(0f).setDuration(800).withEndAction({
                            expert_tutorial_big_face.setImageResource(R.drawable.c_03)
                            expert_tutorial_big_face.animate().alpha(1f).setDuration(800).withEndAction({

                                expert_tutorial_next_button.setText(R.string.play_game)

                                // Alpha is zeroed before the button becomes VISIBLE so it does not
                                // flash at full opacity before its fade-in below.
                                expert_tutorial_next_button.alpha = 0.0f
                                expert_tutorial_next_button.visibility = Button.VISIBLE
                                //Listener for next button
                                expert_tutorial_next_button.setOnClickListener {

                                    // Tagged with the game name so the completion event can be
                                    // told apart from other games' tutorials.
                                    val obj = JSONObject()
                                    obj.put("Game", "Expert Witness")
                                    mixpanel.track("Completed Game Tutorial", obj)

                                    //create intent -> ExpertGame with level data added
                                    val intent = Intent(applicationContext, ExpertGame::class.java)
                                            .putExtra("levelToPlay", currentLevel)
                                    startActivity(intent)
                                }
                                // The listener is already attached and the button visible, so it
                                // can be tapped during this fade-in.
                                expert_tutorial_next_button.animate().alpha(1f).setDuration(800).start()
                            })
                        })
                    })
                })
            })
        })
    }
}
