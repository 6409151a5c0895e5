/*
 * Tests the inbox, the thread screen, the welcome message and push handling under Robolectric,
 * against the local server that TestSupport starts. Each test logs in a fresh user and opens
 * MainActivity. It waits for the start's requests, switches to the messages tab, then taps a row
 * to launch MessageDetails from the intent that the tap records. Screens and the push service
 * share state through static Utility fields (summaries, thread messages, deep link, queued banner
 * text), so setUp blanks them before every test. Server-side effects are checked by calling the
 * same API directly with the user's token.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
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

/** J36-J38: the inbox, a thread with its reply and invitations, the welcome message, and push messages. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Read afresh on each use, so it always gives the application that Robolectric set up for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by logIn; any helper that calls the server before logIn fails with an
     * uninitialized-property error.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        TestSupport.startServer()
        // These Utility fields outlive a single test and are read by the inbox, the thread screen
        // and the push service; resetting them keeps one test's conversations, link or banner text
        // out of the next.
        Utility.userMessageSummaries = mutableListOf()
        Utility.userMessages = arrayListOf()
        Utility.deepLink = ""
        Utility.queuedMessage = ""
    }

    /** Registers, stores the session and loads the profile, as the start does. */
    private fun logIn(email: String) {
        // The first item of the pair is the access token kept for direct API calls; the whole pair
        // is then stored as the session and used to load the profile, so screens built afterwards
        // see a logged-in user.
        val tokens = TestSupport.register(email)
        token = tokens.first
        TestSupport.storeSession(tokens, 5)
        TestSupport.loadProfile(tokens)
    }

    private fun rows(list: RecyclerView) = TestSupport.rows(list)

    private fun texts(view: View) = TestSupport.texts(view)

    private fun openInbox(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tab cancels every pending request, so the start's requests are let finish first.
        var polls = 0
        // The counter forces at least 76 polls even if the summaries arrive sooner, and the list
        // must also hold 4 rows: three conversations plus the welcome row in this data.
        TestSupport.waitFor { ++polls > 75 && Utility.userMessageSummaries.size == 4 }
        // Setting selectedItemId runs the same listener a tap would; the next wait needs both the
        // refilled list and the inflated recycler view.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.messages_tab
        TestSupport.waitFor { Utility.userMessageSummaries.size == 4 && main.findViewById<RecyclerView>(R.id.messages_recycler_view) != null }
        return main
    }

    /** Taps the inbox row at [index] and opens the thread screen it starts. */
    private fun openThread(main: MainActivity, index: Int): MessageDetails {
        val list = main.findViewById<RecyclerView>(R.id.messages_recycler_view)
        // The click only records an intent in the activity's shadow: peek waits for it without
        // consuming it, and nextStartedActivity then takes it, so the next call starts from an
        // empty queue.
        rows(list)[index].findViewById<View>(R.id.message_container).performClick()
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MessageDetails::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Flattens the texts of every row, so checks don't depend on which row shows a line.
     */
    private fun threadTexts(details: MessageDetails) =
        rows(details.findViewById(R.id.message_content_recycler_view)).flatMap { texts(it) }

    /**
     * The second item of the call's pair is the body; its data.messages array is the thread as the
     * server stores it, independent of the screen.
     */
    private fun thread(employee: Int) =
        JSONObject(TestSupport.call("GET", "/messages/to/$employee", token = token).second).getJSONObject("data").getJSONArray("messages")

    private fun push(link: String, title: String?): RemoteMessage {
        val bundle = Bundle()
        bundle.putString("click_action", link)
        // Only with a title does the bundle get the notification keys; a null title builds a
        // message carrying just the link, as the queued company case needs.
        if (title != null) {
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.n.title", title)
        }
        return RemoteMessage(bundle)
    }

    @Test
    fun inboxListsConversationsNewestFirstThenWelcomeWithUnreadBadge() {
        logIn("ana.inbox@example.com")
        val main = openInbox()
        val rows = rows(main.findViewById(R.id.messages_recycler_view))
        // Conversations come newest first, with the welcome row at the end.
        assertEquals(listOf("Sam Lee", "Dev Patel", "Maria Gomez", "JobFlare"),
            rows.map { it.findViewById<TextView>(R.id.sender_info_left).text.toString() })
        assertEquals("Brightline Analytics", rows[0].findViewById<TextView>(R.id.company_name).text.toString())
        // Every row, the welcome one included, shows the new dot before any is opened.
        assertTrue(rows.all { it.findViewById<View>(R.id.new_icon).visibility == View.VISIBLE })
        val icon = main.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.messages_tab).icon!!
        // Drawables are compared by constantState because getDrawable returns a new instance each
        // time; equal states mean the same resource.
        assertEquals(main.getDrawable(R.drawable.message_tab_sel_new)!!.constantState, icon.constantState)

        // Opening the welcome row marks it read; the next fetch shows it without the dot.
        rows[3].findViewById<View>(R.id.message_container).performClick()
        // The welcome row starts the thread with employee ID "-1", and its read state is kept as
        // defaultMessageRead in the jobFlare preferences.
        assertEquals("-1", shadowOf(main).nextStartedActivity.getStringExtra("employeeID"))
        assertTrue(main.getSharedPreferences("jobFlare", Context.MODE_PRIVATE).getBoolean("defaultMessageRead", false))
        var fetched = false
        // A fresh fetch rebuilds the summaries; the callback's flag is only awaited, and the
        // welcome row, still last, must now lack the dot.
        MessagesUtility.getMessageSummaries(main.prefs) { fetched = it }
        TestSupport.waitFor { fetched }
        assertFalse(Utility.userMessageSummaries.last().isNew)
    }

    @Test
    fun threadShowsMessagesAndInvitationButNoReplyBeforeApplying() {
        logIn("ana.thread@example.com")
        // Row 0 is the newest conversation; no apply call has been made, so its invitation is
        // still open.
        val details = openThread(openInbox(), 0)
        val shown = threadTexts(details)
        assertTrue(shown.toString(), shown.contains("Hi Ana, I'm Sam from Brightline Analytics. Your game results caught my eye!"))
        // Title, pay range and each bullet-marked perk are matched as separate texts.
        assertTrue(shown.toString(), shown.containsAll(listOf("Data Analyst", "$55k-70k / year", "\u2022 Hybrid schedule", "\u2022 Mentorship program")))
        assertEquals(View.GONE, details.findViewById<Button>(R.id.send_button).visibility)
        assertEquals("Apply to message directly with Brightline Analytics", details.findViewById<TextView>(R.id.apply_label).text.toString())
        // Reading the thread marks it read on the server.
        val summaries = JSONObject(TestSupport.call("GET", "/messages", token = token).second).getJSONArray("data")
        // is_read 1 on the server's first summary shows that opening the thread reached the
        // server, not only the screen.
        assertEquals(1, summaries.getJSONObject(0).getInt("is_read"))
    }

    @Test
    fun invitationSaysAppliedOnlyOnceApplied() {
        logIn("ana.appliedlabel@example.com")
        // Applying to item 1001 through the API marks row 0's invitation as applied and leaves row
        // 1's open, giving one case of each.
        assertEquals(200, TestSupport.call("POST", "/v2/inbox/updateItem/1001", JSONObject().put("update", "apply"), token).first)
        val main = openInbox()
        for ((index, applied) in listOf(0 to true, 1 to false)) {
            // Each pass opens a new thread screen from the same main activity; first throws if no
            // row shows an invitation.
            val invitation = rows(openThread(main, index).findViewById(R.id.message_content_recycler_view))
                .first { it.findViewById<View>(R.id.invitation_content).visibility == View.VISIBLE }
            assertEquals(applied, texts(invitation).contains("Applied!"))
            assertEquals(!applied, invitation.findViewById<Button>(R.id.apply_button).visibility == View.VISIBLE)
        }
    }

    @Test
    fun inboxRefreshedWhileAThreadLoadsStillOpensIt() {
        logIn("ana.refresh@example.com")
        val main = openInbox()
        // The tap starts loading the thread; the intent is recorded only once that load answers.
        rows(main.findViewById(R.id.messages_recycler_view))[0].findViewById<View>(R.id.message_container).performClick()
        // A refresh empties the shared list first, before the thread's answer arrives.
        Utility.userMessageSummaries = mutableListOf()
        // The list is emptied between the tap and the answer, so this passes only if the intent
        // still gets the tapped sender's name without reading the emptied list.
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("Sam Lee", shadowOf(main).nextStartedActivity.getStringExtra("employeeName"))
    }

    @Test
    fun replyAfterApplyingIsStoredAndAnEmptyReplyIsNotSent() {
        logIn("ana.reply@example.com")
        assertEquals(200, TestSupport.call("POST", "/v2/inbox/updateItem/1001", JSONObject().put("update", "apply"), token).first)
        val details = openThread(openInbox(), 0)
        val send = details.findViewById<Button>(R.id.send_button)
        assertEquals(View.VISIBLE, send.visibility)
        // The server's thread length before any send; the reply must land at this index.
        val before = thread(501).length()

        // With an empty text field the tap sends nothing: the button stays enabled and the server
        // count is unchanged.
        send.performClick()
        assertTrue(send.isEnabled)
        assertEquals(before, thread(501).length())

        details.findViewById<AutoCompleteTextView>(R.id.message_edit_text).setText("When could we talk?")
        send.performClick()
        // The button is expected to be enabled again once the send completes.
        TestSupport.waitFor { send.isEnabled }
        // The new message sits one past the old last entry and is stored with sender "player"; the
        // field is then cleared.
        val last = thread(501).getJSONObject(before)
        assertEquals("When could we talk?", last.getString("msg"))
        assertEquals("player", last.getString("sender"))
        assertTrue(threadTexts(details).contains("When could we talk?"))
        assertEquals("", details.findViewById<AutoCompleteTextView>(R.id.message_edit_text).text.toString())
    }

    @Test
    fun twoRepliesInAnOpenThreadBothShow() {
        logIn("ana.tworeplies@example.com")
        assertEquals(200, TestSupport.call("POST", "/v2/inbox/updateItem/1001", JSONObject().put("update", "apply"), token).first)
        val details = openThread(openInbox(), 0)
        for (reply in listOf("First question", "Second question")) {
            // Keeps the current list reference; the reload assigns a new list, so the identity
            // check waits for that reload rather than matching a reply already in the old list.
            val before = Utility.userMessages
            details.findViewById<AutoCompleteTextView>(R.id.message_edit_text).setText(reply)
            details.findViewById<Button>(R.id.send_button).performClick()
            // The thread is reloaded from the server once the reply is sent.
            TestSupport.waitFor { Utility.userMessages !== before && Utility.userMessages.any { it.messageText == reply } }
        }
        // Both replies must remain on screen, so the second reload keeps the first.
        assertTrue(threadTexts(details).containsAll(listOf("First question", "Second question")))
    }

    @Test
    fun tappingAnOldStyleInvitationOpensItsJob() {
        logIn("ana.oldinvite@example.com")
        // Row 2's thread holds an invitation in the old layout; rows without that view give null
        // from findViewById, hence the safe call below.
        val details = openThread(openInbox(), 2)
        val invitation = rows(details.findViewById(R.id.message_content_recycler_view))
            .map { it.findViewById<View>(R.id.old_invitation_content) }.first { it?.visibility == View.VISIBLE }
        // The tap opens JobDetail with the job passed as a Serializable under jobDetails.
        invitation.performClick()
        TestSupport.waitFor { shadowOf(details).peekNextStartedActivity() != null }
        val open = shadowOf(details).nextStartedActivity
        assertEquals(JobDetail::class.java.name, open.component!!.className)
        assertEquals(5002, (open.getSerializableExtra("jobDetails") as Job).jobID)
    }

    @Test
    fun welcomeMessageShowsTextAndLinkForTheUsersSource() {
        logIn("ana.welcome@example.com")
        // Row 3 is the welcome row, which offers no send button.
        val details = openThread(openInbox(), 3)
        val list = details.findViewById<RecyclerView>(R.id.message_content_recycler_view)
        val shown = rows(list).flatMap { texts(it) }
        assertTrue(shown.toString(), shown.contains("Check out the jobs tab to find opportunities near and far."))
        assertTrue(shown.contains("Job Search Advice"))
        assertEquals(View.GONE, details.findViewById<Button>(R.id.send_button).visibility)
        // Row 1 of the thread is the link item; its tap starts a view intent straight away,
        // without waiting.
        rows(list)[1].findViewById<View>(R.id.container_view).performClick()
        val open = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://www.careers-portal.example/career-advice/", open.dataString)
    }

    @Test
    fun pushForTheOpenThreadRefreshesIt() {
        logIn("ana.pushthread@example.com")
        assertEquals(200, TestSupport.call("POST", "/v2/inbox/updateItem/1001", JSONObject().put("update", "apply"), token).first)
        val details = openThread(openInbox(), 0)
        // The test relies on the application tracking this thread screen as its active activity.
        assertEquals(details, (app as GlobalApplication).activeActivity)
        // Posting through the API adds a message without any push, so the screen must not show it
        // yet.
        TestSupport.call("POST", "/messages/to/501", JSONObject().put("msg", "Sent from my other phone"), token)
        assertFalse(threadTexts(details).contains("Sent from my other phone"))
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The link names employee 501, the thread opened from row 0, so the push should reload the
        // open screen.
        service.onMessageReceived(push("https://links.example/messages/employee/501", "Sam Lee sent you a message"))
        TestSupport.waitFor { threadTexts(details).contains("Sent from my other phone") }
    }

    @Test
    fun pushOverOtherScreensShowsBannerWhoseTapOpensTheLink() {
        logIn("ana.banner@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val link = "https://links.example/messages/employee/502"
        service.onMessageReceived(push(link, "Maria Gomez sent you a message"))
        // Advances the test clock by 100 ms so posted work runs and the banner is added.
        TestSupport.advance(100)
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // The banner is found among the content view's direct children by its text; first throws
        // if none holds it.
        val bar = (0 until content.childCount).map { content.getChildAt(it) }.first { texts(it).contains("Maria Gomez sent you a message") }
        assertEquals(link, Utility.deepLink)
        bar.performClick()
        // The banner's tap starts MainActivity through the application, with the link as the
        // intent's data.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(link, open.dataString)
    }

    @Test
    fun pushDuringAGameOrWithNoScreenIsQueued() {
        logIn("ana.queue@example.com")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // No screen in front: a company push without a title is kept for later.
        service.onMessageReceived(push("https://links.example/company/6", null))
        // With no activity built, the push only sets the deep link; nothing is queued because it
        // has no title.
        assertEquals("https://links.example/company/6", Utility.deepLink)
        assertEquals("", Utility.queuedMessage)

        // With a game activity in front, the titled push is queued instead of shown.
        val game = Robolectric.buildActivity(RobotGame::class.java).setup().get()
        service.onMessageReceived(push("https://links.example/messages/employee/503", "Dev Patel sent you a message"))
        assertEquals("https://links.example/messages/employee/503", Utility.deepLink)
        assertEquals("Dev Patel sent you a message", Utility.queuedMessage)
        // No view with the title is added to the game's content.
        assertFalse(texts(game.findViewById(android.R.id.content)).contains("Dev Patel sent you a message"))
    }

    @Test
    fun newDeviceTokenIsKeptAndUploaded() {
        logIn("ana.token@example.com")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The token is written to the jobFlare preferences at once and uploaded in the background.
        service.onNewToken("device-token-42")
        assertEquals("device-token-42", app.getSharedPreferences("jobFlare", Context.MODE_PRIVATE).getString("device_token", ""))
        // The server keeps it in the user's apns_token field, polled until the upload lands.
        TestSupport.waitFor {
            JSONObject(TestSupport.call("GET", "/v2/users/me", token = token).second).getJSONObject("data").optString("apns_token") == "device-token-42"
        }
    }
}
