/*
 * Shows job summaries in a paged RecyclerView with three tabs (all, favorites, applied), a search
 * box that opens a JobSearchFragment, and handling for deep links. onCreateView wires the views,
 * reads the saved default location and calls fetchCompanies. That method builds a JSON query from
 * preferences and shared Utility state, sends it through JobsUtility.searchForJobs and merges each
 * page into allSummaries by way of searchCursor. Tab clicks, search results, resume events and
 * fetches all rebuild a CompaniesAdapter from the three summary lists, so those lists, together
 * with filter, isSearching and companyIDToSearch, decide what is shown and what is fetched next.
 * setupTabs must run before checkForDeepLink or onResume click a tab, because the tab views are
 * lateinit.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.androidnetworking.AndroidNetworking
import com.bugsnag.android.Bugsnag
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.textfield.TextInputEditText
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.jetbrains.anko.windowManager
import org.json.JSONObject
import java.util.ArrayList

/// This fragment shows all of the companies.
class CompaniesFragment : Fragment() {
    // region Properties

    /// The location selected to load companies from
    private var selectedLocation = Location.NearMe

    /// JobFilter status
    var filter = JobsFilter.All

    /// Recycler view displaying the jobs
    private lateinit var companiesRecycler: RecyclerView

    /// Loading view
    lateinit var loading: SpinKitView

    /// All summaries
    private var allSummaries: ArrayList<JobSummary> = arrayListOf()
    /// Favorited summaries
    private var favoriteSummaries: ArrayList<JobSummary> = arrayListOf()
    /// Applied summaries
    private var appliedSummaries: ArrayList<JobSummary> = arrayListOf()
    /// Search cursor
    private var searchCursor: String? = null
    /// Total search results
    private var totalResults: Int = 0
    /// Stop searching
    private var stopSearching: Boolean = false
    /// Is loading
    private var isLoading = false
    /// The company ID to search for
    private var companyIDToSearch: Int? = null

    /**
     * Preferences file opened in onCreateView; fetchCompanies writes defaultJobsLocation to it,
     * and fetchCompanies and showSearch read the loc_* search settings from it.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Analytics instance, also handed to every CompaniesAdapter built here.
     */
    private lateinit var mixpanel: MixpanelAPI

    /**
     * Set by prepareForSearchResults and cleared by any tab click; while true, fetchCompanies adds
     * the loc_* search fields to its query.
     */
    private var isSearching: Boolean = false

    /**
     * Kept disabled by setupSearchSelector, so it only displays text: a company label after a
     * company fetch, or whatever setTextField gives it.
     */
    lateinit private var searchText: TextInputEditText

    /**
     * Message for an empty tab, looked up in setupTabs; setupEmptyText decides whether it is
     * visible.
     */
    var emptyText: TextView? = null

    /**
     * Link to the hiring email, shown and hidden together with emptyText.
     */
    var hireWithJF: TextView? = null

    // endregion

    // region Defaults

    companion object {
        /**
         * Takes no arguments; all state comes from preferences and Utility once the view is built.
         */
        fun newInstance(): CompaniesFragment {
            return CompaniesFragment()
        }
    }

    // MARK: - Fragment Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cancels every request still pending in the networking library before this screen issues
        // its own.
        AndroidNetworking.cancelAll()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        prefs = requireContext().getSharedPreferences("jobFlare", Context.MODE_PRIVATE)

        // These analytics events fire each time the view is created, not once per fragment.
        mixpanel = MixpanelAPI.getInstance(context, Utility.mixpanelToken)

        mixpanel.track("View Jobs Inbox")

        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))

        val view = inflater.inflate(R.layout.fragment_companies, container, false)
        loading = view.findViewById(R.id.companies_loading)

        loading.visibility = View.INVISIBLE

        companiesRecycler = view.findViewById(R.id.companies_recycler_view)
        companiesRecycler.layoutManager = LinearLayoutManager(requireContext())

        // Infinite paging: each downward scroll that reaches the last row may request the next
        // page with the stored searchCursor.
        companiesRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    // Scrolling down
                    val layoutManager = companiesRecycler.layoutManager as LinearLayoutManager
                    val totalItemCount = layoutManager.itemCount
                    val lastItemPosition = layoutManager.findLastVisibleItemPosition()
                    println("Last item $lastItemPosition")

                    // Example: with 15 rows loaded, itemCount is 15 and the last visible index 14
                    // satisfies 14 >= 14.
                    if (lastItemPosition >= totalItemCount - 1) {
                        println("Scroll enough to load more ${allSummaries.size} out of $totalResults")

                        // Needs at least 15 rows, fewer rows than the server's total, no fetch in
                        // flight, and a last page that was not empty (stopSearching).
                        if (allSummaries.size >= 15 &&
                                allSummaries.size < totalResults &&
                                !isLoading &&
                                !stopSearching) {
                            fetchCompanies()
                        }
                    }
                }
            }
        })

        // The default "near_me" means getString returns non-null here, so the !! holds for a
        // missing key.
        selectedLocation =
            Location
                .NearMe
                .parseLocation(
                    prefs.getString("defaultJobsLocation", "near_me")!!
                )

        // searchText must be assigned before setupSearchSelector disables it.
        searchText = view.findViewById(R.id.search_text)

        setupSearchSelector(view)

        setupUnderline(view)

        // Tabs must exist before checkForDeepLink, which may click one.
        setupTabs(view)

        // searchCursor is still null here, so this loads the first page.
        fetchCompanies()

        checkForDeepLink()

        return view
    }

    override fun onStop() {
        super.onStop()

        // Frees Glide's in-memory image cache whenever the screen stops being visible.
        Glide
            .get(requireContext())
            .clearMemory()
    }

    override fun onResume() {
        super.onResume()

        // Another screen can leave a company ID in Utility; it is copied here and cleared so it is
        // used once. Resetting searchCursor makes the next fetch a first page for that company.
        if (Utility.companyIDToSearch != null) {
            companyIDToSearch = Utility.companyIDToSearch
            // Used once: later resumes and new tabs list the usual jobs again.
            Utility.companyIDToSearch = null
            searchCursor = null

            // Only has an effect when another tab is selected; the All listener returns early when
            // filter is already All.
            allTab.callOnClick()

            fetchCompanies()
        }

        // When another screen recorded an application, the matching summary in the current tab's
        // list is flagged applied and the adapter rebuilt so the row shows it. The ID is cleared
        // only when a match is found, so with no match it stays for a later resume.
        if (Utility.recentApplicationID != null) {
            if (filter == JobsFilter.All) {
                allSummaries.forEach {
                    if (it.jobID == Utility.recentApplicationID) {
                        it.applied = true
                        companiesRecycler.adapter =
                            CompaniesAdapter(requireContext(), allSummaries,
                                               favoriteSummaries,
                                               selectedLocation,
                                               appliedSummaries,
                                               mixpanel, this)

                        companiesRecycler.adapter?.notifyDataSetChanged()

                        Utility.recentApplicationID = null
                        return@forEach
                    }
                }
            } else if (filter == JobsFilter.Favorites) {
                favoriteSummaries.forEach {
                    if (it.jobID == Utility.recentApplicationID) {
                        it.applied = true
                        companiesRecycler.adapter =
                            CompaniesAdapter(requireContext(), allSummaries,
                                               favoriteSummaries, selectedLocation,
                                               appliedSummaries, mixpanel, this)

                        companiesRecycler.adapter?.notifyDataSetChanged()

                        Utility.recentApplicationID = null
                        return@forEach
                    }
                }
            }
        }

        // loading is lateinit; the check avoids the exception an unset lateinit read throws.
        if (::loading.isInitialized) {
            loading.visibility = View.INVISIBLE
        }
    }

    /**
     * Handles the link left in Utility.deepLink once: the text after "jobs/" selects the Applied
     * or Favorites tab, or is read as a job ID whose details open in JobDetail. For a link ending
     * in "jobs/123", the split gives two parts and the second is "123".
     */
    private fun checkForDeepLink() {
        // A link that is exactly the jobs root carries no segment and is skipped.
        if (Utility.deepLink != "" &&
            Utility.deepLink.contains("jobs/") &&
            Utility.deepLink != "https://workvista.example/jobs/") {
            val pathComponents = Utility.deepLink.split("jobs/")

            println(pathComponents)

            // Index 1 is the text after the first "jobs/", up to a second "jobs/" if one appears.
            val deepLink = pathComponents[1]

            when (deepLink) {
                "applied" -> {
                    appliedTab.callOnClick()

                    Utility.deepLink = ""
                    return
                }

                "favorites" -> {
                    favTab.callOnClick()

                    Utility.deepLink = ""
                    return
                }
            }

            // Tracked before parsing, so a non-numeric segment is recorded too.
            mixpanel.track("Open Job Deeplink", JSONObject().put("Job ID", deepLink))

            // Any other segment must be an integer; a link with anything else opens no job.
            val jobID = deepLink.toIntOrNull()

            // The detail page opens only when the lookup returns a job; context is null-checked
            // because the answer may arrive after the fragment is detached.
            if (jobID != null) JobsUtility.getJobDetails(jobID) { job, company ->
                if (job != null) {
                    val detailPage =
                        Intent(context, JobDetail::class.java)
                            .putExtra("jobDetails", job)
                            .putExtra("companyDetails", company)
                    context?.startActivity(detailPage)
                }
            }
        }

        // Cleared on every path, including links that did not match, so the same link is never
        // handled twice.
        Utility.deepLink = ""
    }

    // region Setup

    private fun setupUnderline(view: View) {
        // Places the underline under the first tab with no animation. The offset centres an 80 dp
        // span inside the first third: on a 1080 px screen at density 3, leftSize is 360 - 240 =
        // 120, so the translation is 60 px.
        underline = view.findViewById(R.id.companies_underline_tab)

        val displayMetrics = DisplayMetrics()

        requireContext().windowManager.defaultDisplay.getMetrics(displayMetrics)

        val screenWidth = displayMetrics.widthPixels

        val leftSize = (screenWidth / 3) - (80 * displayMetrics.density)
        underline
            .animate()
            .translationX(leftSize / 2)
            .setDuration(0)
            .start()
    }

    /**
     * Each tab click updates the underline and tab alphas, sets filter and rebuilds the adapter
     * from all three lists. Favorites and Applied are fetched from the server on every click; All
     * reuses the loaded allSummaries.
     */
    private fun setupTabs(view: View) {
        allTab = view.findViewById(R.id.all_tab)
        favTab = view.findViewById(R.id.favorites_tab)
        appliedTab = view.findViewById(R.id.applied_tab)

        emptyText = view.findViewById(R.id.empty_inbox_text)

        hireWithJF = view.findViewById(R.id.hire_with_jf)

        allTab.setOnClickListener {
            // Clicking All while already on All does nothing and triggers no fetch.
            if (filter != JobsFilter.All) {
                isSearching = false

                filterCompanies(JobsFilter.All)
                filter = JobsFilter.All

                companiesRecycler.adapter =
                    CompaniesAdapter(requireContext(), allSummaries,
                                       favoriteSummaries,
                                       selectedLocation,
                                       appliedSummaries,
                                       mixpanel, this)

                companiesRecycler.adapter?.notifyDataSetChanged()

                setupEmptyText(emptyText, filter, hireWithJF)
            }
        }


        favTab.setOnClickListener {
            mixpanel.track("View Favorite Jobs")

            isSearching = false

            // The lists and filter change only when the answer arrives, so the previous tab stays
            // on screen until then.
            JobsUtility.getFavoriteJobs { summaries ->
                // The screen may have been left while the request ran.
                if (context == null) return@getFavoriteJobs
                filterCompanies(JobsFilter.Favorites)

                favoriteSummaries = summaries
                filter = JobsFilter.Favorites

                companiesRecycler.adapter =
                    CompaniesAdapter(requireContext(), allSummaries,
                                       favoriteSummaries,
                                       selectedLocation,
                                       appliedSummaries,
                                       mixpanel, this)

                companiesRecycler.adapter?.notifyDataSetChanged()

                setupEmptyText(emptyText, filter, hireWithJF)
            }
        }

        appliedTab.setOnClickListener {
            mixpanel.track("View Applied Jobs")

            isSearching = false

            // Same flow as Favorites, but for the applied list.
            JobsUtility.getAppliedJobs { summaries ->
                // The screen may have been left while the request ran.
                if (context == null) return@getAppliedJobs
                filterCompanies(JobsFilter.Applied)

                appliedSummaries = summaries
                filter = JobsFilter.Applied

                companiesRecycler.adapter =
                    CompaniesAdapter(requireContext(), allSummaries,
                                       favoriteSummaries,
                                       selectedLocation,
                                       appliedSummaries,
                                       mixpanel, this)

                companiesRecycler.adapter?.notifyDataSetChanged()

                setupEmptyText(emptyText, filter, hireWithJF)
            }
        }

        // Needs hireWithJF, which was looked up above.
        setupHireButton()
    }

    /**
     * Builds an email intent with recipient, subject and body. The message/rfc822 type makes the
     * chooser offer email apps; when none exists, startActivity throws ActivityNotFoundException,
     * which is reported to Bugsnag and shown as a toast.
     */
    private fun setupHireButton() {
        val address = "sales@workvista.example"

        hireWithJF?.setOnClickListener {
            val intent =
                Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                    .putExtra(
                        Intent.EXTRA_SUBJECT, "Hiring with Workvista")
                    .putExtra(
                        Intent.EXTRA_TEXT,
                        "Hi Workvista, I would like to receive more information about " +
                        "using your app to assess and hire my candidates.")

            intent.type = "message/rfc822"

            try {
                context?.startActivity(Intent.createChooser(intent, "Send mail. . ."))
            } catch (e: android.content.ActivityNotFoundException) {
                Bugsnag.notify(e)
                Toast.makeText(
                    context, "There are no email clients installed.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Opens JobSearchFragment pre-filled with the saved loc_* values, using empty strings when a
     * key is missing. The remote flag falls back to whether the user's profile has remoteWork
     * equal to 1. The fragment goes into the search container with a back-stack entry, and
     * commitAllowingStateLoss keeps the commit from throwing after state is saved.
     */
    private fun showSearch() {
        val name = prefs.getString("loc_name", "")!!

        val urlName = prefs.getString("loc_urlname", "")!!

        val lat = prefs.getString("loc_lat", "")!!

        val lng = prefs.getString("loc_lng", "")!!

        val remote =
            prefs.getBoolean("loc_remote",
                Utility.myUser?.userProfile?.remoteWork == 1
            )

        val search = prefs.getString("loc_search", "")!!

        // Called only from a click on this fragment's view, so the view exists.
        val container = view!!.findViewById<FrameLayout>(R.id.job_search_container)

        container.visibility = View.VISIBLE

        val searchFragment =
            JobSearchFragment.newInstance(
                name,
                urlName,
                lat,
                lng,
                remote,
                search)
        fragmentManager
            ?.beginTransaction()
            ?.replace(R.id.job_search_container, searchFragment)
            ?.addToBackStack(null)
            ?.commitAllowingStateLoss()
    }

    /**
     * Removes every JobSearchFragment the manager holds and hides the container for each one
     * found.
     */
    fun removeSearch() {
        fragmentManager!!.fragments.forEach {
            if (it is JobSearchFragment) {
                fragmentManager
                    ?.beginTransaction()
                    ?.remove(it)
                    ?.commitAllowingStateLoss()

                val container = view!!.findViewById<FrameLayout>(R.id.job_search_container)

                container.visibility = View.GONE
            }
        }
    }

    /**
     * Puts the screen in search mode on the All tab before results arrive; searchCursor is left
     * for displaySearchResults to set.
     */
    fun prepareForSearchResults() {
        isSearching = true
        // A new search replaces a company's job list, so its pages must not be fetched by company.
        companyIDToSearch = null
        filter = JobsFilter.All
        filterCompanies(filter)
    }

    /**
     * Replaces the All list with a search's first page and stores its cursor and total. The scroll
     * listener can then page on through fetchCompanies, which sends the search fields because
     * isSearching is true.
     */
    fun displaySearchResults(
            results: ArrayList<JobSummary>,
            cursor: String,
            total: Int
    ) {
        allSummaries = results
        searchCursor = cursor
        totalResults = total
        companiesRecycler.adapter = CompaniesAdapter(requireContext(), allSummaries,
                                                       favoriteSummaries,
                                                       selectedLocation,
                                                       appliedSummaries,
                                                       mixpanel, this)
        companiesRecycler.adapter?.notifyDataSetChanged()

        setupEmptyText(emptyText, filter, hireWithJF)
    }

    /**
     * Set in setupTabs and setupUnderline; any use before onCreateView throws.
     */
    lateinit private var allTab: TextView
    lateinit private var favTab: TextView
    lateinit private var appliedTab: TextView
    lateinit private var underline: View

    // endregion

    fun setTextField(text: String) {
        searchText.setText(text)
    }

    /**
     * Changes only visuals (tab alpha and underline position), not data or the filter field.
     * Integer division is used on the width: with 1080 px at density 3, leftSize is 120, so All
     * moves to 60, Favorites to 60 + 360 = 420 and Applied to 60 + 720 = 780.
     */
    fun filterCompanies(filter: JobsFilter) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)

        val screenWidth = displayMetrics.widthPixels

        when (filter) {
            JobsFilter.All -> {
                allTab.alpha = 1.0f
                favTab.alpha = 0.5f
                appliedTab.alpha = 0.5f

                val leftSize = (screenWidth / 3) - (80 * displayMetrics.density)
                underline
                    .animate()
                    .translationX(leftSize / 2)
                    .setDuration(300)
                    .start()
            }
            JobsFilter.Favorites -> {
                allTab.alpha = 0.5f
                favTab.alpha = 1.0f
                appliedTab.alpha = 0.5f

                val leftSize = (screenWidth / 3) - (80 * displayMetrics.density)
                underline
                    .animate()
                    .translationX((leftSize / 2) + (screenWidth / 3))
                    .setDuration(300)
                    .start()
            }
            JobsFilter.Applied -> {
                allTab.alpha = 0.5f
                favTab.alpha = 0.5f
                appliedTab.alpha = 1.0f

                val leftSize = (screenWidth / 3) - (80 * displayMetrics.density)
                underline
                    .animate()
                    .translationX((leftSize / 2) + ((screenWidth * 2) / 3))
                    .setDuration(300)
                    .start()
            }
            else -> {

            }
        }
    }

    /**
     * The text field is never typed into; a tap on the target view opens the search fragment
     * instead.
     */
    private fun setupSearchSelector(view: View) {
        searchText.isEnabled = false

        view.findViewById<View>(R.id.search_target).setOnClickListener {
            showSearch()
        }
    }

    /**
     * Shows the message for the given filter when that filter's list is empty and hides it
     * otherwise; any other filter value leaves it as it was.
     */
    fun setupEmptyText(textView: TextView?, filter: JobsFilter, hireText: TextView?) {
        when (filter) {
            JobsFilter.All -> {
                if (allSummaries.size == 0) {
                    textView?.visibility = View.VISIBLE

                    textView?.setText(R.string.empty_inbox_all)
                } else {
                    textView?.visibility = View.INVISIBLE
                }
            }
            JobsFilter.Favorites -> {
                if (favoriteSummaries.size == 0) {
                    textView?.visibility = View.VISIBLE

                    textView?.setText(R.string.empty_inbox_favorite)
                } else {
                    textView?.visibility = View.INVISIBLE
                }
            }
            JobsFilter.Applied -> {
                if (appliedSummaries.size == 0) {
                    textView?.visibility = View.VISIBLE

                    textView?.setText(R.string.empty_inbox_applied)
                } else {
                    textView?.visibility = View.INVISIBLE
                }
            }
            else -> {

            }
        }

        // The hire link copies the message's visibility, or is hidden when there is no message
        // view.
        hireText?.visibility = textView?.visibility ?: View.INVISIBLE
    }

    /// Fetches the list of companies from the server
    private fun fetchCompanies() {
        // Set first so the scroll listener cannot start a second fetch while this one runs.
        isLoading = true

        // Without a token, no request is sent and the activity handles the logged-out state.
        if (Utility.myUser?.token == null) {
            isLoading = false

            (activity as MainActivity).notLoggedIn()

            return
        }

        if (::loading.isInitialized) {
            loading.visibility = View.VISIBLE
            loading.bringToFront()
        }

        // Saves the selected location as the default read in onCreateView.
        prefs
            .edit()
            .putString("defaultJobsLocation", selectedLocation.URLString)
            .apply()

        // The base query asks for nearby jobs, with the remote flag taken from the profile (0 when
        // there is no user or profile).
        var params = JSONObject()

        params.put("location", "near_me")

        params.put("is_remote", Utility.myUser?.userProfile?.remoteWork ?: 0)

        // Search mode overrides the remote flag (default true), adds a job title when one is
        // saved, and uses lat/lng in place of location when a latitude is saved, otherwise the
        // saved URL name.
        if (isSearching) {
            params.put("is_remote", if (prefs.getBoolean("loc_remote", true)) 1 else 0)

            if (prefs.getString("loc_search", "") != "") {
                params.put("job_title", prefs.getString("loc_search", ""))
            }

            if (prefs.getString("loc_lat", "") != "") {
                params.put("lat", prefs.getString("loc_lat", ""))
                params.put("lng", prefs.getString("loc_lng", ""))
                params.remove("location")
            } else {
                params.put("location", prefs.getString("loc_urlname", ""))
            }
        }

        if (companyIDToSearch != null) {
            // A company fetch discards every other field; only company_id and the cursor are sent.
            params = JSONObject().put("company_id", companyIDToSearch)
        }

        // A null cursor requests the first page; otherwise the next page after it.
        searchCursor?.let {
            params.put("cursor", it)
        }

        // Captured so the answer can be checked against the company filter in force when it
        // arrives.
        val requestCompanyID = companyIDToSearch

        JobsUtility.searchForJobs(params) { jobSummaries, total, cursor ->
            println(jobSummaries)

            // A screen that is gone takes no answer.
            if (context == null) return@searchForJobs

            // An answer for another company filter than the one now in use (one sent before a
            // company search began or a search replaced it) is stale and changes no list.
            if (requestCompanyID != companyIDToSearch) {
                isLoading = false
                return@searchForJobs
            }

            // An empty page stops further paging from the scroll listener.
            stopSearching = jobSummaries.count() == 0

            if (::loading.isInitialized) {
                loading.visibility = View.INVISIBLE
            }

            // Only first pages are tracked as a search.
            if (searchCursor == null) {
                mixpanel
                    .track("Search for Jobs", JSONObject()
                            .put("Location", selectedLocation.abbreviation)
                            .put("Number of Results", total))
            }

            // A page fetched with a cursor is appended; a first page replaces the list.
            if (jobSummaries.size > 0) {
                if (searchCursor != null) {
                    allSummaries.addAll(jobSummaries)
                } else {
                    allSummaries = jobSummaries
                }

                searchCursor = cursor
                totalResults = total

                println("Job count ${allSummaries.count()}")

                companiesRecycler.adapter =
                    CompaniesAdapter(requireContext(), allSummaries,
                                       favoriteSummaries,
                                       selectedLocation,
                                       appliedSummaries,
                                       mixpanel, this)

                companiesRecycler.adapter?.notifyDataSetChanged()

                if (searchCursor != null) {
                    // Scrolls to the first new row: with 15 rows plus 15 new, that is index 15.
                    companiesRecycler.scrollToPosition(allSummaries.size - jobSummaries.size)
                }

                if (companyIDToSearch != null) {
                    // The label uses the company of the first returned job.
                    searchText.setText(
                        String.format("%s • All Jobs", jobSummaries.first().companyName)
                    )
                }
            } else {
                // An empty page leaves the lists unchanged and only refreshes the empty message
                // for the current filter.
                emptyText?.let {
                    setupEmptyText(emptyText, filter, hireWithJF)
                }
            }

            // Allows the scroll listener to request the next page.
            isLoading = false
        }
    }

    // endregion
}
