/*
 * Shows one job and its company on a two-tab screen, built from a Job and a Company passed in the
 * launching intent's extras. onCreate reads the extras, then setupTabs, setupView and setupApply
 * wire the views; setupView fills the job tab before the company tab, and the company tab may
 * switch itself to the front. Applying takes one of two paths: Flareified jobs with application
 * type 1 open an ApplyDisplay or JobApplicationFragment in job_app_container over a dark overlay,
 * and every other job is reported as a "click" and opened in the browser. The fragments call back
 * through closeApp, closeApplyDisplay and updateJob, which hide the overlay and swap the apply
 * button for a status label. Shared values go into Utility and MessagesUtility.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bugsnag.android.Bugsnag
import com.bumptech.glide.Glide
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_job_detail.*

import org.json.JSONObject

class JobDetail : AppCompatActivity(), JobApplicationFragment.JobApplicationListener, ApplyDisplay.ApplyDisplayListener {

    /**
     * Stays null if the extras are missing or hold some other type; setupView then fills neither
     * tab, and most later handlers use !! on it.
     */
    private var jobInfo: Job? = null
    /**
     * Read with !! throughout setupCompanyTab, so it must be present whenever jobInfo is.
     */
    private var companyInfo: Company? = null
    private var isRemote: Boolean = false
    private var showCompanyFirst: Boolean = false
    /**
     * Handed to JobTagGridAdapter; only the Salary tag is ever added here, once per setupJobTab
     * call.
     */
    private val jobTags = ArrayList<JobTagType>()
    private lateinit var prefs: SharedPreferences
    /**
     * When true, the "view all jobs" link is hidden in setupView.
     */
    private var fromMessages: Boolean = false
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_detail)

        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(this, Utility.mixpanelToken)

        Paper.init(this)

        setupBackArrow()

        // The as? casts turn a wrong-typed extra into null instead of throwing, and each boolean
        // defaults to false.
        intent.extras?.let { nnBundle ->
            jobInfo = nnBundle.getSerializable("jobDetails") as? Job
            companyInfo = nnBundle.getSerializable("companyDetails") as? Company
            isRemote = nnBundle.getBoolean("isRemote", false)
            showCompanyFirst = nnBundle.getBoolean("showCompanyFirst", false)
            fromMessages = nnBundle.getBoolean("fromMessages", false)
        }

        println("Job company ID ${jobInfo?.companyID}")

        // Order matters: tab listeners must exist before setupCompanyTab can trigger the company
        // tab with callOnClick.
        setupTabs()
        setupView()
        setupApply()
    }

    override fun onStop() {
        super.onStop()
        // Drops Glide's in-memory image cache when the screen is no longer visible; the logo and
        // photos reload through Glide when needed.
        Glide.get(this).clearMemory()
    }

    private fun setupBackArrow() {
        back_arrow.setOnClickListener { onBackPressed() }
    }

    /**
     * The tabs only toggle company_view's visibility and swap the orange and gray tab images; the
     * job content is never hidden.
     */
    private fun setupTabs() {
        job_tab.setOnClickListener {
            company_view.visibility = View.GONE
            job_tab.setImageResource(R.drawable.orange_tab)
            company_tab.setImageResource(R.drawable.gray_tab)
        }

        company_tab.setOnClickListener {

            mixpanel.track("View Company Tab")

            company_view.visibility = View.VISIBLE
            company_tab.setImageResource(R.drawable.orange_tab)
            job_tab.setImageResource(R.drawable.gray_tab)
        }
    }

    private fun setupView() {
        // The application container and its overlay start hidden and appear only when an apply
        // fragment is shown.
        job_app_container.visibility = View.INVISIBLE
        dark_overlay.visibility = View.INVISIBLE

        // Both tabs are filled only when a job arrived; the company tab is not checked separately.
        jobInfo?.let {
            setupJobTab()
            setupCompanyTab()
        }

        if (fromMessages) view_all_jobs.visibility = View.GONE
    }

    private fun setupJobTab() {
        job_title.text = jobInfo?.title
        company_name.text = jobInfo?.companyName
        job_location.text = jobInfo?.location

        // Only Flareified jobs get the remote wording: a blank location shows the remote string,
        // and location "Austin" with isRemote true shows "Austin or Remote".
        if (jobInfo!!.isFlareified && (jobInfo!!.isRemote || jobInfo?.location == "")) {
            if (jobInfo?.location.isNullOrBlank()) {
                job_location.setText(R.string.remote)
            } else {
                job_location.text = String.format("%s or Remote", jobInfo?.location)
            }
        }

        // The tag grid appears if either salary bound exists, as a single 100-wide column holding
        // the salary tag.
        if (jobInfo?.salaryMin != null || jobInfo?.salaryMax != null) {
            jobTags.add(JobTagType.Salary)
            job_tag_grid.visibility = View.VISIBLE
            job_tag_grid.numColumns = 1
            job_tag_grid.columnWidth = 100
            job_tag_grid.adapter = JobTagGridAdapter(this, jobInfo!!, jobTags)
            job_tag_grid.isVerticalScrollBarEnabled = false
        } else {
            job_tag_grid.visibility = View.GONE
        }

        // The flags overload of Html.fromHtml exists only from Android N; older versions use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            job_description.text = Html.fromHtml(jobInfo!!.description, Html.FROM_HTML_MODE_LEGACY)
        } else {
            job_description.text = Html.fromHtml(jobInfo!!.description)
        }

        setupFlareifiedStatus()

        // Runs after setupFlareifiedStatus so it overrides those visibilities; an applied job that
        // isn't Flareified keeps its apply online controls.
        if (jobInfo!!.applied) {
            if (jobInfo!!.isFlareified) {
                apply_now_button.visibility = View.INVISIBLE
                apply_online_layout.visibility = View.INVISIBLE
                applied_label.visibility = View.VISIBLE
            }
        }

        share_button.setOnClickListener {
            shareJobLink()
        }

        // Runs last so an inactive job's label and hidden controls win over everything set above.
        checkForExpiration()
    }

    private fun setupCompanyTab() {
        Glide.with(this@JobDetail)
                .load(companyInfo?.logoPath)
                .into(company_logo)

        val spannable = SpannableString("Company Website")
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        company_website.text = spannable

        company_website.setOnClickListener {
            // A null site becomes an empty string, which fails isValidUrl, so the click does
            // nothing.
            val site = if (companyInfo?.site != null) companyInfo!!.site else ""
            if (URLUtil.isValidUrl(site)) {
                val siteURI : Uri = Uri.parse(site)
                val intent : Intent = Intent(Intent.ACTION_VIEW, siteURI)

                mixpanel.track("Go to Company Website", JSONObject().put("Company", companyInfo?.name))

                startActivity(intent)
            }
        }

        // Hidden only when the count is exactly zero; any other value is shown, e.g. 250 gives
        // "250 Employees".
        if (companyInfo?.employeeCount == 0) {
            employee_count.visibility = View.GONE
        } else {
            employee_count.text = String.format("%s Employees", companyInfo!!.employeeCount)
        }

        company_about.text = companyInfo?.about

        // callOnClick runs the company tab listener, so opening on the company tab also sends the
        // "View Company Tab" event.
        if (showCompanyFirst) {
            company_tab.callOnClick()
        } else {
            company_view.visibility = View.GONE
        }

        if (companyInfo!!.benefits.size > 0) {
            for (benefit in companyInfo!!.benefits) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated with attachToRoot false so the row takes the container's layout params,
                // then added explicitly.
                val benefitView = inflater.inflate(R.layout.company_benefit_grid_item, benefits_linear_layout, false)

                benefitView.findViewById<ImageView>(R.id.benefit_icon).setImageResource(benefit.icon)
                benefitView.findViewById<TextView>(R.id.benefit_text).text = benefit.name
                benefits_linear_layout.addView(benefitView)
                benefits_linear_layout.requestLayout()
            }
        } else {
            benefits_scroll.visibility = View.GONE
            benefits_header.visibility = View.GONE
        }

        if (companyInfo!!.photoPaths.size > 0) {
            for (photo in companyInfo!!.photoPaths) {
                val photoImageView = ImageView(this)
                val scale = resources.displayMetrics.density
                // Thumbnails are 160 by 80 dp converted to pixels; at density 2.0 that is 320 by
                // 160 px.
                photoImageView.layoutParams = LinearLayout.LayoutParams((160 * scale).toInt(), (80 * scale).toInt())

                Glide.with(this@JobDetail)
                        .load(photo.filePath)
                        .into(photoImageView)

                // Tapping a thumbnail loads the same photo into the full-size viewer and shows it.
                photoImageView.setOnClickListener {
                    Glide.with(this@JobDetail)
                            .load(photo.filePath)
                            .into(photo_image)

                    photo_view.visibility = View.VISIBLE

                    mixpanel.track("View Company Photo", JSONObject().put("Company", companyInfo?.name))
                }

                photos_linear_layout.addView(photoImageView)
                photos_linear_layout.requestLayout()
            }
        } else {
            photos_scroll.visibility = View.GONE
            photos_header.visibility = View.GONE
        }

        setupPhotoViewer()

        // Underlined by hand with a span across the whole text, like the website link.
        val spannable2 = SpannableString("View all ${companyInfo!!.name} jobs")
        spannable2.setSpan(UnderlineSpan(), 0, spannable2.length, 0)
        view_all_jobs.text = spannable2

        view_all_jobs.setOnClickListener {
            mixpanel.track("View All Jobs From Company")
            // Stores the company ID in shared Utility state, then leaves this screen through back
            // navigation.
            Utility.companyIDToSearch = companyInfo!!.companyID
            onBackPressed()
        }

        // Elvis binds tighter than ==, so this compares the first non-null of the three links with
        // null: the row is hidden only when all three links are null.
        if (companyInfo?.liLink ?: companyInfo?.instaLink ?: companyInfo?.twitterLink == null) {
            social_links_layout.visibility = View.GONE
        } else {
            if (companyInfo?.liLink != null) {
                val linkedinView = ImageView(this)
                val scale = resources.displayMetrics.density
                // Weight 1 lets each present icon share the row's width equally.
                linkedinView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (30 * scale).toInt(),
                        1F)

                linkedinView.setImageResource(R.drawable.linkedin)
                linkedinView.setPadding(0, 8, 0, 0)
                linkedinView.setColorFilter(ContextCompat.getColor(this, R.color.black))

                linkedinView.setOnClickListener {
                    // This listener is attached only when liLink was non-null, which the !! relies
                    // on.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(companyInfo?.liLink!!)))

                    mixpanel.track("Click on Social Link", JSONObject().put("Link", companyInfo?.liLink))
                }

                social_links_layout.addView(linkedinView)
            }

            if (companyInfo?.instaLink != null) {
                val instaView = ImageView(this)
                val scale = resources.displayMetrics.density
                instaView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (40 * scale).toInt(),
                        1F)

                instaView.setImageResource(R.drawable.instagram)

                instaView.setOnClickListener {
                    // Attached only when instaLink was non-null, so the !! holds as long as
                    // companyInfo is unchanged.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(companyInfo?.instaLink!!)))

                    mixpanel.track("Click on Social Link", JSONObject().put("Link", companyInfo?.instaLink))
                }

                social_links_layout.addView(instaView)
            }

            if (companyInfo?.twitterLink != null) {
                val twitterView = ImageView(this)
                val scale = resources.displayMetrics.density
                twitterView.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (30 * scale).toInt(),
                        1F)

                twitterView.setImageResource(R.drawable.twitter)
                twitterView.setPadding(0, 8, 0, 0)

                twitterView.setOnClickListener {
                    // Same pattern as the other links: the listener exists only for a non-null
                    // twitterLink.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(companyInfo?.twitterLink!!)))

                    mixpanel.track("Click on Social Link", JSONObject().put("Link", companyInfo?.twitterLink))
                }

                social_links_layout.addView(twitterView)
            }
        }
    }

    private fun setupPhotoViewer() {
        // The viewer starts hidden; tapping the image or the background routes through the close
        // button's listener, so all three close it the same way.
        photo_view.visibility = View.INVISIBLE

        photo_view_close.setOnClickListener {
            photo_view.visibility = View.INVISIBLE
        }

        photo_image.setOnClickListener {
            photo_view_close.callOnClick()
        }

        photo_view_background.setOnClickListener {
            photo_view_close.callOnClick()
        }
    }

    private fun setupFlareifiedStatus() {
        // Sets the initial state of the three apply views; setupJobTab and checkForExpiration may
        // override it afterwards.
        flareified_check.visibility = if (jobInfo!!.isFlareified) View.VISIBLE else View.GONE

        // Flareified jobs with application type 1 apply in the app, all others apply online
        if (jobInfo!!.isFlareified && jobInfo!!.applicationType == 1) {
            apply_online_layout.visibility = View.INVISIBLE
            apply_now_button.visibility = View.VISIBLE
            applied_label.visibility = View.INVISIBLE
        } else {
            apply_online_layout.visibility = View.VISIBLE
            apply_now_button.visibility = View.INVISIBLE
            applied_label.visibility = View.INVISIBLE
        }
    }

    private fun checkForExpiration() {
        if (!jobInfo!!.isActive) {
            // Dims the whole detail layout to 70% opacity to mark the job as no longer active.
            job_detail_layout.alpha = .7F
            apply_now_button.visibility = View.INVISIBLE
            apply_online_layout.visibility = View.INVISIBLE
            // The label says the job is inactive in place of both apply controls.
            applied_label.setText(R.string.job_inactive)
            applied_label.visibility = View.VISIBLE
        }
    }

    private fun setupApply() {
        apply_now_button.setOnClickListener {
            mixpanel.track("Apply to Job", JSONObject().put("Company", jobInfo?.companyName).put("Job", jobInfo?.title).put("Is Flareified", jobInfo?.isFlareified))
            // Sends an Adjust event with a fixed token on every apply tap, before the path is
            // chosen.
            Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))

            if (jobInfo!!.isFlareified && jobInfo!!.applicationType == 1) {
                // Flareified - show applyDisplay if they have a resume or a job title, and skills; otherwise the walkthrough
                if (Utility.userApplication != null && (Paper.book().read("hasResume", false) || !Utility.userApplication!!.jobTitle1.isNullOrEmpty()) && Utility.userApplication!!.skills.length > 0) {
                    // The company argument is ignored; showApplyDisplay takes the name from
                    // jobInfo.
                    showApplyDisplay(jobInfo!!.jobID, null)
                } else {
                    showWalkthrough()
                }
            } else {
                // normal job application
                updateJob(jobInfo!!.jobID, "click", "0") {}

                val url = Uri.parse(jobInfo!!.url)
                val browserIntent = Intent(Intent.ACTION_VIEW, url)
                // An empty URL skips the browser launch, although the click has already been
                // reported.
                if (jobInfo!!.url != "") {
                    startActivity(browserIntent)
                }
            }
        }

        // callOnClick runs the apply-now listener even while that button is invisible, so both
        // controls share one path.
        apply_online_button.setOnClickListener { apply_now_button.callOnClick() }

        email_job_button.setOnClickListener {
            jobInfo?.let { emailJobToSelf() }
        }
    }

    /**
     * Calls closeApp(false) first, which only hides the container, then replaces its fragment and
     * shows it again; the back stack entry lets Back pop the fragment.
     */
    override fun showApplyDisplay(jobID: Int, company: String?) {
        closeApp(false)

        supportFragmentManager.beginTransaction()
                .replace(R.id.job_app_container, ApplyDisplay.newInstance(jobID, jobInfo?.companyName ?: ""))
                .addToBackStack(null)
                .commit()

        job_app_container.visibility = View.VISIBLE
        dark_overlay.visibility = View.VISIBLE

        mixpanel.people.set(JSONObject().put("Last Job Clicked Apply On", jobInfo?.title))
    }

    private fun showWalkthrough() {
        // Opens the application walkthrough for this job when the user lacks the profile data the
        // apply display needs.
        supportFragmentManager.beginTransaction()
                .replace(R.id.job_app_container, JobApplicationFragment.newInstance(inInbox = true, jobID = jobInfo!!.jobID))
                .addToBackStack(null)
                .commit()

        job_app_container.visibility = View.VISIBLE
        dark_overlay.visibility = View.VISIBLE

        mixpanel.people.set(JSONObject().put("Last Job Clicked Apply On", jobInfo?.title))
    }

    private fun shareJobLink() {
        jobInfo?.let {
            // Any exception while building or launching the share chooser is reported to Bugsnag
            // instead of crashing the screen.
            try {
                mixpanel.track("Share Job", JSONObject().put("Job", jobInfo?.title).put("Company", jobInfo?.companyName))

                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                val shareBody =
                        "\nCheck out the ${jobInfo?.title} job at ${jobInfo?.companyName}. " +
                                "Apply now with JobFlare!\n\n"
                // trimIndent drops the raw string's leading blank line; the shared text is the
                // message followed by a link ending in the job ID.
                sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        """
                ${shareBody}https://careers-app.example/jobs/${jobInfo?.jobID}""".trimIndent()
                )
                startActivity(
                        Intent.createChooser(
                                sharingIntent,
                                "Choose One"
                        )
                )
            } catch (e: Exception) {
                Bugsnag.notify(e)
            }
        }
    }

    private fun emailJobToSelf() {
        JobsUtility.emailJobToSelf(jobInfo!!.jobID.toString(), jobInfo!!.isFlareified, this, mixpanel)
    }

    /**
     * Posts the action for one inbox item with the user's bearer token; Utility.myUser must be set
     * or the !! throws. The completion gets true on any response and false on error.
     */
    override fun updateJob(id: Int, action: String, preferred: String, completion: (Boolean) -> Unit) {
        val updateURL = "${Utility.apiURL}/v2/inbox/updateItem/$id"

        AndroidNetworking.post(updateURL)
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", "Bearer ${Utility.myUser!!.token}")
                .addBodyParameter("update", action)
                .addBodyParameter("preferred_job", preferred)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        println(response)
                        // Only an "apply" action changes state: it records the company and item
                        // IDs in shared utilities and swaps the apply button for the applied
                        // label.
                        if (action == "apply") {
                            MessagesUtility.recentApplyCompanyID = jobInfo?.companyID ?: 0
                            println("Recent apply ID: ${MessagesUtility.recentApplyCompanyID}")

                            mixpanel.track("Apply to Job with Application")

                            apply_now_button.visibility = View.INVISIBLE
                            applied_label.visibility = View.VISIBLE

                            Utility.recentApplicationID = id
                            println("Recent apply ${Utility.recentApplicationID}")
                        }
                        completion(true)
                    }

                    // Errors go to Bugsnag, and their code, body and detail are printed before the
                    // completion reports false.
                    override fun onError(anError: ANError?) {
                        Utility.sendHandledErrorToBugsnag(anError)
                        println(anError?.errorCode)
                        println(anError?.errorBody)
                        println(anError?.errorDetail)
                        completion(false)
                    }

                })
    }

    /**
     * Gives the listening fragments this screen's navigation menu.
     */
    override fun getNav(): Menu {
        return navigation.menu
    }

    /**
     * didSend false only hides the overlay; true also shows the "application sent" label and
     * records this job's ID as the most recent application.
     */
    override fun closeApp(didSend: Boolean) {
        job_app_container.visibility = View.INVISIBLE
        dark_overlay.visibility = View.INVISIBLE

        if (didSend) {
            apply_now_button.visibility = View.INVISIBLE
            applied_label.visibility = View.VISIBLE
            applied_label.setText(R.string.app_sent)

            if (jobInfo != null) {
                Utility.recentApplicationID = jobInfo!!.jobID
            }
        }
    }

    override fun closeApplyDisplay() {
        job_app_container.visibility = View.INVISIBLE
        dark_overlay.visibility = View.INVISIBLE

        // Removes every attached ApplyDisplay; commitAllowingStateLoss lets this run even after
        // the activity state has been saved, without an exception.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is ApplyDisplay) {
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }
    }

    /**
     * These listener callbacks do nothing on this screen.
     */
    override fun refreshApp() {}

    override fun changeName() {}

    override fun goToSettings() {}
}
