/*
 * Shows a guiding pop-up dialog whose text, analytics and looping animation depend on a popup
 * type, a game and a level. newInstance packs those three values into the fragment arguments, and
 * onCreate reads them back into the public fields and binds the host activity as the listener.
 * onCreateDialog then inflates the layout, fills the title and subtitle, and wires the close and
 * CTA buttons, which log Mixpanel events carrying the same type, game and level. It then picks one
 * animation section by type and game. The overridden show commits the fragment while allowing
 * state loss and reports an IllegalStateException to Bugsnag instead of throwing it.
 */
package com.dorbemex.jobflare.jobflare

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bugsnag.android.Bugsnag
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class PlayerGuideView : DialogFragment() {
    private lateinit var mixpanel: MixpanelAPI
    /**
     * These defaults stay in place when the fragment has no arguments, since onCreate only
     * overwrites them inside arguments?.let.
     */
    var game : GameType = GameType.None
    var type : PlayerGuidingPopUp = PlayerGuidingPopUp.None
    var level : Int = 0
    /**
     * Set in onCreate from the host activity, so any activity showing this dialog must implement
     * PlayerGuideViewListener, or the cast there throws ClassCastException.
     */
    private lateinit var callback: PlayerGuideViewListener

    interface PlayerGuideViewListener {
        fun popUpCTA(game : GameType)
    }

    companion object {
        /**
         * The bundle keys written here must match the ones onCreate reads back, or the fields keep
         * their defaults.
         */
        fun newInstance(gameToPlay: GameType?, popupType: PlayerGuidingPopUp, levelToPass: Int): PlayerGuideView {
            return PlayerGuideView().apply {
                arguments = Bundle().apply {
                    putInt("levelToPass", levelToPass)
                    putSerializable("popupType", popupType)
                    putSerializable("gameToPlay", gameToPlay)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateDialog, so callback and mixpanel are both ready when the click
        // listeners built there fire.
        callback = activity as PlayerGuideViewListener
        mixpanel = MixpanelAPI.getInstance(activity, Utility.mixpanelToken)

        arguments?.let {
            game = it.getSerializable("gameToPlay") as GameType
            type = it.getSerializable("popupType") as PlayerGuidingPopUp
            level = it.getInt("levelToPass")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val popupView = activity?.layoutInflater?.inflate(R.layout.player_guide_view, null)
        val titleTextView = popupView?.findViewById<TextView>(R.id.title_text_view)
        val subtitleTextView = popupView?.findViewById<TextView>(R.id.subtitle_text_view)
        val closeButton = popupView?.findViewById<ImageView>(R.id.close_button)
        val mainCTAButton = popupView?.findViewById<Button>(R.id.main_cta_button)

        // The title depends on the game alone, while the subtitle also uses the level.
        titleTextView?.text = type.getTitle(game)
        subtitleTextView?.text = type.getSubtitle(game,level)

        // Dismisses before tracking, but the captured type, game and level fields are still
        // readable, so the event carries the same values as the appearance event.
        closeButton?.setOnClickListener {
            dismiss()
            mixpanel.track("Pop Up Closed", JSONObject().put("Type", type.name).put("Game", game.title).put("Level", level))
        }

        // The listener is told first, so the host can react to the chosen game before the dialog
        // goes away.
        mainCTAButton?.setOnClickListener {
            callback.popUpCTA(game)
            mixpanel.track("Pop Up CTA", JSONObject().put("Type", type.name).put("Game", game.title).put("Level", level))
            dismiss()
        }

        // Logged each time the dialog is built, not when the user acts.
        mixpanel.track("Pop Up Appeared", JSONObject().put("Type", type.name).put("Game", game.title).put("Level", level))

        builder.setView(popupView)
        // The animation is started on the inflated view before the dialog is created. This throws
        // if inflation gave null, for example when there is no activity.
        addAnimation(popupView!!)
        return builder.create()
    }

    private fun addAnimation(view: View) {
        // Only three popup types get an animation. For PlayBestOnboardingGame the game picks it,
        // so RobotInspector gives the laser animation and any other game gives none.
        when(type) {
            PlayerGuidingPopUp.PlayBestOnboardingGame -> {
                when (game) {
                    GameType.WeighStation -> addPlayWeighStationAnimation(view)
                    GameType.RobotInspector -> addPlayRobotAnimation(view)
                    GameType.WordsOfAFeather -> addPlayWordsAnimation(view)
                    else -> {}
                }
            }
            PlayerGuidingPopUp.GetThirdStar -> {
                addGetThirdStarAnimation(view)
            }
            PlayerGuidingPopUp.NewGameUnlocked -> {
                addNewGameUnlockedAnimation(view, game)
            }
            else -> {}
        }
    }

    /**
     * Each red laser group shares a single Animation object: the four left lasers use one and the
     * four right lasers another.
     */
    private fun addPlayRobotAnimation(view: View) {
        // Show animation view
        val animationView = view.findViewById<ConstraintLayout>(R.id.play_robot_animation_view)
        animationView.visibility = View.VISIBLE

        // Get views
        val blueLaser = view.findViewById<ImageView>(R.id.laser_blue)
        val redLaserL1 = view.findViewById<ImageView>(R.id.laser_l1)
        val redLaserL2 = view.findViewById<ImageView>(R.id.laser_l2)
        val redLaserL3 = view.findViewById<ImageView>(R.id.laser_l3)
        val redLaserL4 = view.findViewById<ImageView>(R.id.laser_l4)
        val redLaserR1 = view.findViewById<ImageView>(R.id.laser_r1)
        val redLaserR2 = view.findViewById<ImageView>(R.id.laser_r2)
        val redLaserR3 = view.findViewById<ImageView>(R.id.laser_r3)
        val redLaserR4 = view.findViewById<ImageView>(R.id.laser_r4)

        // Create animations
        val blueLaserAnimation = ScaleAnimation(
            1.0f, 1.0f, // no scale on X axis
            0.0f, 1.0f, // scale from zero (0.0f) to full size (1.0f)
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,// pivot X, center
            ScaleAnimation.RELATIVE_TO_SELF, 1.0f // pivot Y
        ).apply {
            duration = 1500
            // RESTART snaps back to zero height every 1500 ms, so the beam seems to fire again and
            // again instead of shrinking back.
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.RESTART
        }

        // Anchored at the bottom-right corner, so the left lasers grow out toward the left and
        // upward.
        val redLaserLeftAnimation = ScaleAnimation(
            0.0f, 1.0f, // grow from zero (0.0f) to full size (1.0f) on the X axis.
            0.0f, 1.0f, // grow from zero (0.0f) to full size (1.0f) on the Y axis.
            ScaleAnimation.RELATIVE_TO_SELF, 1.0f,// pivot X, full
            ScaleAnimation.RELATIVE_TO_SELF, 1.0f // pivot Y
        ).apply {
            duration = 1500
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.RESTART
        }

        // Anchored at the bottom-left corner, the mirror of the left lasers, so the right lasers
        // grow toward the right.
        val redLaserRightAnimation = ScaleAnimation(
            0.0f, 1.0f, // grow from zero (0.0f) to full size (1.0f) on the X axis.
            0.0f, 1.0f, // grow from zero (0.0f) to full size (1.0f) on the Y axis.
            ScaleAnimation.RELATIVE_TO_SELF, 0.0f,// pivot X, start
            ScaleAnimation.RELATIVE_TO_SELF, 1.0f // pivot Y
        ).apply {
            duration = 1500
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.RESTART
        }

        // Set animations
        blueLaser.startAnimation(blueLaserAnimation)
        redLaserL1.startAnimation(redLaserLeftAnimation)
        redLaserL2.startAnimation(redLaserLeftAnimation)
        redLaserL3.startAnimation(redLaserLeftAnimation)
        redLaserL4.startAnimation(redLaserLeftAnimation)
        redLaserR1.startAnimation(redLaserRightAnimation)
        redLaserR2.startAnimation(redLaserRightAnimation)
        redLaserR3.startAnimation(redLaserRightAnimation)
        redLaserR4.startAnimation(redLaserRightAnimation)
    }

    private fun addPlayWordsAnimation(view: View) {
        // Show animation view
        val animationView = view.findViewById<ConstraintLayout>(R.id.play_words_animation_view)
        animationView.visibility = View.VISIBLE

        // Get views
        val feather = view.findViewById<ImageView>(R.id.feather)
        val sparklerO1 = view.findViewById<ImageView>(R.id.o_sparkler1)
        val sparklerB1 = view.findViewById<ImageView>(R.id.b_sparkler1)
        val sparklerO2 = view.findViewById<ImageView>(R.id.o_sparkler2)
        val sparklerB2 = view.findViewById<ImageView>(R.id.b_sparkler2)

        // Make feather grow and shrink
        val scale = ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f).apply {
            duration = 500
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.REVERSE
        }

        // Make feather rotate
        val rotationAnimation = RotateAnimation(0.0f, 3.0f).apply {
            duration = 500
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.REVERSE
        }

        // Create an animation set for feather
        val featherSet = AnimationSet(true)
        featherSet.addAnimation(scale)
        featherSet.addAnimation(rotationAnimation)

        feather.startAnimation(featherSet)

        // Each call draws its own random timing, so the four sparkles drift out of step with one
        // another.
        addSparkleAnimation(sparklerO1)
        addSparkleAnimation(sparklerO2)
        addSparkleAnimation(sparklerB1)
        addSparkleAnimation(sparklerB2)
    }

    private fun addPlayWeighStationAnimation(view: View) {
        // Show animation view
        val animationView = view.findViewById<ConstraintLayout>(R.id.play_weigh_station_animation_view)
        animationView.visibility = View.VISIBLE

        // Get views
        val compassLeft = view.findViewById<ImageView>(R.id.compass_left)
        val compassRight = view.findViewById<ImageView>(R.id.compass_right)

        // Create animations
        val rotateLeft = RotateAnimation(0.0f, -15.0f,
            ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.0f).apply {
            duration = 1000
            repeatCount = RotateAnimation.INFINITE
            repeatMode = RotateAnimation.REVERSE
        }

        // No pivot is given, so this rotation turns about the view's top-left corner, not the same
        // anchor as the left compass.
        val rotateRight = RotateAnimation(0.0f, 15.0f).apply {
            duration = 1000
            repeatCount = RotateAnimation.INFINITE
            repeatMode = RotateAnimation.REVERSE
        }

        // Set animation
        compassLeft.startAnimation(rotateLeft)
        compassRight.startAnimation(rotateRight)
    }

    private fun addGetThirdStarAnimation(view: View) {
        // Show animation view
        val animationView = view.findViewById<ConstraintLayout>(R.id.get_third_star_animation_view)
        animationView.visibility = View.VISIBLE

        // Get views
        val star = view.findViewById<ImageView>(R.id.star_imgview)
        val starFlares = view.findViewById<ImageView>(R.id.star_flares)

        // Make star pulse in and out
        val starAnimation = AlphaAnimation(1.0f, 0.8f).apply {
            duration = 900
            repeatCount = AlphaAnimation.INFINITE
            repeatMode = AlphaAnimation.REVERSE
        }

        star.startAnimation(starAnimation)

        // Make flares fade in out
        val starFlareAnimation = AlphaAnimation(1.0f, 0.6f).apply {
            duration = 400
            repeatCount = AlphaAnimation.INFINITE
            repeatMode = AlphaAnimation.REVERSE
        }

        starFlares.startAnimation(starFlareAnimation)
    }

    private fun addNewGameUnlockedAnimation(view: View, game: GameType) {
        // Show animation view
        val animationView = view.findViewById<ConstraintLayout>(R.id.new_game_unlocked_animation_view)
        animationView.visibility = View.VISIBLE

        // Get views
        val lock = view.findViewById<ImageView>(R.id.lock_img)
        val shadow = view.findViewById<ImageView>(R.id.lock_shadow)

        // Make the lock appear to pulse
        val floatAnimation = TranslateAnimation(0f, 0f, 0f, 5f).apply {
            duration = 1000
            repeatCount = RotateAnimation.INFINITE
            repeatMode = RotateAnimation.REVERSE
        }

        val shadowAnimation = ScaleAnimation(1f, 1.1f, 1f , 1.1f).apply {
            duration = 1000
            repeatCount = RotateAnimation.INFINITE
            repeatMode = RotateAnimation.REVERSE
        }

        // Unlock the lock
        lock.animate().translationY(30f).setStartDelay(500L).setDuration(1500L).withEndAction {
            lock.setImageResource(R.drawable.lock_2)
            lock.animate().translationY(0f).setStartDelay(500L).setDuration(1500L).start()
            // The end action is tied to the shadow, so the logo swap and loops start only after
            // the shadow has fully restored.
            shadow.animate().scaleY(1.0f).scaleX(1.0f).setStartDelay(500L).setDuration(1500L).withEndAction {
                lock.setImageResource(game.gameLogo)
                lock.startAnimation(floatAnimation)
                shadow.startAnimation(shadowAnimation)
            }.start()
        }.start()

        // Started right after the lock's first move with the same delay and duration, so the
        // shadow stretches to 1.6× wide and 1.3× tall in step with the drop.
        shadow.animate().scaleY(1.3f).scaleX(1.6f).setStartDelay(500L).setDuration(1500L).start()
    }

    private fun addSparkleAnimation(view: ImageView) {
        // Math.random() is in [0, 1), so the duration falls in 600–1600 ms. For example, 0.3 gives
        // 900 ms.
        val duration = (Math.random() + 0.6) * 1000
        // The target scale falls in [0.5, 1.0). For example, 0.3 gives 0.65, so that sparkle
        // shrinks to 65% and grows back.
        val scale = ((Math.random() / 2) + 0.5).toFloat()
        val sparkleAnimation = ScaleAnimation(1.0f, scale, 1.0f, scale).apply {
            this.duration = duration.toLong()
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.REVERSE
        }

        view.startAnimation(sparkleAnimation)
    }

    /**
     * Adds the fragment through its own transaction instead of calling the superclass show.
     * commitAllowingStateLoss lets it commit even after the activity's state is saved.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            Bugsnag.notify(e)
            println("Pop up failed exception")
        }

    }
}
