/*
 * Hosts five bottom-navigation tabs, swapping one fragment at a time into the container and
 * recording the shown tab in currentTab, which the icon, badge and back-button logic all read. It
 * also implements its fragments' listener interfaces, answering each call with data built from
 * Utility.myUser and the "jobFlare" preferences, or by forwarding to whatever fragment the
 * container currently holds. The first launch runs onCreate (deep link or games tab), then onStart
 * (performance badge), then onResume, which reloads player levels and then either refreshes the
 * screen and schedules onboarding pop-ups or logs the user out. Player-card walkthroughs are
 * chains of fading showcase overlays.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_main.*
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape

class MainActivity : AppCompatActivity(),
        PerformanceTab.PerformanceListener,
        GameMenu.GameMenuListener,
        PlayerCard.PlayerCardListener,
        JobApplicationFragment.JobApplicationListener,
        MessagesTab.MessagesTabListener,
        PlayerGuideView.PlayerGuideViewListener,
        JobSearchFragment.JobSearchListener {

    /**
     * Assigned in onCreate and again in each onResume; notLoggedIn checks isInitialized before
     * touching it.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Tab code: 1 games, 2 application, 3 performance, 4 jobs, 5 messages. It starts at 1, so the
     * games tab counts as shown before any fragment is opened.
     */
    private var currentTab = 1

    /**
     * Builds the player card from the cached profile, using blanks or zeros for any missing field.
     * With a first name of "Ana" and no last name, the name comes out as "Ana " with a trailing
     * space.
     */
    override fun getUserDetails(): PlayerCardInfo {
        val profile = Utility.myUser?.userProfile
        // Fixed order mental, verbal, math; toInt drops the fraction, so a score of 72.9 shows as
        // 72.
        val scores = arrayListOf<Int>(
                profile?.mentalScore?.toInt() ?: 0,
                profile?.verbalScore?.toInt() ?: 0,
                profile?.mathScore?.toInt() ?: 0
        )
        // One entry per game in this fixed order, each read from the preferences by the game type
        // itself.
        val maxLevels = arrayListOf<Int>(
                GameType.RobotInspector.getMaxLevel(prefs),
                GameType.WordsOfAFeather.getMaxLevel(prefs),
                GameType.WeighStation.getMaxLevel(prefs),
                GameType.FastFriends.getMaxLevel(prefs),
                GameType.MumbleJumble.getMaxLevel(prefs),
                GameType.Infruition.getMaxLevel(prefs)
        )
        return PlayerCardInfo(
                String.format("%s %s", profile?.name ?: "", profile?.lastName ?: ""),
                profile?.email ?: "",
                profile?.abilityScore ?: 0,
                profile?.achievementScore ?: "0",
                scores,
                maxLevels
        )
    }

    private lateinit var mixpanel: MixpanelAPI

    /**
     * Each tab change replaces the container's fragment and pushes a back-stack entry.
     * commitAllowingStateLoss lets the async callbacks in onResume open fragments after the state
     * is saved without throwing, though such a change can be lost if the activity is later
     * restored.
     */
    fun openFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss()
    }

    /**
     * super is never called, so back never leaves or pops this activity. It only switches to the
     * games tab, and on the games tab it does nothing.
     */
    override fun onBackPressed() {
        if (currentTab != 1) {
            navigation.selectedItemId = R.id.games_tab
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must run before the listener and the deep-link branch, because both read prefs through
        // getUserDetails, notLoggedIn and the game types.
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)

        // Every selection first grays all five icons, then lights only the chosen one. That keeps
        // exactly one selected icon without tracking the previous tab.
        navigation.setOnNavigationItemSelectedListener { item: MenuItem ->
            val menu = navigation.menu
            menu.findItem(R.id.games_tab).setIcon(R.drawable.game_gray)
            menu.findItem(R.id.application_tab).setIcon(R.drawable.app_gray)
            menu.findItem(R.id.performance_tab).setIcon(R.drawable.jf_gray)
            menu.findItem(R.id.jobs_tab).setIcon(R.drawable.jobs_gray)
            menu.findItem(R.id.messages_tab).setIcon(R.drawable.messages_gray)
            when (item.itemId) {
                // The games and jobs tabs reopen only when they are not already shown, so tapping
                // them again keeps their fragment. The other three tabs reopen on every tap.
                R.id.games_tab -> {
                    if (currentTab != 1) {
                        this.openFragment(GameMenu.newInstance())
                        this.currentTab = 1
                    }
                    menu.findItem(R.id.games_tab).setIcon(R.drawable.game_sel)
                }
                R.id.performance_tab -> {
                    this.openFragment(PerformanceTab.newInstance())
                    this.currentTab = 3
                    menu.findItem(R.id.performance_tab).setIcon(R.drawable.jf_sel)
                }
                R.id.application_tab -> {
                    this.openFragment(JobApplicationFragment.newInstance(false, 0))
                    this.currentTab = 2
                    menu.findItem(R.id.application_tab).setIcon(R.drawable.app_sel)
                }
                R.id.messages_tab -> {
                    this.openFragment(MessagesTab.newInstance())
                    this.currentTab = 5
                    menu.findItem(R.id.messages_tab).setIcon(R.drawable.messages_sel)
                }
                R.id.jobs_tab -> {
                    if (currentTab != 4) {
                        this.openFragment(CompaniesFragment.newInstance())
                        this.currentTab = 4
                    }
                    menu.findItem(R.id.jobs_tab).setIcon(R.drawable.jobs_sel)
                }
            }
            // The messages icon is grayed above, so the new-message badge must be recomputed after
            // every tab change.
            checkForNewMessages()
            println("Selected tab ${navigation.selectedItemId} Game is checked ${menu.findItem(R.id.games_tab).isChecked}")
            true
        }

        // Clearing the tint makes the drawables show their own colors; the gray and selected
        // variants carry the state instead of a tint.
        navigation.itemIconTintList = null
        navigation.menu.findItem(R.id.games_tab).setIcon(R.drawable.game_sel)

        // Without a profile, no analytics identity is set and no summaries are fetched; onResume
        // then decides whether the user must log in.
        val profile = Utility.myUser?.userProfile
        if (profile != null) {
            mixpanel.identify("jf_${profile.strID}")
            mixpanel.people.identify("jf_${profile.strID}")

            // The badge is refreshed only when the fetch reports success.
            MessagesUtility.getMessageSummaries(prefs) {
                if (it) {
                    this.checkForNewMessages()
                }
            }
        }

        // A deep link with an unmatched scheme or host, or with no path, opens no fragment here.
        val deepLink = intent.data
        if (deepLink != null) {
            println("DATA: $deepLink ${deepLink.scheme} ${deepLink.host} ${deepLink.path}")
            if ((deepLink.scheme == "jobflare" || deepLink.scheme == "jobflaredev" || deepLink.scheme == "https") && deepLink.host == "links.example") {
                if (deepLink.path != null) {
                    // Routing happens only for a logged-in user with a loaded profile; otherwise
                    // the session is cleared and the login screen opens.
                    if (prefs.getBoolean("loggedIn", false) && Utility.myUser != null) {
                        println("Valid deeplink. Stored: ${Utility.deepLink}")
                        val path = deepLink.path!!
                        // The path is matched by substring in this order. A path containing both
                        // "/jobs" and "/messages" therefore goes to the jobs tab, and an
                        // unrecognised path goes to games.
                        if (path.contains("/company") || path.contains("/jobs")) {
                            this.openFragment(CompaniesFragment.newInstance())
                            this.currentTab = 4
                            // Setting selectedItemId also fires the listener above, which sets the
                            // icons and badge. For games and jobs, currentTab is already updated,
                            // so the listener's guard does not open a second fragment.
                            navigation.selectedItemId = R.id.jobs_tab
                        } else if (path.contains("/performance")) {
                            this.openFragment(PerformanceTab.newInstance())
                            this.currentTab = 3
                            navigation.selectedItemId = R.id.performance_tab
                        } else if (path.contains("/messages")) {
                            this.openFragment(MessagesTab.newInstance())
                            this.currentTab = 5
                            navigation.selectedItemId = R.id.messages_tab
                        } else {
                            this.openFragment(GameMenu.newInstance())
                            this.currentTab = 1
                            navigation.selectedItemId = R.id.games_tab
                        }
                    } else {
                        this.notLoggedIn()
                    }
                }
            }
        } else {
            // Opened directly because currentTab already starts at 1, so the listener's games
            // guard would skip opening it.
            this.openFragment(GameMenu.newInstance())
            this.currentTab = 1
            navigation.selectedItemId = R.id.games_tab
        }
    }

    override fun onStart() {
        super.onStart()
        this.checkForScoreChanges()
    }

    /**
     * Shows the badged performance icon while Utility.scoreChanges has entries. It runs from
     * onStart, so it reflects the list each time the activity becomes visible.
     */
    private fun checkForScoreChanges() {
        if (Utility.scoreChanges.size > 0) {
            navigation.menu.findItem(R.id.performance_tab).setIcon(R.drawable.jf_tab_new)
        } else {
            navigation.menu.findItem(R.id.performance_tab).setIcon(R.drawable.jf_gray)
        }
    }

    /**
     * Counts summaries flagged new and picks one of four messages icons from two facts: whether
     * any message is new, and whether the messages tab (code 5) is current. For example, two new
     * messages while on the games tab give messagetab_new.
     */
    override fun checkForNewMessages() {
        val menu = navigation.menu
        var numNewMessages = 0

        for (message in Utility.userMessageSummaries) {
            if (message.isNew) {
                numNewMessages++
            }
        }

        if (numNewMessages > 0) {
            if (currentTab == 5) {
                menu.findItem(R.id.messages_tab).setIcon(R.drawable.message_tab_sel_new)
            } else {
                menu.findItem(R.id.messages_tab).setIcon(R.drawable.messagetab_new)
            }
        } else {
            if (currentTab == 5) {
                menu.findItem(R.id.messages_tab).setIcon(R.drawable.messages_sel)
            } else {
                menu.findItem(R.id.messages_tab).setIcon(R.drawable.messages_gray)
            }
        }
    }

    /**
     * Shows at most one guide pop-up per call, and each pop-up only once, because its preference
     * flag is set right after showing it.
     */
    fun checkForPopUp() {
        val profile = Utility.myUser?.userProfile
        // First pop-up: after exactly three games with an achievement score of "1", point the
        // player to the category with the best score.
        if (profile?.totalGames == 3 && profile.achievementScore == "1") {
            if (!prefs.getBoolean("bestOnboardingGamePopUp", false)) {
                // Mental is the default. Verbal is checked before math, so scores 40, 55, 55 pick
                // the verbal game, and scores 60, 55, 55 keep the mental one.
                var highestScoreGame = GameType.RobotInspector
                val scores = arrayListOf(profile.mentalScore!!, profile.verbalScore!!, profile.mathScore!!)
                val highestScoreNumber = scores.maxOrNull()
                if (highestScoreNumber == profile.verbalScore) {
                    highestScoreGame = GameType.WordsOfAFeather
                } else if (highestScoreNumber == profile.mathScore) {
                    highestScoreGame = GameType.WeighStation
                }

                val playerView = PlayerGuideView.newInstance(highestScoreGame, PlayerGuidingPopUp.PlayBestOnboardingGame, 2)
                playerView.show(supportFragmentManager, "PopUpFragment")
                prefs.edit().putBoolean("bestOnboardingGamePopUp", true).apply()
                return
            }
        } else if (profile?.achievementScore == "2.5") {
            // Second pop-up: when the achievement score is "2.5", look at the best game in each
            // category.
            if (!prefs.getBoolean("threeStarPopUp", false)) {
                val mentalFitnessHighestGame = GameCategory.MentalFitness.getHighestLevelGame(prefs)
                val verbalHighestGame = GameCategory.Verbal.getHighestLevelGame(prefs)
                val mathHighestGame = GameCategory.Math.getHighestLevelGame(prefs)

                val mentalFitnessLevel = mentalFitnessHighestGame.getMaxLevel(prefs)
                val verbalLevel = verbalHighestGame.getMaxLevel(prefs)
                val mathLevel = mathHighestGame.getMaxLevel(prefs)

                // It fires only when the three best max levels add up to exactly 8. For example,
                // levels 3, 3 and 2 qualify; 3, 3 and 3 do not, and the flag stays unset so a
                // later call can still match.
                if (mentalFitnessLevel + verbalLevel + mathLevel == 8) {
                    // Ascending sort by level. sortedBy is stable, so ties keep the mental,
                    // verbal, math order and the first of them is chosen.
                    val gamesByLevel = listOf(mentalFitnessHighestGame, verbalHighestGame, mathHighestGame).sortedBy { it.getMaxLevel(prefs) }
                    // The pop-up targets the lowest of the three games and one level above its
                    // current max; with levels 3, 3 and 2 it asks for level 3.
                    val playerView = PlayerGuideView.newInstance(gamesByLevel.first(), PlayerGuidingPopUp.GetThirdStar, gamesByLevel.first().getMaxLevel(prefs) + 1)
                    playerView.show(supportFragmentManager, "PopUpFragment")
                    prefs.edit().putBoolean("threeStarPopUp", true).apply()
                }
            }
        }
    }

    override fun goToSettings() {
        startActivity(Intent(applicationContext, SettingsActivity::class.java))
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    /**
     * Restores the selected performance icon, which settings or other screens may have left
     * changed, then re-reads prefs and the analytics instance before validating the session.
     */
    override fun onResume() {
        super.onResume()

        if (currentTab == 3) {
            val menu = navigation.menu
            menu.findItem(R.id.performance_tab).setIcon(R.drawable.jf_sel)
        }

        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        println("Prefs: ${prefs.all.keys}")
        // A session needs both the loggedIn flag and a non-empty stored token; any other case
        // clears the session and opens the login screen.
        if (prefs.contains("loggedIn") && prefs.getBoolean("loggedIn", false)) {
            if (prefs.getString("userToken", "") != "") {
                val userToken = prefs.getString("userToken", "") ?: ""
                // On success the player levels are reloaded, then the game list is rebuilt,
                // message badges refreshed and pop-ups scheduled. On failure the user is logged
                // out.
                Utility.getPlayerLevels(userToken, prefs) {
                    if (it) {
                        if (this.navigation.selectedItemId == R.id.games_tab) {
                            this.openFragment(GameMenu.newInstance())
                            this.refreshGameMenu()
                        }
                        // Unlike the call in onCreate, this refreshes the badge whatever result
                        // the fetch reports.
                        MessagesUtility.getMessageSummaries(prefs) { checkForNewMessages() }

                        // Handler() binds to the main looper here, so checkForPopUp runs on the UI
                        // thread one second after levels load; once the state is saved it waits
                        // for the next resume.
                        Handler().postDelayed({
                            if (!supportFragmentManager.isStateSaved) this.checkForPopUp()
                        }, 1000)

                        return@getPlayerLevels
                    }
                    // Reached only when the level fetch reports failure, because the success path
                    // returns above.
                    this.notLoggedIn()
                }
            } else {
                this.notLoggedIn()
            }
        } else {
            this.notLoggedIn()
        }

        // Runs on every resume, whatever the login state.
        Utility.checkForAppUpdate(this)
    }

    /**
     * Redraws the game list in place by notifying the RecyclerView adapter inside the container's
     * fragment. It does nothing unless the games tab is current and the fragment's view exists.
     */
    fun refreshGameMenu() {
        println("Refreshing game menu")
        if (currentTab == 1) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container)
            if (fragment != null) {
                val view = fragment.view
                if (view != null) {
                    view.findViewById<RecyclerView>(R.id.games_recyler_view)?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Clears prefs and the Paper store, drops the cached user, marks the user logged out in
     * analytics and opens the login screen with request code 1.
     */
    override fun notLoggedIn() {
        // It can be reached through listener callbacks, so it returns silently if prefs is not yet
        // assigned.
        if (this::prefs.isInitialized) {
            // The device token survives clearing the prefs
            val deviceToken = prefs.getString("device_token", "")
            Utility.clearPrefs(prefs)
            Paper.init(this.applicationContext)
            Paper.book().destroy()
            Utility.myUser = null
            mixpanel.people.set("Is Logged In", false)
            goToLanding()
            // Written after clearPrefs so the logged-out flag and the saved device token are what
            // remain.
            prefs.edit().putBoolean("loggedIn", false).putString("device_token", deviceToken).apply()
        }
    }

    private fun goToLanding() {
        val intent = Intent(this, LoginSignupActivity::class.java)
        startActivityForResult(intent, 1)
    }

    /**
     * Updates the name label on the performance tab's fragment in place. On any other tab the call
     * does nothing.
     */
    override fun changeName() {
        if (currentTab == 3) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container)
            if (fragment != null) {
                val view = fragment.view
                val nameText = view?.findViewById<View>(R.id.username_main) as TextView
                val profile = Utility.myUser?.userProfile
                nameText.text = String.format("%s %s", profile?.name ?: "", profile?.lastName ?: "")
            }
        }
    }

    /**
     * "all" runs the five-step tour and needs at least three containers. "ability" and
     * "achievement" highlight containers[0] alone. Any other value does nothing.
     */
    override fun startExplainer(explain: String, containers: ArrayList<ConstraintLayout>) {
        when (explain) {
            "all" -> this.explainAll(containers)
            "ability", "achievement" -> this.explainSection(explain, containers[0])
        }
    }

    /**
     * One overlay focused on the given container, with text chosen by whether explain is
     * "ability".
     */
    private fun explainSection(explain: String, container: ConstraintLayout) {
        val enterAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        val exitAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val mainText = if (explain == "ability") "Your ability score gives companies an overall impression of your cognitive aptitude, the best predictor of workplace success." else "Your achievement score tracks your game progress and is evidence of your problem-solving prowess."
        val showCase = FancyShowCaseView.Builder(this)
                .focusOn(container)
                .title(mainText)
                .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
                .titleStyle(R.style.onboardingText, Gravity.CENTER)
                .disableFocusAnimation()
                .enterAnimation(enterAnimation)
                .exitAnimation(exitAnimation)
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build()
        this.addExitAnimationListener(showCase, exitAnimation)
        showCase.show()
    }

    /**
     * Builds five overlays and shows them in sequence through FancyShowCaseQueue. Steps two to
     * four focus containers 0, 1 and 2; the first and last steps have no focus target.
     */
    private fun explainAll(containers: ArrayList<ConstraintLayout>) {
        val enterAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // Each overlay gets its own fade-out instance. setAnimationListener replaces any earlier
        // listener on an Animation, so a shared instance would remove only the last overlay it was
        // attached to.
        val exitAnimation1 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation3 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation4 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        val exitAnimation5 = AnimationUtils.loadAnimation(this, R.anim.fade_out)

        val player = FancyShowCaseView.Builder(this)
                .title("Welcome to your player card! This contains everything companies will see when you apply.\n\n" +
                        "Let's take a look at how you're doing so far. Tap anywhere to continue.")
                .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
                .titleStyle(R.style.onboardingText, Gravity.CENTER)
                .enterAnimation(enterAnimation)
                .exitAnimation(exitAnimation1)
                .enableAutoTextPosition()
                .build()

        val profile = Utility.myUser?.userProfile
        val defaultString = "Your ability score gives companies an overall impression of your cognitive aptitude, the best predictor of workplace success."
        var abilityText = defaultString
        val abilityPercent = profile?.abilityScore

        if (abilityPercent != null) {
            // Scores above 60 add a percentile line; 72 gives "above 72% of players", while
            // exactly 60 keeps the default text.
            abilityText = if (abilityPercent > 60) "$defaultString\n\n" + "Your score places you above " + abilityPercent + "% of players, indicating some serious potential!" else defaultString
        }
        val abilityScore = FancyShowCaseView.Builder(this)
                .focusOn(containers[0])
                .title(abilityText)
                .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
                .titleStyle(R.style.onboardingText, Gravity.CENTER)
                .disableFocusAnimation()
                .enterAnimation(enterAnimation)
                .exitAnimation(exitAnimation2)
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build()

        val achievementScore = FancyShowCaseView.Builder(this)
                .focusOn(containers[1])
                .title("Your achievement score tracks your game progress and is evidence of your problem-solving prowess.")
                .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
                .titleStyle(R.style.onboardingText, Gravity.CENTER)
                .disableFocusAnimation()
                .enterAnimation(enterAnimation)
                .exitAnimation(exitAnimation3)
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build()

        val strengthMap = FancyShowCaseView.Builder(this)
                .focusOn(containers[2])
                .title("Here, you can find a breakdown of your performance in each of JobFlare's three categories.")
                .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
                .titleStyle(R.style.onboardingText, Gravity.CENTER)
                .disableFocusAnimation()
                .enterAnimation(enterAnimation)
                .exitAnimation(exitAnimation4)
                .enableAutoTextPosition()
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build()

        val updateLater = FancyShowCaseView.Builder(this)
                .title("Your player card updates as you play \u00ad\u2013 be sure to check it regularly!")
                .titleSize(17, TypedValue.COMPLEX_UNIT_SP)
                .titleStyle(R.style.onboardingText, Gravity.CENTER)
                .disableFocusAnimation()
                .enterAnimation(enterAnimation)
                .exitAnimation(exitAnimation5)
                .enableAutoTextPosition()
                .build()

        // Each overlay is removed from the screen when its own fade-out ends.
        this.addExitAnimationListener(player, exitAnimation1)
        this.addExitAnimationListener(abilityScore, exitAnimation2)
        this.addExitAnimationListener(achievementScore, exitAnimation3)
        this.addExitAnimationListener(strengthMap, exitAnimation4)
        this.addExitAnimationListener(updateLater, exitAnimation5)

        FancyShowCaseQueue()
                .add(player)
                .add(abilityScore)
                .add(achievementScore)
                .add(strengthMap)
                .add(updateLater)
                .show()
    }

    /**
     * Ties an overlay's removal to the end of its exit animation; start and repeat are ignored.
     */
    private fun addExitAnimationListener(view: FancyShowCaseView, animation: Animation) {
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                view.removeView()
            }
        })
    }

    override fun closeApp(didSend: Boolean) {}

    /**
     * bringToFront keeps the spinner drawn above the fragment container.
     */
    override fun showLoading() {
        findViewById<SpinKitView>(R.id.upload_resume_loading).bringToFront()
        findViewById<SpinKitView>(R.id.upload_resume_loading).visibility = View.VISIBLE
    }

    override fun hideLoading() {
        findViewById<SpinKitView>(R.id.upload_resume_loading).visibility = View.GONE
    }

    /**
     * This and the next search calls reach the jobs list only while a CompaniesFragment fills the
     * container; otherwise the call is dropped.
     */
    override fun removeSearch() {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is CompaniesFragment) {
            fragment.removeSearch()
        }
    }

    override fun prepareForSearchResults() {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is CompaniesFragment) {
            fragment.prepareForSearchResults()
        }
    }

    override fun displaySearchResults(results: ArrayList<JobSummary>, cursor: String, total: Int) {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is CompaniesFragment) {
            fragment.displaySearchResults(results, cursor, total)
        }
    }

    override fun setTextField(text: String) {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is CompaniesFragment) {
            fragment.setTextField(text)
        }
    }

    /**
     * Starts the intro screen for the suggested game, passing its position as the "id" extra.
     */
    override fun popUpCTA(game: GameType) {
        val intent = Intent(this, GameIntroActivity::class.java)
        intent.putExtra("id", game.getPositionFromGame())
        startActivity(intent)
    }

    /**
     * Replaces the container with a fresh application fragment, leaving currentTab and the icons
     * unchanged.
     */
    override fun refreshApp() {
        this.openFragment(JobApplicationFragment.newInstance(false, 0))
    }

    override fun showApplyDisplay(jobID: Int, company: String?) {}

    /**
     * Hands fragments the live navigation menu, so their icon changes apply directly to the bar.
     */
    override fun getNav(): Menu {
        return navigation.menu
    }
}
