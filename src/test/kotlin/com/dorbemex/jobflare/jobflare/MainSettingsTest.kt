/*
 * Exercises the app's main screen, link routing, settings screens, rating dialog and log-out under
 * Robolectric against the local server that TestSupport starts before each test. A test first
 * creates a player through the server's HTTP API by registering and posting level-1 scores, may
 * store that session in the app's preferences and load its profile, then builds activities, clicks
 * their views and follows the intents they start. Outcomes are checked on screen and also by
 * reading the user back with TestSupport.me, so a settings change passes only once it reaches the
 * server. setUp clears the Utility fields a test depends on.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** J8 main screen, J44 deep links, J39-J43, J45-J47 settings, rating and log-out. */
@RunWith(RobolectricTestRunner::class)
class MainSettingsTest {

    /**
     * A getter rather than a stored value, so each access returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the app itself reads; tests write flags into it to steer screens and
     * read keys such as loggedIn, userToken and device_token to check a session's state.
     */
    private val prefs get() = app.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Every helper that registers, calls or reads the user talks to this server, so it has to
        // be running before any of them.
        TestSupport.startServer()
        // Utility's fields are not part of the application Robolectric rebuilds for each test;
        // clearing them keeps a link, user or queued score change from an earlier test from
        // steering routing, greetings or tab badges here.
        Utility.deepLink = ""
        Utility.myUser = null
        Utility.scoreChanges.clear()
    }

    // ------------------------------------------------------------------ helpers

    /** Registers [email] and posts [games] level-1 scores (RI, WoaF, WS in turn) as onboarding does. */
    private fun player(email: String, games: Int = 3): Pair<String, String> {
        // The pair's first token is the one sent with API calls below; the whole pair is what
        // storeSession stores.
        val tokens = TestSupport.register(email)
        val rows = JSONArray()
        // Game ids cycle through 1, 2 and 4 by i % 3. With games = 20 that gives seven rows for
        // game 1, seven for game 2 and six for game 4, all level 1 with score 450 and net score 5.
        for (i in 0 until games) rows.put(JSONObject().put("game_id", intArrayOf(1, 2, 4)[i % 3])
            .put("level", 1).put("score", 450).put("net_score", 5))
        // Rows sit under data[0].game_data.games, and the identifier is derived from the email so
        // each player's upload is kept apart.
        val body = JSONObject().put("data", JSONArray().put(JSONObject()
            .put("identifier", "id-$email").put("game_data", JSONObject().put("games", rows))))
        // Asserting the status here makes a failed upload stop the test at setup instead of
        // surfacing later as a wrong badge or missing dialog.
        assertEquals(200, TestSupport.call("POST", "/v2/game/bulk", body, tokens.first).first)
        return tokens
    }

    /** A player whose session is stored and whose profile the app has loaded. */
    private fun loggedIn(email: String, games: Int = 3): Pair<String, String> {
        val tokens = player(email, games)
        // Scores are posted before the session is stored, so the app's first session check already
        // sees them.
        TestSupport.storeSession(tokens, 5)
        // Tests that read Utility.myUser afterwards rely on this helper rather than on player
        // alone.
        TestSupport.loadProfile(tokens)
        return tokens
    }

    private fun next(activity: Activity): Intent {
        // Screens often start their next activity only after a network reply, so this polls until
        // an intent is queued. nextStartedActivity then removes it, so each call consumes exactly
        // one started intent, in the order they were started.
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        // Fails with both class names when routing went somewhere else; the !! also fails if the
        // screen started an implicit intent with no component.
        assertEquals(type.name, intent.component!!.className)
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views can be clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** SplashActivity opened with [link], then the MainActivity it routes to. */
    private fun mainFromSplash(link: String?): MainActivity {
        // A null link leaves the intent without data, the same as a plain launch.
        val intent = Intent(app, SplashActivity::class.java).setData(link?.let { Uri.parse(it) })
        // The splash is only a hop: the one intent it starts must name MainActivity, and that
        // activity is what gets returned.
        return open(MainActivity::class.java, next(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()))
    }

    /**
     * Returns the fragment occupying R.id.container, i.e. the content of the selected tab.
     */
    private fun shown(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun nav(activity: Activity) = activity.findViewById<BottomNavigationView>(R.id.navigation)

    private fun tab(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // The tab click only schedules its fragment change; advancing lets it run before the
        // caller reads shown or the selected item.
        TestSupport.advance(50)
    }

    /**
     * createdFromResId gives the drawable resource the icon was loaded from, so it can be compared
     * with R.drawable ids.
     */
    private fun iconOf(activity: Activity, id: Int) = shadowOf(nav(activity).menu.findItem(id).icon).createdFromResId

    /**
     * Opens the editor directly with the same sectionToEdit extra the hub puts on its intents, as
     * the hub test checks.
     */
    private fun settingsEdit(section: SettingsSection) = Robolectric.buildActivity(SettingsEdit::class.java,
        Intent(app, SettingsEdit::class.java).putExtra("sectionToEdit", section)).setup().get()

    /** The row [position] of a list, laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        // A RecyclerView has view holders only for laid-out rows; scrolling and advancing first
        // makes the holder exist, otherwise the !! below throws.
        list.scrollToPosition(position)
        TestSupport.advance(50)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun hub(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * The click goes to the row_layout child inside the row; the tests expect the hub's handler on
     * that view.
     */
    private fun hubRow(settings: SettingsActivity, position: Int) =
        row(settings.findViewById(R.id.settings_recycler_view), position).findViewById<View>(R.id.row_layout).performClick()

    // ------------------------------------------------------------------ J8 main screen

    /** README's second start command: log in a registered user, follow the start's routing to the main screen. */
    @Test
    fun loginReachesMainScreenWithTabsBadgesAndPopUp() {
        // The password typed below has to match the one TestSupport.register gives the account, or
        // the login fails.
        player("mia.main@example.com")
        val landing = Robolectric.buildActivity(LandingActivity::class.java,
            Intent(app, LandingActivity::class.java).putExtra("existingUser", true)).setup().get()
        landing.findViewById<EditText>(R.id.landing_email).setText("mia.main@example.com")
        landing.findViewById<EditText>(R.id.landing_password).setText("secret1!")
        landing.findViewById<Button>(R.id.landing_main_button).performClick()
        // Queued before the main screen opens; the performance tab's new icon is checked below.
        Utility.scoreChanges.add(ScoreChange("ability", 2))
        // Landing, splash and main are followed in turn, and open checks each hop lands on the
        // expected class.
        val main = open(MainActivity::class.java, next(open(SplashActivity::class.java, next(landing))))
        // session check: the levels from the stand-in are stored, the new-message badge shows
        TestSupport.waitFor { prefs.getInt("4_level", 0) == 1 && iconOf(main, R.id.messages_tab) == R.drawable.messagetab_new }
        assertEquals(R.drawable.jf_tab_new, iconOf(main, R.id.performance_tab))
        assertTrue(shown(main) is GameMenu)
        // the pop-up's arrows pulse forever: from here frames run only as the test moves the clock
        ShadowChoreographer.setPaused(true)
        TestSupport.advance(1000)
        // Both the tagged fragment and the stored flag are checked; other tests set the flag
        // beforehand so this pop-up does not cover their screen.
        assertTrue(main.supportFragmentManager.findFragmentByTag("PopUpFragment") is PlayerGuideView)
        assertTrue(prefs.getBoolean("bestOnboardingGamePopUp", false))
        // Prints the screen name and its visible texts to the test output; nothing is asserted on
        // it.
        println("Screen: ${main.javaClass.simpleName}\nTexts: ${TestSupport.visibleTexts(main)}")

        val tabs = listOf(R.id.jobs_tab to CompaniesFragment::class.java, R.id.messages_tab to MessagesTab::class.java,
            R.id.performance_tab to PerformanceTab::class.java, R.id.application_tab to JobApplicationFragment::class.java,
            R.id.games_tab to GameMenu::class.java)
        // Each tab is clicked in turn, checking both the fragment shown and the selected item. The
        // list ends on the games tab, so the icon checked below is that of the selected games tab.
        for ((id, fragment) in tabs) {
            tab(main, id)
            assertEquals(fragment, shown(main)!!.javaClass)
            assertEquals(id, nav(main).selectedItemId)
        }
        assertEquals(R.drawable.game_sel, iconOf(main, R.id.games_tab))
    }

    @Test
    fun sessionCheckWithRejectedTokensLogsOut() {
        // Tokens the server does not know, so MainActivity's session check is rejected.
        TestSupport.storeSession("revoked" to "revoked", 5)
        // Set so the log-out below can be checked to keep this key, unlike the settings log-out,
        // which empties the file.
        prefs.edit().putString("device_token", "fcm-1").apply()
        // Built directly, without the splash, so the session check alone decides where it goes.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginSignupActivity::class.java.name, next(main).component!!.className)
        assertFalse(prefs.getBoolean("loggedIn", false))
        assertEquals("fcm-1", prefs.getString("device_token", ""))
        assertEquals(null, prefs.getString("userToken", null))
    }

    // ------------------------------------------------------------------ J44 deep links

    @Test
    fun jobLinkFollowedFromSplashOpensJobsTabAndJobDetail() {
        TestSupport.storeSession(player("lou.link@example.com"))
        // The job id 1001 is read from the link path; the extra checked below must carry it.
        val main = mainFromSplash("https://links.example/jobs/1001")
        assertEquals(R.id.jobs_tab, nav(main).selectedItemId)
        assertTrue(shown(main) is CompaniesFragment)
        val detail = next(main)
        assertEquals(JobDetail::class.java.name, detail.component!!.className)
        assertEquals(1001, (detail.getSerializableExtra("jobDetails") as Job).jobID)
        // Once followed, the stored link is cleared so it is not acted on again.
        assertEquals("", Utility.deepLink)
    }


    @Test
    fun linksOfOtherHostsAreDroppedAndMessagesLinkOpensMessagesTab() {
        TestSupport.storeSession(player("lou.host@example.com"))
        // Marks the onboarding pop-up as already shown so it does not open over the tabs being
        // checked.
        prefs.edit().putBoolean("bestOnboardingGamePopUp", true).apply()
        val other = mainFromSplash("https://elsewhere.example/jobs/1001")
        // A link of another host is removed from the intent, and the main screen falls back to the
        // games tab.
        assertEquals(null, other.intent.data)
        assertEquals(R.id.games_tab, nav(other).selectedItemId)

        // The custom scheme with the accepted host is routed like the https form.
        val messages = mainFromSplash("jobflare://links.example/messages")
        assertEquals(R.id.messages_tab, nav(messages).selectedItemId)
        assertTrue(shown(messages) is MessagesTab)
    }

    @Test
    fun webToAppLinkOpensItsScreenWhichGreetsUserAndOpensPlayerCard() {
        loggedIn("web.app@example.com")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("jobflare://webtoapp")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves the browsable link through the package manager, so it passes only if the
        // manifest maps it to exactly this one activity.
        assertEquals(listOf(WebToAppActivity::class.java.name), app.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name })
        val screen = Robolectric.buildActivity(WebToAppActivity::class.java, link).setup().get()
        // The greeting uses the first name from the loaded profile, which is why this test uses
        // loggedIn.
        assertEquals("Hi Ana!", screen.findViewById<TextView>(R.id.name_label).text.toString())
        screen.findViewById<Button>(R.id.go_to_player_card).performClick()
        assertEquals(ProgressReportActivity::class.java.name, next(screen).component!!.className)
    }

    // ------------------------------------------------------------------ J39 settings hub and log-out

    @Test
    fun settingsGearOpensHubWhoseRowsOpenTheirScreensAndLogOutReturnsToLogin() {
        loggedIn("sam.hub@example.com")
        prefs.edit().putString("device_token", "fcm-2").putBoolean("bestOnboardingGamePopUp", true).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The gear sits in the shown fragment's view, which may not exist yet right after setup,
        // so the test waits for it.
        TestSupport.waitFor { shown(main)?.view?.findViewById<View>(R.id.settings_button) != null }
        shown(main)!!.requireView().findViewById<ImageView>(R.id.settings_button).performClick()
        val settings = open(SettingsActivity::class.java, next(main))
        val list = settings.findViewById<RecyclerView>(R.id.settings_recycler_view)
        // Seven rows are read; laying each out through row is needed because off-screen rows have
        // no view.
        val names = (0 until 7).map { row(list, it).findViewById<TextView>(R.id.learn_more_text).text.toString() }
        assertEquals(listOf("Account Information", "Job Information", "Areas of Interest", "Culture Match",
            "Notifications", "About", "Log Out"), names)
        // Only these four rows open SettingsEdit; rows 2 and 3 open their own screens, tested
        // further down, and row 6 is log-out.
        for ((position, section) in listOf(0 to SettingsSection.PersonalInfo, 1 to SettingsSection.JobInfo,
                4 to SettingsSection.Notifications, 5 to SettingsSection.About)) {
            hubRow(settings, position)
            val edit = next(settings)
            assertEquals(SettingsEdit::class.java.name, edit.component!!.className)
            assertEquals(section, edit.getSerializableExtra("sectionToEdit"))
        }

        hubRow(settings, 6)
        // Log-out asks for confirmation first; pressing the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = next(settings)
        assertEquals(LoginSignupActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val freshTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags and comparing to their union proves NEW_TASK and CLEAR_TASK are
        // each set, not just one of them.
        assertEquals(freshTask, login.flags and freshTask)
        // This log-out empties the whole preferences file, device token included, unlike the
        // rejected-session path.
        assertTrue(prefs.all.isEmpty())
        assertEquals(null, Utility.myUser)
    }

    // ------------------------------------------------------------------ J40 account and password

    private fun changePassword(edit: SettingsEdit, current: String, new: String) {
        edit.findViewById<Button>(R.id.change_pass_button).performClick()
        val currentField = edit.findViewById<EditText>(R.id.current_pass_text)
        currentField.setText(current)
        // Text is entered first, then focus is given to the field.
        currentField.requestFocus()
        // Focus then moves to the new-password field; the screen's check of the current password
        // is shown afterwards by current_valid_icon.
        edit.findViewById<EditText>(R.id.new_pass_text).apply { requestFocus(); setText(new) }
    }

    /**
     * Null while the icon has no drawable, so the callers' waits keep polling until a result
     * appears.
     */
    private fun validIcon(edit: Activity) = edit.findViewById<ImageView>(R.id.current_valid_icon).drawable?.let { shadowOf(it).createdFromResId }

    @Test
    fun accountEditChangesPasswordAndName() {
        val (token, _) = loggedIn("eli.account@example.com")
        val edit = settingsEdit(SettingsSection.PersonalInfo)
        assertEquals("Ana Lee", edit.findViewById<EditText>(R.id.name_text).text.toString())
        // A three-word name: the server stores its first word as the first name and its last word
        // as the last name, as the assertions below show.
        edit.findViewById<EditText>(R.id.name_text).setText("Eli Maria Stone")
        changePassword(edit, "secret1!", "newpass2")
        TestSupport.waitFor { validIcon(edit) == R.drawable.check }
        edit.findViewById<Button>(R.id.save_button).performClick()
        // The screen finishes only after the save succeeds, so waiting for it also waits for the
        // server reply.
        TestSupport.waitFor { edit.isFinishing }
        assertEquals("Changes saved", ShadowToast.getTextOfLatestToast())
        val user = TestSupport.me(token)
        assertEquals("Eli" to "Stone", user.getString("name") to user.getString("last_name"))
        assertEquals("Stone", Utility.myUser!!.userProfile.lastName)
        val login = JSONObject().put("email", "eli.account@example.com").put("password", "newpass2")
        // Logging in with the new password proves the change reached the server, not only the
        // form.
        assertEquals(200, TestSupport.call("POST", "/v2/login", login).first)
    }

    @Test
    fun accountEditRejectsWrongCurrentPasswordAndOneWordName() {
        val (token, _) = loggedIn("eli.wrong@example.com")
        val edit = settingsEdit(SettingsSection.PersonalInfo)
        changePassword(edit, "not-mine", "newpass2")
        // The server rejects the typed password, and the screen marks the field with the cross
        // icon.
        TestSupport.waitFor { validIcon(edit) == R.drawable.cross }
        assertEquals("Oops! Incorrect current password", ShadowToast.getTextOfLatestToast())
        edit.findViewById<Button>(R.id.save_button).performClick()
        // With the current password marked invalid, save is refused with a toast and the screen
        // stays open.
        assertEquals("Enter a valid current and new password", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)

        val other = settingsEdit(SettingsSection.PersonalInfo)
        // A one-word name fails the required-field check when saving.
        other.findViewById<EditText>(R.id.name_text).setText("Eli")
        other.findViewById<Button>(R.id.save_button).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Make sure all required fields"))
        // The save button stays enabled after the refusal, so the user can correct and retry.
        assertTrue(other.findViewById<Button>(R.id.save_button).isEnabled)
        // The server name and the old password are both unchanged, so neither refused save sent
        // anything.
        assertEquals("Ana", TestSupport.me(token).getString("name"))
        val login = JSONObject().put("email", "eli.wrong@example.com").put("password", "secret1!")
        assertEquals(200, TestSupport.call("POST", "/v2/login", login).first)
    }

    @Test
    fun accountEditShowsAnErrorReplyAndKeepsSaveUsable() {
        loggedIn("eli.taken@example.com")
        // A server that answers every call with an error message instead of data.
        val reply = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 above lets the system pick a free port. The reply carries status 200, so the app
        // has to find the error from message.description in the body rather than from the status.
        reply.createContext("/") { exchange ->
            val body = JSONObject().put("message", JSONObject().put("description", "The email has already been taken.")).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        reply.start()
        // Points the app's API calls at this server for the rest of the test.
        Utility.apiURL = "http://127.0.0.1:${reply.address.port}"
        val edit = settingsEdit(SettingsSection.PersonalInfo)
        edit.findViewById<EditText>(R.id.email_text).setText("taken@example.com")
        edit.findViewById<Button>(R.id.save_button).performClick()
        // Waits for any toast, then stops the server before the assertions so it is shut down even
        // if they fail.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        reply.stop(0)
        assertEquals("The email has already been taken.", ShadowToast.getTextOfLatestToast())
        assertTrue(edit.findViewById<Button>(R.id.save_button).isEnabled)
        assertFalse(edit.isFinishing)
    }

    // ------------------------------------------------------------------ J41 job info, J42 notifications

    @Test
    fun jobInfoSavesPickedCityExperienceAndSwitches() {
        val (token, _) = loggedIn("jo.job@example.com")
        val edit = settingsEdit(SettingsSection.JobInfo)
        // Shows the city and state from the stored profile.
        assertEquals("Austin, TX", edit.findViewById<EditText>(R.id.location_textfield).text.toString())
        edit.findViewById<View>(R.id.location_target).performClick()
        val pickIntent = next(edit)
        // Robolectric runs the Places autocomplete screen in-process; its first text field and
        // first list are found by type because their ids are not used here.
        val picker = open(AutocompleteActivity::class.java, pickIntent)
        val root = picker.findViewById<View>(android.R.id.content)
        findFirst(root, EditText::class.java)!!.setText("Seattle")
        findFirst(root, android.widget.ListView::class.java)!!.performItemClick(null, 0, 0)
        // Robolectric does not return results to the caller on its own; receiveResult hands the
        // picker's result code and intent back to the editor.
        shadowOf(edit).receiveResult(pickIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Seattle, Washington", edit.findViewById<EditText>(R.id.location_textfield).text.toString())
        // The senior choice is stored as work_experience_level 3, and one toggle of the switch
        // turns relocate to 1, per the assertion below.
        edit.findViewById<View>(R.id.senior_button).performClick()
        edit.findViewById<SwitchCompat>(R.id.relocate_switch).performClick()
        edit.findViewById<Button>(R.id.save_button).performClick()
        TestSupport.waitFor { edit.isFinishing }
        val user = TestSupport.me(token)
        assertEquals(listOf<Any>("Seattle", "Washington", "US", 3, 1), listOf(user.get("address"), user.get("state"),
            user.get("country"), user.get("work_experience_level"), user.get("relocate")))
        // Compared with a tolerance of 0.001 because the latitude is a double.
        assertEquals(47.6062, user.getDouble("lat"), 0.001)
    }

    @Test
    fun cancellingThePlacePickerKeepsTheStoredLocation() {
        val (token, _) = loggedIn("cy.cancel@example.com")
        val edit = settingsEdit(SettingsSection.JobInfo)
        edit.findViewById<View>(R.id.location_target).performClick()
        val pickIntent = next(edit)
        val picker = open(AutocompleteActivity::class.java, pickIntent)
        // Backing out gives the editor a cancelled result, which it still receives below.
        picker.onBackPressed()
        shadowOf(edit).receiveResult(pickIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Toggling the switch gives the save something to send, so the unchanged location proves
        // the cancel kept the stored place.
        edit.findViewById<SwitchCompat>(R.id.relocate_switch).performClick()
        edit.findViewById<Button>(R.id.save_button).performClick()
        TestSupport.waitFor { edit.isFinishing }
        val user = TestSupport.me(token)
        assertEquals(listOf<Any>("Austin", "TX", "US", 1), listOf(user.get("address"), user.get("state"), user.get("country"), user.get("relocate")))
        assertEquals(30.2672, user.getDouble("lat"), 0.001)
    }

    /**
     * Depth-first, parent before children: the view itself is tested first, then each child's
     * subtree in order. The first match wins, and null means none was found.
     */
    private fun <T : View> findFirst(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findFirst(view.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun notificationSwitchesAreStoredOnTheServer() {
        val (token, _) = loggedIn("nia.notifs@example.com")
        val before = TestSupport.me(token)
        val edit = settingsEdit(SettingsSection.Notifications)
        val list = edit.findViewById<RecyclerView>(R.id.notifs_recycler)
        val switches = (0 until 3).map { row(list, it).findViewById<SwitchCompat>(R.id.notif_switch) }
        val keys = listOf("is_push_general", "is_push_new_messages", "is_email_new_messages")
        // Each switch starts in the state the server holds, where 1 means on.
        assertEquals(keys.map { before.getInt(it) == 1 }, switches.map { it.isChecked })
        switches[1].performClick()
        edit.findViewById<Button>(R.id.save_button).performClick()
        TestSupport.waitFor { edit.isFinishing }
        val after = TestSupport.me(token)
        // Only the second key should flip, 0 to 1 or 1 to 0; the other two must keep their values.
        assertEquals(keys.mapIndexed { i, k -> if (i == 1) 1 - before.getInt(k) else before.getInt(k) }, keys.map { after.getInt(it) })
    }

    // ------------------------------------------------------------------ J43 rating, J45 About

    @Test
    fun ratingDialogAfterTwentyGamesSendsLowRatingFeedbackByMail() {
        // Twenty level-1 games are posted, the count this test's name puts the rating dialog at.
        loggedIn("ray.rate@example.com", 20)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The level key for game 1 reaching 1 shows the session check has finished.
        TestSupport.waitFor { prefs.getInt("1_level", 0) == 1 }
        var tries = 0
        // The dialog's timing is not fixed, so tabs are switched back and forth up to five rounds
        // until it shows; tries++ < 5 stops after the fifth.
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true && tries++ < 5) {
            tab(main, R.id.jobs_tab)
            tab(main, R.id.games_tab)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you enjoying JobFlare?", shadowOf(dialog).title.toString())
        val stars = findFirst(dialog.window!!.decorView, RatingBar::class.java)!!
        val y = stars.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and up at 30% of the bar's width sets a low rating, which the test expects to
            // send the feedback by mail.
            stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, stars.width * 0.3f, y, 0))
        findFirst(dialog.window!!.decorView, EditText::class.java)!!.setText("More games please")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The started intent is a chooser; the send intent it offers is carried in EXTRA_INTENT.
        val mail = next(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("More games please", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aboutRowsOpenFaqTermsPrivacyFeedbackAndStore() {
        loggedIn("ava.about@example.com")
        val edit = settingsEdit(SettingsSection.About)
        // The About section has nothing to save, so its button is gone.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.save_button).visibility)
        val list = edit.findViewById<RecyclerView>(R.id.about_recycler)
        row(list, 0).performClick()
        val faq = ShadowAlertDialog.getLatestAlertDialog()
        faq.findViewById<View>(R.id.faq_close).performClick()
        assertFalse(faq.isShowing)
        // Each of rows 1 to 4 starts exactly one intent, taken in order: terms, privacy, mail
        // chooser and the store page.
        val opened = (1..4).map { row(list, it).performClick(); next(edit) }
        assertEquals(listOf("https://company.example/terms-of-use", "https://company.example/privacy-policy"),
            opened.take(2).map { it.data.toString() })
        val mail = opened[2].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("market://details?id=com.dorbemex.jobflare.jobflare", opened[3].data.toString())
    }

    // ------------------------------------------------------------------ J46 areas of interest, J47 cultures

    @Test
    fun areasOfInterestFromHubAreSwappedAndStored() {
        val (token, _) = loggedIn("amy.aoi@example.com")
        val settings = hub()
        hubRow(settings, 2)
        val edit = open(EditAOIActivity::class.java, next(settings))
        // The account starts with only area 7 selected.
        assertEquals(listOf(7), edit.selectedAOIs.map { it.id })
        val flow = edit.findViewById<android.view.ViewGroup>(R.id.edit_aoi_flow_layout)
        val tiles = (0 until flow.childCount).map { flow.getChildAt(it) }
        // Tiles are matched to areas by their index in aoiList, relying on the flow layout adding
        // tiles in that same order.
        fun tileOf(id: Int) = tiles[aoiList.indexOfFirst { it.id == id }]
        val other = aoiList.first { it.id != 7 }.id
        // Clicking 7 deselects it and clicking the other area selects it, so exactly one area is
        // left to save.
        tileOf(7).performClick()
        tileOf(other).performClick()
        edit.findViewById<Button>(R.id.edit_aoi_save).performClick()
        TestSupport.waitFor { edit.isFinishing }
        val stored = TestSupport.me(token).getJSONArray("areas_of_interest")
        assertEquals(listOf(other), (0 until stored.length()).map { stored.getJSONObject(it).getInt("id") })
        // The profile held by the app is updated along with the server.
        assertEquals(listOf(other), Utility.myUser!!.userProfile.areasOfInterest.map { it.id })
    }

    @Test
    fun cultureRankingFromHubIsDraggedAndStoredAndSavedAgainUnchanged() {
        val (token, _) = loggedIn("cal.culture@example.com")
        val settings = hub()
        /** Opens the ranking from the hub and drags its first row down by [moves] thirds of a row (none: picked up and
         *  dropped in place, which shows the save button). Returns the screen and the first row's name. */
        fun drag(moves: Int): Pair<SettingsCulture, String> {
            hubRow(settings, 3)
            val screen = open(SettingsCulture::class.java, next(settings))
            val list = screen.findViewById<RecyclerView>(R.id.culture_recycler_view)
            val first = row(list, 0)
            val name = first.findViewById<TextView>(R.id.culture_name).text.toString()
            val x = first.width / 2f
            var y = first.top + first.height / 2f
            fun touch(action: Int) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            touch(MotionEvent.ACTION_DOWN)
            // Each step moves a third of a row; six steps move the first row down by two row
            // heights. Advancing between steps lets the drag handler follow each move.
            repeat(moves) { y += first.height / 3f; touch(MotionEvent.ACTION_MOVE); TestSupport.advance(20) }
            touch(MotionEvent.ACTION_UP)
            // Gives the drop time to settle before the screen and its order are used.
            TestSupport.advance(1000)
            return screen to name
        }
        fun save(screen: SettingsCulture): Map<Int, Int> {
            screen.findViewById<View>(R.id.save_button).performClick()
            TestSupport.waitFor { screen.isFinishing }
            val stored = TestSupport.me(token).getJSONArray("cultures")
            // Maps each stored culture id to its ranking from the pivot object.
            return (0 until stored.length()).associate { stored.getJSONObject(it).let { c -> c.getInt("id") to c.getJSONObject("pivot").getInt("ranking") } }
        }
        val (screen, dragged) = drag(6)
        // After the drag, the first row's culture is no longer at index 0.
        assertTrue(screen.allCultures.indexOfFirst { it.name == dragged } > 0)
        val ranks = save(screen)
        val top = screen.allCultures.take(4).map { it.id }
        val bottom = screen.allCultures.subList(8, 12).map { it.id }
        // The first four cultures in order are stored with ranking 1 and those at positions 8 to
        // 11 with -1; the four in between are not stored at all.
        assertEquals(top.associateWith { 1 } + bottom.associateWith { -1 }, ranks)
        // The app's profile keeps the eight ranked cultures.
        assertEquals(8, Utility.myUser!!.userProfile.cultureRankings.size)
        // Reopened and saved again without moving a row, the same rankings are sent.
        assertEquals(ranks, save(drag(0).first))
    }
}
