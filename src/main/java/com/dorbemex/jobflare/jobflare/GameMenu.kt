/*
 * Shows the games list, a slide-up task checklist with a progress bar, and a date-limited banner,
 * and makes sure a user profile is loaded, fetching it with stored tokens or logging out.
 * onCreateView does the work in order: profile check, inflate, games adapter, bottom sheet, then
 * setupTaskList, which chains three asynchronous checks before building the checklist.
 * bottomSheetBehavior is assigned in onCreateView before setupTaskList and the click handlers use
 * it, so that order must hold. Once a profile is present, collectTrackingData sends profile
 * properties and milestone events to analytics and posts the device token. logOut clears stored
 * state and opens LoginSignupActivity.
 */
package com.dorbemex.jobflare.jobflare

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bugsnag.android.Bugsnag
import com.codemybrainsout.ratingdialog.RatingDialog
import com.facebook.login.LoginManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import java.util.Calendar

import org.json.JSONObject

class GameMenu : Fragment() {
    /**
     * The hosting activity, cast in onCreateView; the settings button forwards its clicks here.
     */
    private lateinit var callback: GameMenuListener
    /**
     * Kept so onResume can find the games list again; it stays null until onCreateView has run.
     */
    private var mainView: View? = null
    lateinit var prefs: SharedPreferences
    private lateinit var mixpanel: MixpanelAPI
    /**
     * Assigned in onCreateView before setupTaskList adds its slide callback, so the task list must
     * be set up after this.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onCreateView runs while the fragment is attached, so context is expected to be present
        // here.
        prefs = context!!.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)

        // The cast throws ClassCastException if the host activity does not implement
        // GameMenuListener.
        callback = activity as GameMenu.GameMenuListener

        mixpanel.track("View Game Menu")

        // With a profile already in memory, tracking runs now. Otherwise the stored tokens are
        // used to fetch one. A failed fetch, or missing tokens, logs the user out. An answer that
        // comes once the fragment is detached (its screen gone) does neither, having no context.
        if (userProfileExists()) {
            collectTrackingData()
        } else {
            if (prefs.contains("userToken") && prefs.contains("refreshToken")) {
                val token = prefs.getString("userToken", "")
                val refreshToken = prefs.getString("refreshToken", "")
                // The callback can arrive after this method has returned and the view is built, so
                // tracking or logout may happen later.
                Utility.getUserProfile(token!!, refreshToken!!, prefs) { success: Boolean ->
                    if (context == null) return@getUserProfile
                    if (success) {
                        collectTrackingData()
                    } else {
                        logOut()
                    }
                }
            } else {
                logOut()
            }
        }

        val view = inflater.inflate(R.layout.fragment_game_menu, container, false)

        mainView = view

        val gamesList = view.findViewById<RecyclerView>(R.id.games_recyler_view)
        gamesList.layoutManager = GridLayoutManager(context, 1)
        // The adapter receives prefs, the same SharedPreferences that onResume passes when it
        // rebuilds this adapter.
        gamesList.adapter = GamesRecyclerViewAdapter(context!!, activity!!, prefs)

        view.findViewById<ImageView>(R.id.settings_button).setOnClickListener {
            callback.goToSettings()
        }

        // The step is written as 5 every time this menu is created, not only the first time.
        prefs.edit().putInt("onboardingStep", 5).apply()

        val bottomSheetLayout: ConstraintLayout = view.findViewById(R.id.task_list_layout)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        // The sheet starts collapsed and the dimming overlay starts transparent in setupTaskList,
        // so both begin hidden.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // Tapping the sheet toggles it: any state other than expanded opens it, and expanded
        // closes it.
        bottomSheetLayout.setOnClickListener {
            if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                mixpanel.track("Task List Expanded")
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        // Paper must be initialised before setupTaskList, because checkAppliedJobs reads
        // Paper.book().
        Paper.init(context)
        setupTaskList(view)

        setupVoteBanner(view)

        return view
    }

    private fun setupVoteBanner(view: View){
        // API 24 and later read the first entry of the locale list, and older versions read the
        // single locale. A null context gives a null country, which fails the US check and hides
        // the banner.
        val country = if (Build.VERSION.SDK_INT >= 24){
            context?.resources?.configuration?.locales?.get(0)?.country
        } else {
            context?.resources?.configuration?.locale?.country
        }
        val voteBanner: ConstraintLayout = view.findViewById(R.id.vote_banner)

        val calendar: Calendar = Calendar.getInstance()
        System.out.println("Date")
        System.out.println(calendar.get(Calendar.YEAR))
        System.out.println(calendar.get(Calendar.MONTH))
        System.out.println(calendar.get(Calendar.DAY_OF_MONTH))

        // US only, before 4 November 2020 (Calendar months are zero-based)
        if(country == "US" && calendar.get(Calendar.YEAR) == 2020 && (calendar.get(Calendar.MONTH) < 10
                || calendar.get(Calendar.MONTH) == 10 && calendar.get(Calendar.DAY_OF_MONTH) < 4)){
            // Once the user has closed the banner, the stored false keeps it hidden on later
            // views. The close button is still wired either way.
            if(!(prefs.getBoolean("showVoteBanner", true))){
                voteBanner.visibility = View.GONE
            } else {
                voteBanner.setOnClickListener {
                    voteLink()
                }
            }
            view.findViewById<ImageView>(R.id.close_vote).setOnClickListener {
                closeVote(voteBanner)
            }
        } else {
            voteBanner.visibility = View.GONE
        }
    }

    private fun voteLink() {
        // ACTION_VIEW hands the URI to whatever app handles web links, usually a browser.
        val vote_URL = Uri.parse("https://vote.org")
        val intent = Intent(Intent.ACTION_VIEW, vote_URL )
        startActivity(intent)
        mixpanel.track("Clicked on Vote Banner")
    }

    private fun closeVote(voteBanner: ConstraintLayout) {
        voteBanner.visibility = View.GONE
        // Persisting false is what makes setupVoteBanner hide the banner on later visits.
        prefs.edit().putBoolean("showVoteBanner", false).apply()
    }

    private fun setupTaskList(view: View) {
        // Dimming overlay behind the sheet. Its alpha follows the slide offset, and tapping it
        // collapses the sheet.
        val greyLayout = view.findViewById<View>(R.id.grey_layout)

        greyLayout.alpha = 0F
        greyLayout.setOnClickListener {
            // A fully transparent overlay ignores taps, so it only collapses the sheet while it is
            // dimming.
            if (greyLayout.alpha > 0) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                greyLayout.visibility = View.GONE
            }
        }

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {

                // The overlay is hidden only once collapsing finishes; during the slide its alpha
                // just falls toward 0.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    greyLayout.visibility = View.GONE
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                greyLayout.visibility = View.VISIBLE
                // Scales to at most 60% opacity: an offset of 0.5 gives alpha 0.3, and fully
                // expanded (1.0) gives 0.6.
                greyLayout.alpha = (0.6 * slideOffset).toFloat()
                mixpanel.track("Task List Expanded")
            }
        })
        // The checklist is built only with a loaded user and an attached fragment. Otherwise the
        // progress views and task list keep their layout state.
        if (Utility.myUser != null && context != null) {
            // The three checks are nested, so the list is built only after resume, applied-job and
            // personality results have all come back, in that order.
            JobsUtility.hasResume(context!!) { hasResume, _ ->

                checkAppliedJobs { hasAppliedToJob ->

                    PersonalityUtility.checkForPersonality { hasPersonalResult ->

                        var completedCount = 0F

                        // Seven tasks. The first is always complete, so progress never falls below
                        // one seventh.
                        val taskList: ArrayList<Task> = arrayListOf(
                                Task("Get Your Ability Score", true),
                                Task("Unlock All Games", hasUnlockedAllGames(prefs)),
                                Task("Earn Your 3rd Star", hasEarnedThirdStar()),
                                Task("Complete Application", hasCompletedApplication()),
                                Task("Upload Resume", hasResume),
                                Task("Apply to Your First Job", hasAppliedToJob),
                                Task("Complete JobFlare Insights", hasPersonalResult)
                        )

                        // Each completed task adds one to the float counter used for the
                        // percentage.
                        for(task in taskList){
                            if(task.isCompleted){
                                completedCount++
                            }
                        }

                        val progressText = view.findViewById<TextView>(R.id.progress_text)
                        val progressBar = view.findViewById<ProgressBar>(R.id.task_progress_bar)

                        // Float division keeps the fraction. For example, 3 of 7 gives 0.4286 ×
                        // 100 = 42.86, truncated to 42.
                        progressBar.progress = ((completedCount / taskList.size) * 100).toInt()
                        // %% prints a literal percent sign, giving text such as "42% complete".
                        progressText.text = String.format("%s%% complete", progressBar.progress)

                        val recyclerView = view.findViewById<RecyclerView>(R.id.task_list_recycler)
                        recyclerView.layoutManager = GridLayoutManager(context, 1)
                        recyclerView.adapter = TaskRecyclerAdapter(
                                context,
                                taskList,
                                bottomSheetBehavior,
                                activity,
                                mixpanel
                        )

                        recyclerView.adapter!!.notifyDataSetChanged()

                        // The views are faded in over 250 ms only after all checks have finished.
                        progressText.animate().alpha(1F).setDuration(250).start()
                        progressBar.animate().alpha(1F).setDuration(250).start()
                        recyclerView.animate().alpha(1F).setDuration(250).start()

                        // The tracked progress matches the bar's truncated integer, for example
                        // "42%".
                        mixpanel.track("Task List Appeared", JSONObject().put("Progress", "${progressBar.progress}%"))
                    }
                }
            }
        }
    }

    private fun checkForResume(completion: (Boolean) -> Unit) {
        if (Paper.book().contains("hasResume")) {
            val resumeStatus: Boolean = Paper.book().read("hasResume", false)
            completion(resumeStatus)
        } else {
            JobsUtility.checkForResume { hasResume, _ ->
                Paper.book().write("hasResume", hasResume)
                completion(hasResume)
            }
        }
    }

    /**
     * A cached positive count answers at once without a request. A missing or zero count fetches
     * the list and caches its size, so users with no applications fetch again each time.
     */
    fun checkAppliedJobs(completion: (Boolean) -> Unit) {
        if (Paper.book().contains("appliedJobCount") && Paper.book().read("appliedJobCount", 0) > 0) {
            completion(true)
        } else {

            JobsUtility.getAppliedJobs { appliedJobList ->
                Paper.book().write("appliedJobCount", appliedJobList.size)
                completion(appliedJobList.size > 0)
            }
        }
    }

    /**
     * Returns false at the first locked game. An empty game list counts as all unlocked.
     */
    fun hasUnlockedAllGames(prefs: SharedPreferences): Boolean {
        val allGames = GameCategory.OverAll.allGames

        for (game in allGames) {
            if (game.isLocked(prefs))
                return false
        }

        return true
    }

    /**
     * A missing user or profile counts as 0. A score of 2.9 fails and 3.0 passes.
     */
    fun hasEarnedThirdStar(): Boolean {
        val achievementScore: Float = Utility.myUser?.userProfile?.achievementScore?.toFloat() ?: 0F
        return achievementScore >= 3
    }

    /**
     * Needs a non-empty contact email, non-empty skills and a set education level. With no
     * application loaded, the result is false.
     */
    fun hasCompletedApplication(): Boolean {
        return Utility.userApplication?.let { userApplication ->
            userApplication.contactEmail != "" && userApplication.skills != "" && userApplication.educationLevel != null
        } ?: false
    }

    override fun onResume() {
        super.onResume()

        // The games adapter is rebuilt from prefs on every resume. mainView is non-null only after
        // onCreateView.
        mainView?.let {
            it.findViewById<RecyclerView>(R.id.games_recyler_view)?.adapter = GamesRecyclerViewAdapter(
                    context!!,
                    activity!!,
                    prefs
            )
        }
    }

    private fun userProfileExists(): Boolean {
        return Utility.myUser != null
    }

    /**
     * Runs only after a profile is present, either already in memory or just fetched. Profile
     * properties go to the analytics people record, and milestone events go to the attribution
     * SDK.
     */
    private fun collectTrackingData() {

        // Without a profile, the people properties and milestone events are skipped, but the push
        // check and token post below still run.
        Utility.myUser?.userProfile?.let { profile ->

            val peopleJson = JSONObject()
                    .put("Games Played", profile.totalGames)
                    .put("Ability Score", profile.abilityScore)
                    .put("Achievement Score", profile.achievementScore)
                    .put("Mental Score", profile.mentalScore)
                    .put("Verbal Score", profile.verbalScore)
                    .put("Math Score", profile.mathScore)
                    .put("\$first_name", profile.name)
                    .put("\$last_name", profile.lastName)
                    .put("\$email", profile.email)
                    .put("City", profile.address)
                    .put("State", profile.state)
                    .put("Country", profile.country)
                    .put("Is Logged In", true)
                    .put("Robot Inspector Level", GameType.RobotInspector.getMaxLevel(prefs))
                    .put("Words of a Feather Level", GameType.WordsOfAFeather.getMaxLevel(prefs))
                    .put("Weigh Station Level", GameType.WeighStation.getMaxLevel(prefs))
                    .put("Infruition Level", GameType.Infruition.getMaxLevel(prefs))
                    .put("Mumble Jumble Level", GameType.MumbleJumble.getMaxLevel(prefs))
                    .put("Expert Witness Level", GameType.FastFriends.getMaxLevel(prefs))

            // The push-permission property is added only while attached, since
            // NotificationManagerCompat needs a context.
            context?.let {
                peopleJson.put("Allows Push", NotificationManagerCompat.from(it).areNotificationsEnabled())
            }

            // An empty referral code leaves the Promo Code property unset rather than storing "".
            if (profile.referralCode != "") {
                peopleJson.put("Promo Code", profile.referralCode)
            }

            mixpanel.people.set(peopleJson)

            if (profile.dailyJobAlerts == 1) {
                Adjust.trackEvent(AdjustEvent("ih7inq"))
            }

            if (profile.newsletter == 1) {
                Adjust.trackEvent(AdjustEvent("xse2qc"))
            }

            // The thresholds are cumulative: 45 games sends the 20- and 40-game events and shows
            // the review prompt, but not the 60-game event.
            if (profile.totalGames >= 20) {
                Adjust.trackEvent(AdjustEvent("94fnbf"))
                askForAppReview()
            }

            if (profile.totalGames >= 40) {
                Adjust.trackEvent(AdjustEvent("q0gxrg"))
            }

            if (profile.totalGames >= 60) {
                Adjust.trackEvent(AdjustEvent("ovjnu9"))
            }

            Bugsnag.setUser(profile.strID, profile.email, "${profile.name} ${profile.lastName}")
        }

        // Unlike the Allows Push check above, this uses context!! and so requires the fragment to
        // be attached.
        NotificationManagerCompat.from(context!!).apply {
            if (this.areNotificationsEnabled()) {
                Adjust.trackEvent(AdjustEvent("qtbkzp"))
            }
        }

        // The token is posted only when a device token is stored and the in-memory user has an
        // auth token. The user path falls back to "0" without a profile id.
        if (prefs.getString("device_token", "") != "" && Utility.myUser?.token != null) {

            val token = prefs.getString("device_token", "")
            AndroidNetworking.post("${Utility.apiURL}/v2/users/${Utility.myUser?.userProfile?.strID ?: "0"}")
                    .addHeaders("Content-Type", "application/json")
                    .addHeaders("Authorization", "Bearer ${Utility.myUser?.token ?: prefs.getString("userToken", "")}")
                    .addBodyParameter("device_token", token)
                    .addBodyParameter("device_type", "android")
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        // Failures are only printed; no retry or user message follows.
                        override fun onError(anError: ANError?) {
                            println(anError?.localizedMessage)
                        }

                        override fun onResponse(response: JSONObject?) {
                            println("Token success")
                        }
                    })
        }
    }

    private fun askForAppReview() {
        mixpanel.track("Ask for App Review")
        // Falls back to the activity when context is null.
        RatingDialog.Builder(context ?: activity)
                .threshold(4F) //selected number of stars by which dialog is not shown again
                .session(5) //number of sessions after which dialog will be shown again if user hasn't rated app in dialog
                .title("Are you enjoying JobFlare?")
                .formHint("Let us know how we could improve!")
                .negativeButtonTextColor(R.color.autumnSunset)
                .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                    // Submitted feedback opens an email chooser addressed to support, with the
                    // feedback as the message body.
                    override fun onFormSubmitted(feedback: String?) {

                        val intent = Intent(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                                .putExtra(Intent.EXTRA_SUBJECT, "JobFlare Feedback")
                                .putExtra(Intent.EXTRA_TEXT, feedback)

                        intent.type = "message/rfc822"

                        try {
                            context!!.startActivity(Intent.createChooser(intent, "Send feedback with. . ."))
                        } catch (e: ActivityNotFoundException) {
                            Bugsnag.notify(e)
                            Toast.makeText(context!!, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
                .build()
                .show()
    }

    /**
     * Clears the session and returns to the login screen. The device token is read before
     * clearPrefs and written back afterward, so it survives logout.
     */
    private fun logOut() {
        prefs.edit().remove("loggedIn").apply()

        // The Facebook session is ended only when the stored login method is "Facebook".
        if (prefs.getString("LoginInfo", "") == "Facebook")
            LoginManager.getInstance().logOut()

        val deviceToken = prefs.getString("device_token", "")
        Utility.clearPrefs(prefs)
        // Paper is initialised again before destroy so the local book is wiped even if
        // onCreateView's init has not run.
        Paper.init(context)
        Paper.book().destroy()
        Utility.myUser = null
        Utility.prefs = null
        Utility.socialObject = null
        mixpanel.track("Log Out")
        mixpanel.people.set("Is Logged In", false)

        prefs.edit().putString("device_token", deviceToken).apply()

        // CLEAR_TOP is set on the login intent, and nothing launches if the fragment has no
        // activity.
        Intent(context, LoginSignupActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity?.startActivity(this)
        }
    }

    /**
     * Implemented by the host activity, which onCreateView casts to this type.
     */
    interface GameMenuListener {
        fun goToSettings()
    }

    companion object {

        /**
         * Takes no arguments; all state comes from prefs, Paper and Utility when the view is
         * created.
         */
        fun newInstance(): GameMenu = GameMenu()
    }
}
