/*
 * Robolectric tests drive MainActivity, JobDetail and EditApplication through the jobs list,
 * search, favourites, job detail, applying, sharing, the application profile and the résumé, then
 * check both the views and what the server started by TestSupport has stored. Each test logs in a
 * new account through logIn, opens a screen with openTab or detailOf, taps views, and waits with
 * until, which moves the main looper on between polls so posted work and network answers can land.
 * Server state is read back through get and ids with the token saved by logIn, so logIn must run
 * before them. The Utility fields reset in setUp are set by some tests before MainActivity opens,
 * and their effect is checked on the first list.
 */
package com.dorbemex.jobflare.jobflare

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.nex3z.flowlayout.FlowLayout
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J25-J35: the jobs tab, search, favourites, job detail, applying, sharing, the application profile and the résumé. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Access token from registration; get and ids send it, so they throw
     * UninitializedPropertyAccessException if called before logIn.
     */
    private lateinit var token: String
    /**
     * Controller of the MainActivity built by openTab, or built directly in one test; tests drive
     * its lifecycle (pause, resume, destroy) to make the activity refresh, or to leave it while
     * requests are still running.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // The server must be up before logIn calls register.
        TestSupport.startServer()
        // Utility fields are shared state, so a company filter, recent application or deep link
        // set by one test would otherwise reach the next test's first list.
        Utility.companyIDToSearch = null
        Utility.recentApplicationID = null
        Utility.deepLink = ""
    }

    // ------------------------------------------------------------ helpers

    /** Registers, optionally saves an application on the stand-in, and loads the session as Splash does. */
    private fun logIn(email: String, application: JSONObject? = null) {
        // register returns a pair whose first element is the access token; the whole pair is
        // stored as the session further down.
        val tokens = TestSupport.register(email)
        token = tokens.first
        // check throws IllegalStateException unless the profile POST answers 200, so a test does
        // not go on with a missing application.
        application?.let { check(TestSupport.call("POST", "/v2/userProfile", it, token).first == 200) }
        // The session is stored first and then loaded, before any activity is built, so screens
        // open as a logged-in user.
        TestSupport.storeSession(tokens, 5)
        TestSupport.loadProfile(tokens)
    }

    /**
     * A profile full enough for the application tab to skip its walkthrough and for in-app apply
     * to succeed: an email, skills as one comma-separated string, and one current job.
     */
    private fun completeApplication() = JSONObject().put("email", "ana.work@example.com").put("field1", "Excel,Sales")
        .put("job_history", JSONArray().put(JSONObject().put("company_name", "Acme").put("job_title", "Clerk")
            .put("is_current", 1).put("date_from", "Mar 2019")))

    /** Waits like TestSupport.waitFor, but also moves the main looper's clock on (animations, delayed posts). */
    private fun until(seconds: Int = 15, done: () -> Boolean) {
        // The deadline is in wall-clock time; each pass sleeps 10 ms so network threads can
        // answer, which allows at most about 1500 passes in the default 15 s.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // The looper is moved 50 ms before each check, so even a condition that is already
            // true gets one advance first.
            TestSupport.advance(50)
            if (done()) return
            Thread.sleep(10)
        }
        // Thrown as AssertionError so JUnit reports a timeout as a test failure.
        throw AssertionError("condition not reached in $seconds s")
    }

    /**
     * MainActivity opened on the jobs tab by its "/jobs" link (the games tab is another area's), with the
     * list loaded; then the given bottom tab.
     */
    private fun openTab(tab: Int): MainActivity {
        // The jobs link is set as the intent data; setup() runs create, start, resume and visible,
        // so the activity is fully up before any click.
        val link = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(Uri.parse("https://links.example/jobs"))
        main = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val activity = main.get()
        // The safe call keeps polling while the list view or its adapter is still missing; an
        // attached adapter is taken as the jobs list having loaded.
        until { list(activity)?.adapter != null }
        // Other tabs are reached by clicking the bottom tab view with that ID, only after the jobs
        // list has loaded.
        if (tab != R.id.jobs_tab) activity.findViewById<View>(tab).performClick()
        return activity
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.companies_recycler_view)

    /** The row showing [title], scrolled into view. */
    private fun row(a: Activity, title: String): View {
        // Rows are bound only once on screen, so each position is scrolled to and the looper
        // advanced 50 ms before asking for its holder.
        val list = list(a)
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            TestSupport.advance(50)
            // A position that still has no holder is skipped rather than failing the search.
            val view = list.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (view.findViewById<TextView>(R.id.job_title).text == title) return view
        }
        // The message lists the visible texts, so a missing title shows what was on screen
        // instead.
        throw AssertionError("no row $title in ${TestSupport.visibleTexts(a)}")
    }

    /**
     * Returns the parsed response body, the second of the pair, and ignores the status code in the
     * first.
     */
    private fun get(path: String) = JSONObject(TestSupport.call("GET", path, token = token).second)

    /**
     * Maps the data array of a list response to its job_id values in server order; after one
     * favourite this gives [2004].
     */
    private fun ids(path: String) = get(path).getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("job_id") } }

    /** Taps the row and opens the JobDetail it starts, with the extras it was given. */
    private fun openDetail(a: MainActivity, title: String): ActivityController<JobDetail> {
        // The click goes to container_view inside the row, not to the row root.
        row(a, title).findViewById<View>(R.id.container_view).performClick()
        // peek waits without consuming the intent, so nextStartedActivity on the next line still
        // gets it.
        until { shadowOf(a).peekNextStartedActivity() != null }
        // Building from the started intent hands JobDetail the same extras the row tap gave it.
        return Robolectric.buildActivity(JobDetail::class.java, shadowOf(a).nextStartedActivity).setup()
    }

    private fun search(a: MainActivity, remote: Boolean, title: String = "", city: Int = -1) {
        // Opens the search panel; with title empty and city -1, only the remote switch is set
        // before searching.
        a.findViewById<View>(R.id.search_target).performClick()
        // search_button exists only while the panel is shown, hence the nullable lookup; other
        // tests wait for it to turn null after a search.
        until { a.findViewById<View?>(R.id.search_button) != null }
        val field = a.findViewById<EditText>(R.id.search_field)
        if (title != "") {
            // The field is focused before the text is set, and the test then waits for the
            // suggestion list to turn visible.
            field.requestFocus()
            field.setText(title)
            until { a.findViewById<RecyclerView>(R.id.search_recycler).visibility == View.VISIBLE }
            val suggestions = a.findViewById<RecyclerView>(R.id.search_recycler)
            until { suggestions.findViewHolderForAdapterPosition(0) != null }
            // The first suggestion is picked, not the typed text: typing "data an" ends in a
            // search for "Data Analyst".
            suggestions.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.main_label).performClick()
        }
        if (city >= 0) {
            // Focusing the location field brings up the city list; city is an adapter position
            // such as Location.Austin.ordinal.
            a.findViewById<EditText>(R.id.location_field).requestFocus()
            val cities = a.findViewById<RecyclerView>(R.id.location_recycler)
            // Each poll that finds no holder scrolls to the position and gives false through run,
            // so the wait scrolls and retries until the row is bound.
            until { cities.findViewHolderForAdapterPosition(city) != null || run { cities.scrollToPosition(city); false } }
            cities.findViewHolderForAdapterPosition(city)!!.itemView.findViewById<View>(R.id.suggestion_container).performClick()
        }
        // The switch is always set, so a call with remote = false unchecks it.
        a.findViewById<SwitchCompat>(R.id.remote_switch).isChecked = remote
        a.findViewById<Button>(R.id.search_button).performClick()
    }

    // ------------------------------------------------------------ J25 jobs tab

    @Test
    fun jobsTabListsNearbyJobsThenFavouritesAndApplied() {
        logIn("ana.jobs@example.com")
        // Job 3001 is marked applied on the server before the activity opens, giving the Applied
        // tab its one row later.
        TestSupport.call("POST", "/v2/inbox/updateItem/3001", JSONObject().put("update", "apply"), token)
        val a = openTab(R.id.jobs_tab)
        until { list(a).adapter!!.itemCount > 0 }
        // Austin plus remote jobs (the profile works remotely), the user's area of interest first.
        assertEquals(9, list(a).adapter!!.itemCount)
        // One more advance so position 0 is laid out before its holder is read.
        TestSupport.advance(50)
        val first = list(a).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Billing Specialist", first.findViewById<TextView>(R.id.job_title).text.toString())

        a.findViewById<View>(R.id.favorites_tab).performClick()
        // With no favourites, the empty text shows and the list is empty.
        until { a.findViewById<TextView>(R.id.empty_inbox_text).visibility == View.VISIBLE }
        assertEquals(0, list(a).adapter!!.itemCount)
        // The hire link starts a chooser; the mail intent is wrapped inside it as EXTRA_INTENT.
        a.findViewById<View>(R.id.hire_with_jf).performClick()
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("sales@workvista.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        a.findViewById<View>(R.id.applied_tab).performClick()
        until { list(a).adapter!!.itemCount == 1 }
        // Applied rows carry the text "Applied" in their new_tag view.
        assertEquals("Applied", row(a, "Logistics Coordinator").findViewById<TextView>(R.id.new_tag).text)
    }

    @Test
    fun jobsLinkWithAnotherSegmentOpensTheList() {
        logIn("ana.link@example.com")
        // A jobs link with an extra path segment is set before the activity opens; the normal list
        // must load and the link must be cleared to an empty string.
        Utility.deepLink = "https://links.example/jobs/summer"
        val a = openTab(R.id.jobs_tab)
        until { list(a).adapter!!.itemCount == 9 }
        assertEquals("", Utility.deepLink)
    }

    @Test
    fun leavingTheJobsTabWhileListsLoadIsQuiet() {
        logIn("ana.leave@example.com")
        val link = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(Uri.parse("https://links.example/jobs"))
        // Built here instead of through openTab, so the test does not wait for the list before
        // leaving.
        main = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        main.get().findViewById<View>(R.id.favorites_tab).performClick()
        // Destroying right after the tab click leaves the jobs and favourites requests in flight;
        // the test passes if nothing throws.
        main.pause().stop().destroy()
        TestSupport.settle() // the jobs and favourites answers arrive after the screen is gone
    }

    @Test
    fun companyJobsAskedForBeforeTheTabOpensReplaceTheFirstPage() {
        logIn("ana.company@example.com")
        // No home place: the first list is every active job, a page with more to come.
        TestSupport.call("POST", "/v2/users/0", JSONObject().put("lat", 0).put("lng", 0).put("address", ""), token)
        // Set before the activity is created, so the first load is for company 2's jobs.
        Utility.companyIDToSearch = 2
        val a = openTab(R.id.jobs_tab)
        until { list(a).adapter!!.itemCount == 6 }
        // settle lets any late answer land; the count must still be 6, so the company's jobs
        // replaced the first page instead of being added to it.
        TestSupport.settle()
        assertEquals(6, list(a).adapter!!.itemCount)
        assertEquals("Harbor & Pine Health \u2022 All Jobs", a.findViewById<TextView>(R.id.search_text).text.toString())
    }

    @Test
    fun remoteSearchPagesPastFifteenRows() {
        logIn("ana.paging@example.com")
        val a = openTab(R.id.jobs_tab)
        // Remote only, with no title or city.
        search(a, remote = true)
        // Pages hold 15 rows: 15 first, 30 after one scroll to the end, then 35 when the last,
        // partial page of 5 arrives.
        until { list(a).adapter!!.itemCount == 15 }
        assertEquals("Remote", a.findViewById<TextView>(R.id.search_text).text.toString())
        // A scroll far past the list's height reaches the last row, which starts the next page
        // load.
        list(a).scrollBy(0, 100000)
        until { list(a).adapter!!.itemCount == 30 }
        list(a).scrollBy(0, 100000)
        until { list(a).adapter!!.itemCount == 35 } // every active job
    }

    // ------------------------------------------------------------ J26 search

    @Test
    fun searchByTitleSuggestionAndCityIsShownAndKept() {
        logIn("ana.search@example.com")
        val a = openTab(R.id.jobs_tab)
        search(a, remote = false, title = "data an", city = Location.Austin.ordinal)
        // Waits for both the two results and the search panel closing.
        until { list(a).adapter!!.itemCount == 2 && a.findViewById<View?>(R.id.search_button) == null }
        assertEquals("Data Analyst \u2022 Austin, TX, USA", a.findViewById<TextView>(R.id.search_text).text.toString())
        row(a, "Senior Data Analyst")
        // The search is saved in the jobFlare preferences; the defaults read here (empty strings,
        // remote true) differ from the expected values, so a missing key fails the check.
        val prefs = a.getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        assertEquals(listOf("austin", "Data Analyst", false),
            listOf(prefs.getString("loc_urlname", ""), prefs.getString("loc_search", ""), prefs.getBoolean("loc_remote", true)))

        // Reopening the panel must show the saved title and city in the fields.
        a.findViewById<View>(R.id.search_target).performClick()
        until { a.findViewById<View?>(R.id.search_button) != null }
        assertEquals("Data Analyst", a.findViewById<EditText>(R.id.search_field).text.toString())
        assertEquals("Austin, TX, USA", a.findViewById<EditText>(R.id.location_field).text.toString())
    }

    @Test
    fun leavingTheSearchBeforeThePlacesAnswerIsQuiet() {
        logIn("ana.close@example.com")
        val a = openTab(R.id.jobs_tab)
        a.findViewById<View>(R.id.search_target).performClick()
        until { a.findViewById<View?>(R.id.search_button) != null }
        // Typing into the focused location field starts a places request.
        a.findViewById<EditText>(R.id.location_field).apply { requestFocus(); setText("Aus") }
        main.pause().stop().destroy() // before the city suggestions come back
        // Advancing after destroy lets the pending answer arrive; the test passes if nothing
        // throws.
        TestSupport.advance(50)
    }

    // ------------------------------------------------------------ J27 favourites

    @Test
    fun favouriteAndUnfavouriteAJob() {
        logIn("ana.fav@example.com")
        val a = openTab(R.id.jobs_tab)
        until { list(a).adapter!!.itemCount > 0 }
        // Favouriting from the nearby list is checked on the server: favourites become exactly
        // [2004].
        row(a, "Billing Specialist").findViewById<View>(R.id.job_favorite).performClick()
        until { ids("/v2/jobs/favorites") == listOf(2004) }

        a.findViewById<View>(R.id.favorites_tab).performClick()
        until { list(a).adapter!!.itemCount == 1 }
        // In the favourites tab, tapping the heart again takes the row out and shows the empty
        // text.
        row(a, "Billing Specialist").findViewById<View>(R.id.job_favorite).performClick()
        until { list(a).adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty_inbox_text).visibility)
        assertEquals(emptyList<Int>(), ids("/v2/jobs/favorites"))
    }

    // ------------------------------------------------------------ J28 detail and "view all company jobs"

    @Test
    fun jobDetailShowsJobAndCompanyThenAllCompanyJobs() {
        logIn("ana.detail@example.com")
        val a = openTab(R.id.jobs_tab)
        until { list(a).adapter!!.itemCount > 0 }
        val detail = openDetail(a, "Billing Specialist").get()
        // The salary text is waited for as a sign the loaded details are bound before all texts
        // are read.
        until { TestSupport.visibleTexts(detail).contains("$42k-52k") }
        val texts = TestSupport.visibleTexts(detail)
        assertTrue(texts.toString(), texts.containsAll(listOf("Billing Specialist", "Harbor & Pine Health", "Boston, MA or Remote", "$42k-52k")))
        assertTrue(detail.findViewById<TextView>(R.id.job_description).text.contains("Process insurance claims"))

        // The company tab shows company size, benefits and photos; photos_linear_layout must hold
        // three child views.
        detail.findViewById<View>(R.id.company_tab).performClick()
        val company = TestSupport.visibleTexts(detail)
        assertTrue(company.toString(), company.containsAll(listOf("1200 Employees", "Medical, dental and vision", "Parental leave")))
        assertEquals(3, detail.findViewById<android.view.ViewGroup>(R.id.photos_linear_layout).childCount)
        val viewAll = detail.findViewById<TextView>(R.id.view_all_jobs)
        assertEquals("View all Harbor & Pine Health jobs", viewAll.text.toString())
        // The view-all link finishes JobDetail; MainActivity shows the company's jobs only after
        // it resumes.
        viewAll.performClick()
        assertTrue(detail.isFinishing)

        // Pausing and resuming MainActivity matches coming back from JobDetail, after which the
        // company's six jobs appear.
        main.pause().resume()
        until { list(a).adapter!!.itemCount == 6 }
        assertEquals("Harbor & Pine Health \u2022 All Jobs", a.findViewById<TextView>(R.id.search_text).text.toString())
        // The company filter is used once: a later search keeps its own results and pages.
        search(a, remote = true)
        until { list(a).adapter!!.itemCount == 15 }
        // A second resume must not bring the company filter back, so scrolling still pages the
        // remote search on to 30.
        main.pause().resume()
        list(a).scrollBy(0, 100000)
        until { list(a).adapter!!.itemCount == 30 }
    }

    // ------------------------------------------------------------ J29 apply

    @Test
    fun applyInAppRecordsTheApplicationAndShowsItApplied() {
        logIn("ana.apply@example.com", completeApplication())
        val a = openTab(R.id.jobs_tab)
        until { list(a).adapter!!.itemCount > 0 }
        val detail = openDetail(a, "Data Analyst").get()
        // Before applying, the applied label is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.applied_label).visibility)
        detail.findViewById<View>(R.id.apply_now_button).performClick()
        until { detail.supportFragmentManager.fragments.any { it is ApplyDisplay } }
        // Up to 30 s: the apply container must hide and the server must list exactly job 1001 as
        // applied.
        until(30) { detail.findViewById<View>(R.id.job_app_container).visibility == View.INVISIBLE && ids("/v2/jobs/applied") == listOf(1001) }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.applied_label).visibility)
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.apply_now_button).visibility)
        // Applying also adds a thank-you message, expected first in /messages.
        assertTrue(get("/messages").getJSONArray("data").getJSONObject(0).getString("msg").startsWith("Thanks for applying to Data Analyst"))

        // After a resume, the same job's row in MainActivity carries the Applied tag.
        main.pause().resume()
        assertEquals("Applied", row(a, "Data Analyst").findViewById<TextView>(R.id.new_tag).text)
    }

    @Test
    fun applyThatFailsClosesTheDisplayAndSaysSo() {
        logIn("ana.applyfail@example.com", completeApplication())
        // copy keeps the loaded details but sets jobID to 9999, and the test expects the apply
        // request for that ID to fail.
        val detail = detailOf(1001) { it.copy(jobID = 9999) }
        detail.findViewById<View>(R.id.apply_now_button).performClick()
        until { detail.supportFragmentManager.fragments.any { it is ApplyDisplay } }
        until(30) { detail.findViewById<View>(R.id.job_app_container).visibility == View.INVISIBLE }
        assertEquals("We are unable to apply to this job. Make sure you are connected to the Internet and try again.", ShadowToast.getTextOfLatestToast())
        // After the failure the apply button is visible again, so the user can retry.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.apply_now_button).visibility)
    }

    @Test
    fun applyOnlineOpensTheJobSiteAndRecordsNoApplication() {
        logIn("ana.online@example.com", completeApplication())
        // Job 2006's detail shows apply_online_layout, as asserted next.
        val detail = detailOf(2006)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.apply_online_layout).visibility)
        detail.findViewById<View>(R.id.apply_online_button).performClick()
        // The apply-online button opens the job's web page, passed as the intent data.
        assertEquals(Uri.parse("https://harborpine.example/careers/office-administrator"), shadowOf(detail).nextStartedActivity.data)
        // Opening the site records nothing as applied on the server.
        assertEquals(emptyList<Int>(), ids("/v2/jobs/applied"))
    }

    // ------------------------------------------------------------ J30 share, J31 e-mail to self

    /** JobDetail as a row tap opens it, with the job and company the app loads (a job changed by [change]). */
    private fun detailOf(jobID: Int, change: (Job) -> Job = { it }): JobDetail {
        var job: Job? = null
        var company: Company? = null
        // Both values are set in the same callback, so waiting on job alone is enough before
        // building the intent.
        JobsUtility.getJobDetails(jobID) { j, c -> job = j; company = c }
        TestSupport.waitFor { job != null }
        // change is applied to the job before it goes into the extras, so a test can alter one
        // field and keep the rest.
        val intent = Intent(RuntimeEnvironment.getApplication(), JobDetail::class.java)
            .putExtra("jobDetails", change(job!!)).putExtra("companyDetails", company)
        return Robolectric.buildActivity(JobDetail::class.java, intent).setup().get()
    }

    @Test
    fun shareSendsTheJobAndItsLink() {
        logIn("ana.share@example.com")
        val detail = detailOf(1001)
        detail.findViewById<View>(R.id.share_button).performClick()
        // The share button starts a chooser; the text to share is in the wrapped intent's
        // EXTRA_TEXT.
        val shared = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Check out the Data Analyst job at Brightline Analytics."))
        // The link at the end carries the job ID.
        assertTrue(text, text.endsWith("https://careers-app.example/jobs/1001"))
    }

    @Test
    fun emailJobToSelfCallsTheServerAndSaysSo() {
        logIn("ana.email@example.com")
        val detail = detailOf(1001)
        detail.findViewById<View>(R.id.email_job_button).performClick()
        // The toast comes after the server call, hence the wait instead of an immediate assert.
        until { ShadowToast.getTextOfLatestToast() == "Job sent to your email" }
    }

    // ------------------------------------------------------------ J32-J34 application profile

    @Test
    fun applicationTabShowsTheStoredApplication() {
        logIn("ana.profile@example.com", completeApplication().put("mobile", "(512) 555-0100")
            .put("linkedin", "https://linkedin.example/in/ana").put("education_lvl", 5))
        val a = openTab(R.id.application_tab)
        // name_value exists only once the filled-in application view is built.
        until { a.findViewById<View?>(R.id.name_value) != null }
        val texts = TestSupport.visibleTexts(a)
        // Expected texts include "Clerk - Acme" built from title and company, "Mar 2019 - " with
        // an empty end for a current job, level 5 shown as a degree name, and "Excel,Sales" shown
        // with a space after the comma.
        assertTrue(texts.toString(), texts.containsAll(listOf("Ana Lee", "ana.work@example.com", "(512) 555-0100",
            "Clerk - Acme", "Mar 2019 - ", "Bachelor's Degree", "https://linkedin.example/in/ana", "Excel, Sales")))
        // A complete application hides the walkthrough.
        assertEquals(View.GONE, a.findViewById<View>(R.id.walkthrough_container).visibility)
    }

    @Test
    fun editPersonalSectionRefusesABadEmailThenSaves() {
        logIn("ana.edit@example.com", completeApplication())
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.personal_button) != null }
        a.findViewById<View>(R.id.personal_button).performClick()
        // personal_button starts EditApplication; building it from the started intent carries over
        // which section to edit.
        val edit = Robolectric.buildActivity(EditApplication::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("ana.work@example.com", edit.findViewById<EditText>(R.id.email_field).text.toString())

        // A partial address fails the email check, and the save button must stay enabled for
        // another try.
        edit.findViewById<EditText>(R.id.email_field).setText("ana.work@")
        edit.findViewById<View>(R.id.save_button).performClick()
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast())
        assertTrue(edit.findViewById<View>(R.id.save_button).isEnabled)

        edit.findViewById<EditText>(R.id.email_field).setText("ana.new@example.com")
        edit.findViewById<EditText>(R.id.mobile_field).setText("512-555-0199")
        edit.findViewById<View>(R.id.save_button).performClick()
        // A valid save finishes EditApplication, then the stored email and mobile are compared.
        until { edit.isFinishing }
        val stored = get("/v2/userProfile")
        assertEquals(listOf("ana.new@example.com", "512-555-0199"), listOf(stored.getString("email"), stored.getString("mobile")))
        // Resuming MainActivity refreshes the application tab with the new email.
        main.pause().resume()
        assertTrue(TestSupport.visibleTexts(a).contains("ana.new@example.com"))
    }

    @Test
    fun editEducationKeepsTheStoredLevel() {
        logIn("ana.edu@example.com", completeApplication().put("education_lvl", 5))
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.education_button) != null }
        a.findViewById<View>(R.id.education_button).performClick()
        val edit = Robolectric.buildActivity(EditApplication::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // Advance so the spinner's stored selection is applied before it is read.
        TestSupport.advance(50)
        // Stored education_lvl 5 shows as spinner position 5.
        assertEquals(5, edit.findViewById<Spinner>(R.id.education_spinner).selectedItemPosition)
        edit.findViewById<View>(R.id.save_button).performClick()
        until { edit.isFinishing }
        // Saving without a change keeps the level at 5.
        assertEquals(5, get("/v2/userProfile").getInt("education_lvl"))
    }

    @Test
    fun editSkillsTakesANewSkillAfterOneOfFiveIsDeleted() {
        logIn("ana.five@example.com", completeApplication().put("field1", "Excel,Sales,Typing,Filing,Billing"))
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.skills_button) != null }
        a.findViewById<View>(R.id.skills_button).performClick()
        val edit = Robolectric.buildActivity(EditApplication::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val skills = edit.findViewById<FlowLayout>(R.id.skills_layout)
        assertEquals(5, skills.childCount) // no field for a sixth
        (skills.getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        (skills.getChildAt(skills.childCount - 1) as EditText).apply { setText("Payroll") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Child 1 of the second chip deletes Sales; with four chips left, the last child is an
        // input again and takes Payroll, so the saved string is the other four in order plus
        // Payroll.
        edit.findViewById<View>(R.id.save_button).performClick()
        until { edit.isFinishing }
        assertEquals("Excel,Typing,Filing,Billing,Payroll", get("/v2/userProfile").getString("field1"))
    }

    /** Walks the application walkthrough from its first step to the skills step, with one job. */
    private fun toSkillsStep(a: Activity) {
        // Step 1 to step 2, then the first work-history entry is filled, then on to step 3.
        a.findViewById<View>(R.id.next_button).performClick()
        until { a.findViewById<View>(R.id.step_2).visibility == View.VISIBLE }
        // The button is clicked before the first job's title and company fields are filled.
        a.findViewById<View>(R.id.work_history_button).performClick()
        a.findViewById<EditText>(R.id.job_title_1).setText("Cashier")
        a.findViewById<EditText>(R.id.company_1).setText("Corner Shop")
        a.findViewById<View>(R.id.next_button).performClick()
        until { a.findViewById<View>(R.id.step_3).visibility == View.VISIBLE }
    }

    @Test
    fun walkthroughSavesEmailFirstJobAndSkills() {
        logIn("ana.walk@example.com")
        val a = openTab(R.id.application_tab)
        // next_button must be shown, not just present, which happens for a user with no saved
        // application.
        until { a.findViewById<View?>(R.id.next_button)?.isShown == true }
        // The email field is prefilled with the registration email.
        assertEquals("ana.walk@example.com", a.findViewById<EditText>(R.id.email_field).text.toString())
        toSkillsStep(a)
        val skills = a.findViewById<FlowLayout>(R.id.skills_layout)
        (skills.getChildAt(skills.childCount - 1) as EditText).apply { setText("Customer service") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The last next saves the walkthrough; the summary then shows the skill and "Cashier -
        // Corner Shop".
        a.findViewById<View>(R.id.next_button).performClick()
        until { TestSupport.visibleTexts(a).contains("Customer service") }
        assertTrue(TestSupport.visibleTexts(a).contains("Cashier - Corner Shop"))
        val stored = get("/v2/userProfile")
        // The server keeps the email, the skill as field1 and the job under jobs.
        assertEquals(listOf("ana.walk@example.com", "Customer service", "Cashier"), listOf(stored.getString("email"),
            stored.getString("field1"), stored.getJSONArray("jobs").getJSONObject(0).getString("job_title")))
    }

    @Test
    fun walkthroughTakesANewSkillAfterOneOfFiveIsDeleted() {
        logIn("ana.walkfive@example.com")
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.next_button)?.isShown == true }
        toSkillsStep(a)
        val skills = a.findViewById<FlowLayout>(R.id.skills_layout)
        // Each skill is typed into the trailing input; with five chips there is no input, so the
        // as? cast gives null and the chain skips it. Deleting Sales after Billing, the fifth,
        // brings the input back for Payroll.
        for (skill in listOf("Excel", "Sales", "Typing", "Filing", "Billing", "Payroll")) {
            (skills.getChildAt(skills.childCount - 1) as? EditText)?.apply { setText(skill) }?.onEditorAction(EditorInfo.IME_ACTION_DONE)
            if (skill == "Billing") (skills.getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        }
        // Child 0 of each of the first five chips is its label.
        assertEquals(listOf("Excel", "Typing", "Filing", "Billing", "Payroll"),
            (0 until 5).map { ((skills.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() })
    }

    // ------------------------------------------------------------ J35 résumé

    /** Taps the résumé row, grants storage, and answers the file chooser with a file Uri. */
    private fun pickResume(a: MainActivity, file: File) {
        // Tapping the row asks for storage permissions; they are granted on the shadow application
        // and the grant is fed back with the request code the activity used.
        a.findViewById<View>(R.id.resume_layout).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // The advance lets the activity start the file chooser after the grant.
        TestSupport.advance(50)
        val chooser = shadowOf(a).nextStartedActivity
        // receiveResult delivers the file Uri as if the user had picked it.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun resumeUploadPreviewAndDelete() {
        logIn("ana.resume@example.com", completeApplication())
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.resume_layout)?.hasOnClickListeners() == true }
        // A small file named cv.pdf; its text is read back later to check the preview Uri.
        val file = File(a.cacheDir, "cv.pdf").apply { writeText("%PDF-1.4 Ana Lee") }
        pickResume(a, file)
        until { a.findViewById<View>(R.id.resume_text).visibility == View.VISIBLE }
        assertEquals(listOf(true, "cv.pdf"), get("/v2/resume").getJSONObject("data").let { listOf(it.getBoolean("has_resume"), it.getString("file_name")) })

        // Drains every started intent so the next peek sees only the preview intent.
        while (shadowOf(a).nextStartedActivity != null) { /* the upload's permission request and chooser */ }
        // With a résumé stored, tapping the row opens a preview instead of the chooser.
        a.findViewById<View>(R.id.resume_layout).performClick()
        until { shadowOf(a).peekNextStartedActivity() != null }
        val view = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(view.action, view.type))
        // The preview Uri, read through the content resolver, must give back the written text.
        assertEquals("%PDF-1.4 Ana Lee", a.contentResolver.openInputStream(view.data!!)!!.bufferedReader().readText())

        // With a résumé stored, resume_upload asks for confirmation, and the positive button
        // deletes it.
        a.findViewById<View>(R.id.resume_upload).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        until { a.findViewById<View>(R.id.resume_text).visibility == View.GONE }
        assertFalse(get("/v2/resume").getJSONObject("data").getBoolean("has_resume"))
    }

    @Test
    fun resumeWithAnUpperCaseExtensionPreviews() {
        logIn("ana.upper@example.com", completeApplication())
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.resume_layout)?.hasOnClickListeners() == true }
        // FileProvider keeps the roots it read first, from an earlier test's temporary folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The upper-case name checks that the extension is matched regardless of case: the preview
        // is still application/pdf.
        pickResume(a, File(a.cacheDir, "CV.PDF").apply { writeText("%PDF-1.4 Ana Lee") })
        until { a.findViewById<View>(R.id.resume_text).visibility == View.VISIBLE }
        while (shadowOf(a).nextStartedActivity != null) { /* the upload's permission request and chooser */ }
        a.findViewById<View>(R.id.resume_layout).performClick()
        until { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("application/pdf", shadowOf(a).nextStartedActivity.type)
    }

    @Test
    fun leavingWhileTheResumeUploadsKeepsIt() {
        logIn("ana.upleave@example.com", completeApplication())
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.resume_layout)?.hasOnClickListeners() == true }
        pickResume(a, File(a.cacheDir, "cv.pdf").apply { writeText("%PDF-1.4 Ana Lee") })
        // Destroyed right after picking, while the upload runs; the server must still end up with
        // the résumé.
        main.pause().stop().destroy()
        until { get("/v2/resume").getJSONObject("data").getBoolean("has_resume") }
        TestSupport.settle() // the upload's answer arrives after the screen is gone
    }

    // ------------------------------------------------------------ rules and error paths

    @Test
    fun searchNeedsAPickedLocationUnlessRemote() {
        logIn("ana.noplace@example.com")
        val a = openTab(R.id.jobs_tab)
        // Not remote and no city picked.
        search(a, remote = false)
        assertEquals("Invalid location. Please select a location from the drop down list.", ShadowToast.getTextOfLatestToast())
        // The button stays enabled after the refusal.
        assertTrue(a.findViewById<View>(R.id.search_button).isEnabled)
    }

    @Test
    fun resumeThatIsNotPdfOrWordIsRefused() {
        logIn("ana.txt@example.com", completeApplication())
        val a = openTab(R.id.application_tab)
        until { a.findViewById<View?>(R.id.resume_layout)?.hasOnClickListeners() == true }
        // A .txt file is refused with a toast and the server keeps no résumé.
        pickResume(a, File(a.cacheDir, "cv.txt").apply { writeText("plain") })
        assertEquals("Please upload your resume as a PDF, DOC, or DOCX file.", ShadowToast.getTextOfLatestToast())
        assertFalse(get("/v2/resume").getJSONObject("data").getBoolean("has_resume"))
    }

    @Test
    fun emailingAJobThatIsGoneSaysItFailed() {
        logIn("ana.gone@example.com")
        // As in the failing apply test, the job is copied with jobID 9999, and the test expects
        // the email request to fail.
        val detail = detailOf(1001) { it.copy(jobID = 9999) }
        detail.findViewById<View>(R.id.email_job_button).performClick()
        until { ShadowToast.getTextOfLatestToast() == "Unable to email this job. Please try again." }
    }
}
