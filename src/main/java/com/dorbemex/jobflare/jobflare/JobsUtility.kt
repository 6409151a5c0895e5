/*
 * Wraps the server's job, favourite and resume endpoints in AndroidNetworking requests that answer
 * through completion lambdas rather than return values. Each request takes its bearer header from
 * authorization(), and each error branch goes through logError before answering with an empty
 * list, false, null or a cached value. Successful JSON passes through the private parse functions,
 * which use the text, textOrNull, intOrNull and flag helpers so that missing or JSON-null keys
 * turn into defaults. The resume calls share Paper's "hasResume" entry, and an upload borrows the
 * host's navigation menu, which both outcomes enable again.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Environment
import android.view.Menu
import android.widget.ProgressBar
import android.widget.Toast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.paperdb.Paper
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Job search, job details, favourites and the resume, with bearer-token calls. This is also
 * where Job, Company, JobSummary, Benefit and CulturePhoto are built from the server's JSON.
 * On a network error every completion still runs, with empty or null results.
 */
object JobsUtility {

    /**
     * The token of the user in memory wins over the stored "userToken" pref; with neither, the
     * header carries no token after "Bearer ".
     */
    private fun authorization(): String {
        return "Bearer " + (Utility.myUser?.token ?: Utility.prefs?.getString("userToken", "") ?: "")
    }

    /**
     * error may be null, and then the three detail lines print null; the label tells which call
     * failed.
     */
    private fun logError(label: String, error: ANError?) {
        println(label)
        Utility.sendHandledErrorToBugsnag(error)
        println(error?.errorCode)
        println(error?.errorBody)
        println(error?.errorDetail)
    }

    /**
     * Completion gets null for a part the response lacks, and (null, null) on error.
     */
    fun getJobDetails(jobID: Int, completion: (Job?, Company?) -> Unit) {
        AndroidNetworking.get("${Utility.apiURL}/v2/jobs/$jobID")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // The company is parsed first so that its name can stand in when the job object
                // lacks company_name or has it as JSON null.
                override fun onResponse(response: JSONObject?) {
                    val data = response?.optJSONObject("data")
                    val company = data?.optJSONObject("company")?.let { parseCompany(it) }
                    val job = data?.optJSONObject("job")?.let { parseJob(it, company?.name) }
                    completion(job, company)
                }

                override fun onError(error: ANError?) {
                    logError("Job details error", error)
                    completion(null, null)
                }
            })
    }

    /**
     * Posts the search parameters as JSON. Completion gets the page of results, the total number
     * of matches and the cursor of the next page (null on the last page).
     */
    fun searchForJobs(params: JSONObject, completion: (ArrayList<JobSummary>, Int, String?) -> Unit) {
        AndroidNetworking.post("${Utility.apiURL}/v2/jobs/search")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .addJSONObjectBody(params)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val summaries = parseSummaries(response?.optJSONArray("data"))
                    // optInt falls back to the page size when "total" is missing or not a number,
                    // and so does a null response: 12 results and no total give 12.
                    val total = response?.optInt("total", summaries.size) ?: summaries.size
                    // A missing or JSON-null cursor gives null, which the caller takes as the last
                    // page.
                    completion(summaries, total, response?.textOrNull("cursor"))
                }

                override fun onError(error: ANError?) {
                    logError("Job search error", error)
                    // An error looks the same as an empty last page: no results, total 0, no
                    // cursor.
                    completion(ArrayList(), 0, null)
                }
            })
    }

    fun getFavoriteJobs(completion: (ArrayList<JobSummary>) -> Unit) {
        // Both list calls share getJobList, and only the path differs; the path also names the
        // list in the error log.
        getJobList("/v2/jobs/favorites", completion)
    }

    fun getAppliedJobs(completion: (ArrayList<JobSummary>) -> Unit) {
        getJobList("/v2/jobs/applied", completion)
    }

    private fun getJobList(path: String, completion: (ArrayList<JobSummary>) -> Unit) {
        AndroidNetworking.get(Utility.apiURL + path)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    completion(parseSummaries(response?.optJSONArray("data")))
                }

                override fun onError(error: ANError?) {
                    logError("Job list error $path", error)
                    completion(ArrayList())
                }
            })
    }

    fun favoriteJob(jobID: Int, favorite: Boolean, completion: (Boolean) -> Unit) {
        // Favouriting and unfavouriting use the same inbox endpoint, and the "update" body
        // parameter decides which.
        AndroidNetworking.post("${Utility.apiURL}/v2/inbox/updateItem/$jobID")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .addBodyParameter("update", if (favorite) "favorite" else "unfavorite")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The body is not read: any response that is not an error counts as success.
                    completion(true)
                }

                override fun onError(error: ANError?) {
                    logError("Favorite job error", error)
                    completion(false)
                }
            })
    }

    /**
     * Job-title suggestions for the search field.
     */
    fun getSearchSuggestions(query: String, completion: (ArrayList<String>) -> Unit) {
        // The query is URL-encoded, so "c++ dev" is sent as "c%2B%2B+dev" and is not split by the
        // URL.
        AndroidNetworking.get("${Utility.apiURL}/v2/jobs/suggestions?q=" + URLEncoder.encode(query, "UTF-8"))
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val suggestions = ArrayList<String>()
                    val data = response?.optJSONArray("data")
                    if (data != null) {
                        // Only string entries are kept. Numbers, objects and nulls in "data" are
                        // skipped, so the list can be shorter than the array.
                        for (i in 0 until data.length()) {
                            (data.opt(i) as? String)?.let { suggestions.add(it) }
                        }
                    }
                    completion(suggestions)
                }

                override fun onError(error: ANError?) {
                    logError("Search suggestions error", error)
                    completion(ArrayList())
                }
            })
    }

    /**
     * Whether a resume is stored, and its original file name ("" when unknown). The answer is
     * cached in Paper "hasResume", which the apply flow reads; on error the cached value is given.
     */
    fun hasResume(context: Context, completion: (Boolean, String) -> Unit) {
        // Paper.init runs with the application context before the Paper.book() calls in the
        // callback below, so no activity is kept by it.
        Paper.init(context.applicationContext)
        fetchResumeStatus { success, hasResume, fileName ->
            if (success) {
                Paper.book().write("hasResume", hasResume)
                completion(hasResume, fileName)
            } else {
                // On failure the last stored answer is given, false if none was ever written. The
                // name is "" because names are not cached.
                completion(Paper.book().read("hasResume", false), "")
            }
        }
    }

    /**
     * Uncached form of hasResume; false on error.
     */
    fun checkForResume(completion: (Boolean, String) -> Unit) {
        // The success flag is dropped, so an error reads as (false, ""), the same as having no
        // resume.
        fetchResumeStatus { _, hasResume, fileName ->
            completion(hasResume, fileName)
        }
    }

    private fun fetchResumeStatus(completion: (success: Boolean, hasResume: Boolean, fileName: String) -> Unit) {
        AndroidNetworking.get("${Utility.apiURL}/v2/resume")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val data = response?.optJSONObject("data")
                    // A response without a "data" object counts as a failure, so hasResume falls
                    // back to its cache instead of writing false.
                    if (data == null) {
                        completion(false, false, "")
                        return
                    }
                    completion(true, data.flag("has_resume"), data.text("file_name"))
                }

                override fun onError(error: ANError?) {
                    logError("Resume status error", error)
                    completion(false, false, "")
                }
            })
    }

    /**
     * Uploads the file as multipart field "resume". progressBar (max 100) follows the upload.
     * The host's bottom navigation is disabled meanwhile: switching tabs would remove the
     * fragment whose views the completion updates.
     */
    fun uploadResume(file: File, progressBar: ProgressBar?, navMenu: Menu, completion: (Boolean) -> Unit) {
        // The menu is disabled before the request starts, and onResponse and onError both enable
        // it again, so a finished upload never leaves it off.
        setMenuEnabled(navMenu, false)
        progressBar?.progress = 0

        AndroidNetworking.upload("${Utility.apiURL}/v2/resume")
            .addHeaders("Authorization", authorization())
            .addMultipartFile("resume", file)
            .build()
            .setUploadProgressListener(object : UploadProgressListener {
                override fun onProgress(bytesUploaded: Long, totalBytes: Long) {
                    if (totalBytes > 0) {
                        // The product is taken in Long before the cast, so large files do not
                        // overflow: 3145728 of 6291456 bytes gives 50. The totalBytes check avoids
                        // dividing by zero while the size is unknown.
                        progressBar?.progress = (bytesUploaded * 100 / totalBytes).toInt()
                    }
                }
            })
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The menu is enabled before completion runs, so the completion already sees
                    // usable tabs.
                    setMenuEnabled(navMenu, true)
                    completion(true)
                }

                override fun onError(error: ANError?) {
                    setMenuEnabled(navMenu, true)
                    logError("Resume upload error", error)
                    completion(false)
                }
            })
    }

    private fun setMenuEnabled(menu: Menu, enabled: Boolean) {
        // Every item is toggled, not only the selected one, so no tab can be picked during an
        // upload.
        for (i in 0 until menu.size()) {
            menu.getItem(i).setEnabled(enabled)
        }
    }

    fun deleteResume(completion: (Boolean) -> Unit) {
        AndroidNetworking.delete("${Utility.apiURL}/v2/resume")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The body is not read: any response that is not an error counts as a
                    // deletion.
                    completion(true)
                }

                override fun onError(error: ANError?) {
                    logError("Resume delete error", error)
                    completion(false)
                }
            })
    }

    /**
     * Downloads the stored resume to resume.<fileType> in the Downloads directory the preview
     * reads: the app's own one above Android 9, the shared one before. Completion gets the file,
     * or null on failure.
     */
    fun getResume(fileType: String, context: Context, completion: (File?) -> Unit) {
        // SDK_INT > P means Android 10 and up, which use the app-specific Downloads directory.
        // Android 9 and earlier use the shared one.
        val directory: File? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        } else {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
        // getExternalFilesDir gives null when external storage is unavailable. Completion then
        // gets null at once, and no request is made.
        if (directory == null) {
            completion(null)
            return
        }
        // The result of mkdirs is not checked, so a directory that cannot be made shows up as a
        // download error.
        directory.mkdirs()
        // The name is fixed per type, so each download of, for example, a PDF replaces the earlier
        // resume.pdf.
        val fileName = "resume.$fileType"

        AndroidNetworking.download("${Utility.apiURL}/v2/resume/file", directory.absolutePath, fileName)
            .addHeaders("Authorization", authorization())
            .build()
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    // The File is rebuilt from the same directory and name that were handed to the
                    // download, so it points at the written file.
                    completion(File(directory, fileName))
                }

                override fun onError(error: ANError?) {
                    logError("Resume download error", error)
                    completion(null)
                }
            })
    }

    /**
     * There is no completion: the outcome is shown only as a toast on activity, and Mixpanel
     * records the event only when the server accepts it.
     */
    fun emailJobToSelf(jobID: String, isFlareified: Boolean, activity: Activity, mixpanel: MixpanelAPI) {
        AndroidNetworking.post("${Utility.apiURL}/v2/jobs/$jobID/email")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", authorization())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Toast.makeText(activity, "Job sent to your email", Toast.LENGTH_SHORT).show()
                    mixpanel.track("Email Job to Self", JSONObject().put("Job ID", jobID).put("Is Flareified", isFlareified))
                }

                override fun onError(error: ANError?) {
                    logError("Email job error", error)
                    Toast.makeText(activity, "Unable to email this job. Please try again.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    //region Parsing

    private fun parseSummaries(array: JSONArray?): ArrayList<JobSummary> {
        val summaries = ArrayList<JobSummary>()
        if (array == null) return summaries
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped, so the result can hold fewer summaries
            // than the array.
            val o = array.optJSONObject(i) ?: continue
            // The arguments are positional and must follow JobSummary's constructor order.
            // "active" defaults to true when missing, and the other flags to false.
            summaries.add(
                JobSummary(
                    o.text("title"), o.text("location"), o.flag("applied"), o.optInt("job_id"),
                    o.flag("is_new"), o.text("company_name"), o.optInt("company_id"),
                    o.flag("is_scraped"), o.flag("is_fav"), o.text("logo_url"), o.flag("active", true)
                )
            )
        }
        return summaries
    }

    private fun parseJob(o: JSONObject, companyName: String?): Job {
        // company_name from the job itself wins over the name from parseCompany. A missing
        // salary_min or salary_max stays null, not 0, so a missing salary can be told apart from
        // zero.
        return Job(
            o.flag("is_active", true), o.text("title"), o.text("location"), o.flag("is_flareified"),
            o.flag("applied"), o.flag("is_remote"), o.flag("is_fav"), o.text("description"),
            o.optInt("job_id"), o.text("url"), o.text("logo_path"), o.optInt("company_id"),
            o.textOrNull("company_name") ?: companyName,
            o.intOrNull("salary_min"), o.intOrNull("salary_max"), o.optInt("application_type", 0)
        )
    }

    private fun parseCompany(o: JSONObject): Company {
        // The company id is read once, so a photo entry that lacks its own company_id still gets
        // one.
        val companyID = o.optInt("company_id")

        val benefits = ArrayList<Benefit>()
        val benefitArray = o.optJSONArray("benefits")
        if (benefitArray != null) {
            for (i in 0 until benefitArray.length()) {
                val b = benefitArray.optJSONObject(i) ?: continue
                // The icon is chosen here from "key", so Benefit only carries a resource id and
                // the shown name.
                benefits.add(Benefit(b.text("name"), benefitIcon(b.text("key"))))
            }
        }

        val photos = ArrayList<CulturePhoto>()
        val photoArray = o.optJSONArray("photos")
        if (photoArray != null) {
            for (i in 0 until photoArray.length()) {
                val p = photoArray.optJSONObject(i) ?: continue
                photos.add(CulturePhoto(p.optInt("company_id", companyID), p.text("file_path")))
            }
        }

        // The three social links stay null when missing, while the other text fields become "".
        return Company(
            o.flag("is_active", true), o.text("name"), o.flag("is_trial"), o.flag("is_favorite"),
            o.text("logo_path"), o.optInt("employee_count", 0), o.text("site"), o.text("about"),
            benefits, photos, companyID,
            o.textOrNull("li_link"), o.textOrNull("insta_link"), o.textOrNull("twitter_link")
        )
    }

    /**
     * Maps a server benefit key to an icon; unknown keys get the check mark.
     */
    private fun benefitIcon(key: String): Int {
        // The key is lowercased first, so "Health" and "HEALTH" both give heart_filled. An empty
        // or unknown key gives check.
        return when (key.lowercase()) {
            "salary", "bonus", "401k", "retirement", "equity", "stock" -> R.drawable.salary_icon
            "health", "medical", "dental", "vision", "insurance", "wellness" -> R.drawable.heart_filled
            "remote", "relocation", "commute", "travel" -> R.drawable.icon_map
            "training", "education", "tuition", "learning" -> R.drawable.icon_cognitive
            "career", "growth", "promotion" -> R.drawable.job
            "team", "culture", "events" -> R.drawable.collaboration
            "awards", "recognition" -> R.drawable.icon_trophy
            else -> R.drawable.check
        }
    }

    // JSON null and missing keys give the fallback (optString alone would give "null").
    private fun JSONObject.text(key: String): String {
        // optString turns a non-string value into its text, so a number 42 gives "42".
        return if (isNull(key)) "" else optString(key, "")
    }

    private fun JSONObject.textOrNull(key: String): String? {
        // A present value is turned into text whatever its JSON type. Only a missing key or JSON
        // null gives null.
        return if (isNull(key)) null else optString(key)
    }

    private fun JSONObject.intOrNull(key: String): Int? {
        // A numeric string such as "12" gives 12 and a non-numeric one gives 0. Only a missing key
        // or JSON null gives null.
        return if (isNull(key)) null else optInt(key)
    }

    // Accepts true/false, 1/0 and "true"/"1".
    private fun JSONObject.flag(key: String, fallback: Boolean = false): Boolean {
        // Any nonzero number is true, for example 2 or -1. Other strings such as "yes" or "TRUE"
        // are false, not the fallback. A missing key and JSON null both give the fallback.
        return when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "true" || value == "1"
            else -> fallback
        }
    }

    //endregion
}
