/*
 * Shows one conversation and lets the user reply, apply to the job or open the company's details.
 * onCreate reads the conversation identity from intent extras and takes messages from
 * Utility.userMessages, or builds a fixed two-message thread when employeeID is "-1", then fills
 * the RecyclerView. onResume calls checkForApply, which shows either the reply box or the apply
 * and more-jobs labels. A successful send appends a local message, then refetches the thread and
 * rebuilds the adapter. The apply flow runs through listener callbacks: showApplyDisplay opens
 * ApplyDisplay, updateJob posts the choice, and closeApp hides the overlay.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

/**
 * Whole thousands above 1000 are shortened with "k", and anything else uses US digit grouping. For
 * example, 45000.0 gives "45k", 45500.0 gives "45,500", and 1000.0 gives "1,000" because the test
 * is strictly greater than 1000.
 */
fun Double.salaryFormatted(): String {
    if (this > 1000 && this % 1000.0 == 0.0) {
        return NumberFormat.getNumberInstance(Locale.US).format(this/1000) + "k"
    } else {
        return NumberFormat.getNumberInstance(Locale.US).format(this)
    }
}

class MessageDetails : AppCompatActivity(), JobApplicationFragment.JobApplicationListener, ApplyDisplay.ApplyDisplayListener {

    private var employeeFullName = ""
    private var employeeCompany = ""
    var employeeID: String = ""
    private var companyID = ""
    var messages: ArrayList<Message> = arrayListOf()
    private lateinit var messageSummary: MessageSummary
    private lateinit var mixpanel: MixpanelAPI
    private lateinit var prefs: SharedPreferences
    private var jobID: Int? = null
    private var jobCount: Int = 0

    /**
     * Gates whether the reply box shows in checkForApply. After onCreate reads the "applied"
     * extra, nothing in this class sets it back to false.
     */
    var hasApplied = false

    /**
     * changeName, goToSettings and refreshApp have empty bodies, so those listener requests do
     * nothing on this screen.
     */
    override fun changeName() {

    }

    override fun goToSettings() {

    }

    override fun refreshApp() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_details)
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

        messages = Utility.userMessages

        setupBackArrow()

        val loading = findViewById<SpinKitView>(R.id.message_details_loading)
        loading.visibility = View.INVISIBLE
        var position = 0
        // messageSummary is lateinit, and setupView and the adapter below read it. When the
        // summaries must be fetched first, it is assigned only inside the callback.
        if (intent.extras !== null) {
            employeeFullName = intent.extras!!.getString("employeeName", "")
            employeeID = intent.extras!!.getString("employeeID", "")
            companyID = intent.extras!!.getString("companyID", "")
            // Bundle.getInt returns 0 for a missing key, and setupCompanyLink and checkForApply
            // treat 0 as no job.
            jobID = intent.extras!!.getInt("jobID")
            employeeCompany = intent.extras!!.getString("company", "")
            hasApplied = intent.extras!!.getBoolean("applied", false)
            jobCount = intent.extras!!.getInt("jobCount", 0)
            position = intent.extras!!.getInt("position", 0)

            if (Utility.userMessageSummaries.size > 0) {
                messageSummary = Utility.userMessageSummaries[position]
            } else {
                MessagesUtility.getMessageSummaries(prefs) { success ->
                    if (success) {
                        messageSummary = Utility.userMessageSummaries[position]

                    }
                }
            }
        }

        // "-1" marks the built-in welcome thread. A local summary and two messages of types 99 and
        // 100 replace fetched data, and the company link and flareified icon are hidden.
        if (employeeID == "-1") {
            messageSummary = MessageSummary(
                false, "default", "JobFlare",
                "", "Welcome to JobFlare!", "", "-1", "-1", null
            )

            messages = arrayListOf(
                Message(
                    "JobFlare",
                    messageSummary.latestMessage,
                    false,
                    messageSummary.time,
                    "-1",
                    "-1",
                    "",
                    "",
                    "",
                    99,
                    false,
                    null,
                    null,
                    null,
                    arrayListOf(),
                    true
                ),
                Message(
                    "JobFlare",
                    "",
                    false,
                    messageSummary.time,
                    "-1",
                    "-1",
                    "",
                    "",
                    "",
                    100,
                    false,
                    null,
                    null,
                    null,
                    arrayListOf(),
                    true
                )
            )

            findViewById<ImageView>(R.id.company_link_arrow).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.company_link_text).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.flareified_icon).visibility = View.INVISIBLE

            val params =
                findViewById<RecyclerView>(R.id.message_content_recycler_view).layoutParams as ViewGroup.MarginLayoutParams
            // Margins are in pixels, and this call replaces all four: zero on three sides and 40
            // px at the bottom.
            params.setMargins(0, 0, 0, 40)
            findViewById<RecyclerView>(R.id.message_content_recycler_view).layoutParams = params
        }

        setupView()

        findViewById<RecyclerView>(R.id.message_content_recycler_view).layoutManager =
            GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.message_content_recycler_view).adapter =
            MessageDetailsViewAdapter(this, messages, messageSummary.companyImagePath ?: "", employeeCompany, mixpanel, this)

        // The welcome thread is left unscrolled so it opens at its first message.
        if (employeeID != "-1") {
            scrollToBottom()
        }

        setupSendMessage()
        setupCompanyLink()

        val properties = JSONObject()
            .put("Sender", employeeFullName)
            .put("Company", employeeCompany)
        mixpanel.track("View Individual Message", properties)
    }

    /**
     * Hides the spinner that a header tap shows before leaving for JobDetail. It then rechecks
     * apply state, so an application made elsewhere updates this screen on return.
     */
    override fun onResume() {
        super.onResume()
        findViewById<SpinKitView>(R.id.message_details_loading).visibility = View.INVISIBLE

        checkForApply()
    }

    /**
     * companyID must parse as an Int here; an empty value throws NumberFormatException. hasApplied
     * becomes true on a matching recent apply or on any message that was sent by the user or
     * flagged applied.
     */
    private fun checkForApply() {
        println(
            "Checking for apply ${MessagesUtility.recentApplyCompanyID} ${companyID.toInt()}"
        )
        if (MessagesUtility.recentApplyCompanyID == companyID.toInt()) {
            hasApplied = true
        }

        for (msg in messages) {
            if (msg.sentByUser) {
                hasApplied = true
                break
            }
            if (msg.applied) {
                hasApplied = true
                break
            }
        }
        if (hasApplied) {
            findViewById<Button>(R.id.send_button).visibility = View.VISIBLE
            findViewById<AutoCompleteTextView>(R.id.message_edit_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.apply_label).visibility = View.GONE
            findViewById<TextView>(R.id.more_jobs_label).visibility = View.GONE
        } else {
            if (companyID != "-1") {
                findViewById<TextView>(R.id.apply_label).text = String.format("Apply to message directly with %s", employeeCompany)
                val underlinedMoreJobs = SpannableString(
                    getString(
                        R.string.view_all_jobs,
                        employeeCompany
                    )
                )
                underlinedMoreJobs.setSpan(UnderlineSpan(), 0, underlinedMoreJobs.length, 0)
                // For example, jobCount 3 with jobID 12 turns the label into an underlined link to
                // the company, while jobCount 1 or jobID 0 hides it.
                if (jobCount > 1) {
                    if (jobID != 0) {
                        findViewById<TextView>(R.id.more_jobs_label).text = underlinedMoreJobs
                        findViewById<TextView>(R.id.more_jobs_label).setOnClickListener {
                            goToCompanyDetails()
                        }
                    } else {
                        findViewById<TextView>(R.id.more_jobs_label).visibility = View.GONE
                    }
                } else {
                    findViewById<TextView>(R.id.more_jobs_label).visibility = View.GONE
                }
            } else {
                findViewById<TextView>(R.id.apply_label).visibility = View.GONE
                findViewById<TextView>(R.id.more_jobs_label).visibility = View.GONE
            }

            findViewById<Button>(R.id.send_button).visibility = View.GONE
            findViewById<AutoCompleteTextView>(R.id.message_edit_text).visibility = View.GONE
        }

        // Reset after every check, so a recorded apply is compared once and cannot match a later
        // conversation with the same company.
        MessagesUtility.recentApplyCompanyID = 0
    }

    /**
     * A new adapter is built because messages may have been reassigned to a different list, which
     * the old adapter would not see.
     */
    fun refreshData() {
        findViewById<RecyclerView>(R.id.message_content_recycler_view).adapter =
            MessageDetailsViewAdapter(this, messages, messageSummary.companyImagePath ?: "", employeeCompany, mixpanel, this)
        findViewById<RecyclerView>(R.id.message_content_recycler_view).adapter?.notifyDataSetChanged()
        scrollToBottom()

    }

    fun scrollToBottom() {
        findViewById<RecyclerView>(R.id.message_content_recycler_view).scrollToPosition(messages.size - 1)
    }

    private fun setupView() {
        findViewById<TextView>(R.id.sender_info_left).text = employeeFullName
        findViewById<TextView>(R.id.message_company_name).text = employeeCompany

        // The welcome thread gets no input box and shows the bundled logo; other threads load
        // companyImagePath with Glide.
        if (employeeID == "-1") {
            findViewById<AutoCompleteTextView>(R.id.message_edit_text).visibility = View.GONE
            findViewById<Button>(R.id.send_button).visibility = View.GONE
            findViewById<ImageView>(R.id.company_image).setImageResource(R.drawable.jf_logo_orange)
        } else {
            Glide.with(this)
                .load(messageSummary.companyImagePath)
                .into(findViewById<ImageView>(R.id.company_image))
        }
    }

    private fun setupBackArrow() {
        val backArrow = findViewById<ImageView>(R.id.back_arrow)
        backArrow.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupSendMessage() {
        findViewById<Button>(R.id.send_button).setOnClickListener {
            if (findViewById<AutoCompleteTextView>(R.id.message_edit_text).text.isNullOrEmpty()) {
                //don't do anything
                return@setOnClickListener
            }

            // Disabled so a second tap cannot send the same text while the request is pending.
            findViewById<Button>(R.id.send_button).isEnabled = false

            if (currentFocus != null) {
                val imm =
                    getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    currentFocus!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }

            MessagesUtility.sendMessage(
                employeeID,
                findViewById<AutoCompleteTextView>(R.id.message_edit_text).text.toString()
            ) { success ->

                if (success) {
                    println("Successfully sent!")
                    // The local copy is added with sentByUser true, time "Now" and type 1, so the
                    // message shows at once, before the server refetch below.
                    messages.add(
                        Message(
                            Utility.myUser?.userProfile?.name ?: "You",
                            findViewById<AutoCompleteTextView>(R.id.message_edit_text).text.toString(),
                            true,
                            "Now",
                            employeeID,
                            companyID,
                            "",
                            "",
                            "",
                            1,
                            true,
                            null,
                            null,
                            null,
                            arrayListOf(),
                            true
                        )
                    )
                    findViewById<RecyclerView>(R.id.message_content_recycler_view).adapter?.notifyDataSetChanged()
                    findViewById<Button>(R.id.send_button).isEnabled = true

                    // The text is read for tracking before the clear below; clearing first would
                    // record an empty string.
                    val properties = JSONObject()
                        .put(
                            "Message Text",
                            findViewById<AutoCompleteTextView>(R.id.message_edit_text).text.toString()
                        )
                        .put("Sender", employeeFullName)
                        .put("Company", employeeCompany)
                    mixpanel.track("Send Message", properties)
                    //clear the message text box
                    findViewById<AutoCompleteTextView>(R.id.message_edit_text).text.clear()

                    scrollToBottom()

                    // The refetch swaps messages for Utility.userMessages, re-reads the applied
                    // flags and rebuilds the adapter through refreshData.
                    MessagesUtility.getIndividualMessage(employeeID) { success, moreInfo ->

                        if (success) {
                            messages = Utility.userMessages

                            for (msg in messages){
                               if(msg.applied){
                                   hasApplied = true
                                   break
                               }
                            }
                            refreshData()
                        }
                    }
                } else {
                    // On failure the typed text is left in the box.
                    val toast = Toast.makeText(
                        this,
                        "We had trouble sending your message. Please check your connection and try again.",
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                }
            }
        }
    }

    private fun setupCompanyLink() {

        println("JOB ID ".plus(jobID.toString()))
        // With no job (null or 0), the arrow and link text are hidden and no header click is set.
        // Otherwise a header tap shows the spinner and opens company details, except in the
        // welcome thread.
        if (jobID == null || jobID == 0) {
            findViewById<ImageView>(R.id.company_link_arrow).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.company_link_text).visibility = View.INVISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.message_header_view).setOnClickListener {
                if (employeeID != "-1") {
                    findViewById<SpinKitView>(R.id.message_details_loading).visibility =
                        View.VISIBLE

                    goToCompanyDetails()
                }
            }
        }
    }

    private fun goToCompanyDetails() {
        // jobID must be non-null here. The callback starts JobDetail with both detail objects and
        // flags to show the company first and to mark that it came from messages.
        JobsUtility.getJobDetails(jobID!!) { jobDetails, companyDetails ->
            println(
                "JOb DEtails ".plus(jobDetails).plus(" ").plus(companyDetails).plus(" ")
                    .plus(jobID.toString())
            )

            val intent = Intent(this, JobDetail::class.java)
                .putExtra("companyDetails", companyDetails)
                .putExtra("jobDetails", jobDetails)
                .putExtra("showCompanyFirst", true)
                .putExtra("fromMessages", true)

            startActivity(intent)
        }
    }

    override fun getNav(): Menu {
        return findViewById<BottomNavigationView>(R.id.navigation).menu
    }

    /**
     * Hides the application container, the dim overlay and the resume spinner. When didSend is
     * true, it also switches to reply mode and rebuilds the adapter so message rows redraw.
     */
    override fun closeApp(didSend: Boolean) {
        findViewById<ConstraintLayout>(R.id.message_job_app_container).visibility =
            View.INVISIBLE
        findViewById<View>(R.id.message_dark_overlay).visibility = View.INVISIBLE

        findViewById<SpinKitView>(R.id.message_resume_loading).visibility =
            View.GONE

        if (didSend) {
            findViewById<Button>(R.id.send_button).visibility = View.VISIBLE
            findViewById<AutoCompleteTextView>(R.id.message_edit_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.apply_label).visibility = View.GONE
            findViewById<TextView>(R.id.more_jobs_label).visibility = View.GONE

            findViewById<RecyclerView>(R.id.message_content_recycler_view).adapter =
                MessageDetailsViewAdapter(this, messages, messageSummary.companyImagePath ?: "", employeeCompany, mixpanel, this)
        }
    }

    override fun showApplyDisplay(jobID: Int, company: String?) {
        // closeApp(false) is called first only to clear the overlay views before the fragment is
        // swapped in.
        closeApp(false)

        // addToBackStack lets the Back button pop the fragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.message_job_app_container, ApplyDisplay.newInstance(jobID, company ?: ""))
            .addToBackStack(null).commit()

        findViewById<ConstraintLayout>(R.id.message_job_app_container).visibility = View.VISIBLE
        findViewById<View>(R.id.message_dark_overlay).visibility = View.VISIBLE
    }

    override fun closeApplyDisplay() {
        findViewById<ConstraintLayout>(R.id.message_job_app_container).visibility =
            View.INVISIBLE
        findViewById<View>(R.id.message_dark_overlay).visibility = View.INVISIBLE

        for (frag in supportFragmentManager.fragments) {
            if (frag is ApplyDisplay) {
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved.
                supportFragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss()
            }
        }
    }

    override fun updateJob(id: Int, action: String, preferred: String, completion: (success: Boolean) -> Unit) {
        // Posts the action and preferred job with the user's bearer token; Utility.myUser must be
        // non-null. Any response that reaches onResponse counts as success, whatever its body
        // says.
        AndroidNetworking.post(Utility.apiURL + "/v2/inbox/updateItem/" + id)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
            .addBodyParameter("update", action)
            .addBodyParameter("preferred_job", preferred)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    println(response)
                    // Only "apply" records the company. checkForApply then matches it and resets
                    // MessagesUtility.recentApplyCompanyID to 0 straight away.
                    if (action == "apply") {
                        MessagesUtility.recentApplyCompanyID = companyID.toInt()
                        println("Recent apply ID: ".plus(MessagesUtility.recentApplyCompanyID))

                        mixpanel.track("Apply to Job with Application")
                        hasApplied = true
                        Utility.recentApplicationID = id

                        checkForApply()

                        println("Recent apply ".plus(Utility.recentApplicationID))
                    }
                    completion(true)
                }

                override fun onError(anError: ANError?) {
                    // Every failure is passed to Utility.sendHandledErrorToBugsnag and reported to
                    // the caller as completion(false).
                    Utility.sendHandledErrorToBugsnag(anError)
                    println(anError?.errorCode)
                    println(anError?.errorBody)
                    println(anError?.errorDetail)

                    completion(false)
                }
            })
    }
}
