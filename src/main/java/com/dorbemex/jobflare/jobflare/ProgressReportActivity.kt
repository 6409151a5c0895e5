/*
 * Shows the player card fragment and, when the card asks for it, runs a five-step overlay
 * walkthrough that highlights parts of the card one after another. The card gets its data through
 * getUserDetails, which also fills abilitySubscores. getAdditionalCategoryText reads that list
 * later. If the card has not fetched details by then, the list is empty and the extra category
 * line is blank. Screen views and walkthrough starts are tracked with Mixpanel, and the button
 * leads to MainActivity.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.mixpanel.android.mpmetrics.MixpanelAPI
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape

class ProgressReportActivity : AppCompatActivity(), PlayerCard.PlayerCardListener {

    private lateinit var mixpanel: MixpanelAPI
    /**
     * Filled by getUserDetails in mental, verbal, math order, and getAdditionalCategoryText
     * depends on that order to choose its message; each call to getUserDetails appends three more
     * entries.
     */
    private val abilitySubscores: ArrayList<Int> = ArrayList()

    /**
     * Fixed at one per achievement category and passed to the card in both branches of
     * getUserDetails.
     */
    private val achievementSubscores: ArrayList<Int> = arrayListOf(1, 1, 1)

    private lateinit var playerCard: PlayerCard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_progress_report)

        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        // The card the fragment manager restored after recreation, else a new one.
        playerCard = supportFragmentManager.findFragmentById(R.id.player_card_container) as? PlayerCard
            ?: PlayerCard.newInstance(true)

        // On recreation the fragment manager has already re-attached the restored card, so adding
        // it again here would put a second card in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.player_card_container, playerCard)
                .commit()
        }

        setupGetStartedButton()
        mixpanel.track("View Progress Report")
    }

    private fun startWalkthrough() {
        mixpanel.track("View Player Card Explainer")

        val enterAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        val exitAnimation1 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        // Each step needs its own exit animation because an Animation holds only one listener, and
        // addExitAnimationListener gives each one a listener that removes its own view; the enter
        // animation has no listener, so a single instance is shared.
        val exitAnimation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation3 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation4 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation5 = AnimationUtils.loadAnimation(this, R.anim.fade_out)

        val intro = FancyShowCaseView.Builder(this)
            .title("Welcome to your player card! This contains everything companies will see when you apply.\n\n" +
                    "Let's take a look at how you're doing so far. Tap anywhere to continue.")
            .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
            .titleStyle(R.style.onboardingText, Gravity.CENTER)
            .enterAnimation(enterAnimation)
            .exitAnimation(exitAnimation1)
            .enableAutoTextPosition()
            .build()

        // The elvis operator binds tighter than >, so a missing profile or score counts as 0 and
        // gets the short text; a score of 72 gives the longer text ending "above 72% of players".
        val abilityScoreText =
            if (Utility.myUser?.userProfile?.abilityScore ?: 0 > 60)
                "Your ability score gives companies an overall impression of your cognitive aptitude, the best predictor of workplace success.\n\n" +
                "Your score places you above " + Utility.myUser!!.userProfile?.abilityScore +
                "% of players, indicating some serious potential!"
            else
                "Your ability score gives companies an overall impression of your cognitive aptitude, the best predictor of workplace success."

        val aScore = FancyShowCaseView.Builder(this)
            .focusOn(playerCard.abilityContainer)
            .title(abilityScoreText)
            .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
            .titleStyle(R.style.onboardingText, Gravity.CENTER)
            .disableFocusAnimation()
            .enterAnimation(enterAnimation)
            .exitAnimation(exitAnimation2)
            .enableAutoTextPosition()
            .focusShape(FocusShape.ROUNDED_RECTANGLE)
            .build()

        val achScore = FancyShowCaseView.Builder(this)
            .focusOn(playerCard.achievementContainer)
            .title("Your achievement score tracks your game progress and is evidence of your problem-solving prowess.\n\n" +
                    "By completing your initial assessment, you've earned your first star. You'll get more as you play.")
            .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
            .titleStyle(R.style.onboardingText, Gravity.CENTER)
            .disableFocusAnimation()
            .enterAnimation(enterAnimation)
            .exitAnimation(exitAnimation3)
            .enableAutoTextPosition()
            .focusShape(FocusShape.ROUNDED_RECTANGLE)
            .build()

        val subscores = FancyShowCaseView.Builder(this)
            .focusOn(playerCard.subscoresContainer)
            .title("Here, you can find a breakdown of your performance in each of JobFlare's three categories.\n\n" + getAdditionalCategoryText())
            .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
            .titleStyle(R.style.onboardingText, Gravity.CENTER)
            .disableFocusAnimation()
            .enterAnimation(enterAnimation)
            .exitAnimation(exitAnimation4)
            .enableAutoTextPosition()
            .focusShape(FocusShape.ROUNDED_RECTANGLE)
            .build()

        val outro = FancyShowCaseView.Builder(this)
            .title("Your player card updates as you play \u00ad\u2013 be sure to check it regularly!")
            .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
            .titleStyle(R.style.onboardingText, Gravity.CENTER)
            .disableFocusAnimation()
            .enterAnimation(enterAnimation)
            .exitAnimation(exitAnimation5)
            .enableAutoTextPosition()
            .build()

        addExitAnimationListener(intro, exitAnimation1)
        addExitAnimationListener(aScore, exitAnimation2)
        addExitAnimationListener(achScore, exitAnimation3)
        addExitAnimationListener(subscores, exitAnimation4)
        addExitAnimationListener(outro, exitAnimation5)

        // The queue shows the five steps one at a time in the order they were added.
        FancyShowCaseQueue()
            .add(intro)
            .add(aScore)
            .add(achScore)
            .add(subscores)
            .add(outro)
            .show()
    }

    /**
     * Removes the showcase view once its exit fade finishes; setAnimationListener replaces any
     * listener already set on the same animation.
     */
    private fun addExitAnimationListener(view: FancyShowCaseView, animation: Animation) {
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) { }
            override fun onAnimationStart(animation: Animation) { }
            override fun onAnimationEnd(animation: Animation) {
                view.removeView()
            }
        })
    }

    /**
     * Picks a message for the highest of the three subscores, but only when that maximum exceeds
     * 30; ties go to the earliest index, so mental wins over verbal and math. For [25, 42, 38] the
     * maximum is 42, which matches index 1 and gives the wordsmith line; an empty list gives a
     * maximum of 0 and an empty string.
     */
    private fun getAdditionalCategoryText(): String {
        val maxScore: Int = abilitySubscores.maxOrNull() ?: 0
        return if (maxScore > 30)
            when (maxScore) {
                abilitySubscores[0] -> "Looks like you\u2019re quite the mental athlete!"
                abilitySubscores[1] -> "Looks like you\u2019re quite the wordsmith!"
                abilitySubscores[2] -> "Looks like you\u2019re quite the math wizard!"
                else -> ""
            }
        else ""
    }

    private fun setupGetStartedButton() {
        val button: Button = findViewById(R.id.pc_get_started_button)
        // Opens MainActivity without finishing this screen, which therefore stays beneath it on
        // the back stack.
        button.setOnClickListener {
            val intent = Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * The card calls this to fill itself. With a profile, the name is first and last name joined
     * by a space, and the three subscores and ability score must be non-null or the !! throws.
     * Without a profile, the card gets empty strings, zero scores and "0" as the achievement
     * score.
     */
    override fun getUserDetails(): PlayerCardInfo {
        val profile = Utility.myUser?.userProfile
        if (profile != null) {
            abilitySubscores.add(profile.mentalScore!!.toInt())
            abilitySubscores.add(profile.verbalScore!!.toInt())
            abilitySubscores.add(profile.mathScore!!.toInt())

            return PlayerCardInfo(
                "${profile.name} ${profile.lastName}",
                profile.email,
                profile.abilityScore!!,
                profile.achievementScore,
                abilitySubscores,
                achievementSubscores
            )
        } else {
            return PlayerCardInfo(
                "",
                "",
                0,
                "0",
                arrayListOf(0, 0, 0),
                achievementSubscores
            )
        }
    }

    /**
     * The explain text and containers passed in are ignored; the walkthrough finds its targets
     * through playerCard's own container properties.
     */
    override fun startExplainer(explain: String, containers: java.util.ArrayList<ConstraintLayout>) {
        startWalkthrough()
    }
}
