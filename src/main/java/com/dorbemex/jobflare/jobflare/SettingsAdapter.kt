/*
 * Drives a fixed seven-row settings menu in a RecyclerView, where each row shows a label and icon
 * taken from two parallel lists and tapping it opens the matching screen. Rows 0, 1, 4 and 5 open
 * SettingsEdit with a section extra. Row 2 waits for Utility.getAOIs before opening
 * EditAOIActivity. Row 3 loads cultures from the API, merges in the signed-in user's rankings and
 * opens SettingsCulture only when the list is non-empty. The last row confirms, then clears
 * preferences, Paper storage and the shared Utility user state before restarting at the login
 * screen.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.login.LoginManager
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.paperdb.Paper

import org.json.JSONArray
import org.json.JSONObject

/**
 * The context inflates rows and starts activities, while the activity is needed only for
 * overridePendingTransition, which the context does not offer.
 */
class SettingsAdapter(val context: Context, val mixpanel:MixpanelAPI, val prefs: SharedPreferences, val activity: Activity) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    /**
     * Row order here fixes the positions that onClick switches on, and the last entry is treated
     * as log out, so reordering or adding rows means updating both.
     */
    private val categories = arrayListOf("Account Information", "Job Information", "Areas of Interest", "Culture Match", "Notifications", "About", "Log Out")
    /**
     * Parallel to categories, so images[i] is the icon for categories[i]. Both lists must keep the
     * same length, or onBindViewHolder indexes past the end.
     */
    private val images = arrayListOf(R.drawable.account, R.drawable.job, R.drawable.aoi_icon, R.drawable.culture_match, R.drawable.notifs, R.drawable.about, R.drawable.logout)
    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * Calls completion once in every path: with the built list on success, or with an empty list
     * when "data" is missing or the request fails.
     */
    fun fetchCultures(completion: (cultureList:ArrayList<Culture>) -> Unit) {
        AndroidNetworking.get(Utility.apiURL+"/v2/cultures")
                .addHeaders("Content-Type", "application/json")
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        val cultureList = arrayListOf<Culture>()
                        if (response != null && response.has("data")) {
                            // The "data" value is taken as an array of culture objects, each with
                            // "id" and "name".
                            val culturesArray = response.get("data") as JSONArray
                            for (i in 0..culturesArray.length() - 1) {
                                val cultureJSON = culturesArray.getJSONObject(i)
                                val id = cultureJSON.get("id") as Int
                                // Use the user's own ranking for this culture, if they have one
                                var ranking = 0
                                // Falls back to 0 when there is no user, profile or ranking list,
                                // so the loop is skipped and the culture keeps ranking 0.
                                val length = Utility.myUser?.userProfile?.cultureRankings?.size ?: 0
                                // This counter shadows the outer culture index; the culture object
                                // was already read with the outer i above.
                                var i = 0
                                while (i < length) {
                                    val item = Utility.myUser?.userProfile?.cultureRankings?.get(i)
                                    // Scans the whole list without stopping, so if the same id
                                    // appears twice, the last match's ranking wins.
                                    if (item != null && item.id == id) {
                                        ranking = item.ranking
                                    }
                                    i++
                                }
                                val name = cultureJSON.get("name") as String
                                cultureList.add(Culture(name, id, ranking))

                            }
                            // Highest ranking first, and ties keep API order because the sort is
                            // stable. For example, rankings 0, 3, 1 come out as 3, 1, 0, with
                            // unranked cultures last.
                            if (cultureList.size > 1) {
                                cultureList.sortByDescending { it.ranking }
                            }
                            completion(cultureList)
                        } else {
                            completion(arrayListOf())
                        }
                    }

                    // Reports and logs the failure, then completes with an empty list, so the
                    // Culture Match row silently opens nothing.
                    override fun onError(anError: ANError?) {

                        Utility.sendHandledErrorToBugsnag(anError)
                        println(anError?.errorCode)
                        println(anError?.errorBody)
                        println(anError?.errorDetail)
                        println("Culture fetching error")
                        completion(arrayListOf())

                    }

                })
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsAdapter.ViewHolder {
        return SettingsAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.settings_main_recycler_item, parent, false))
    }

    override fun onBindViewHolder(holder: SettingsAdapter.ViewHolder, position: Int) {
        holder.rowName.text = categories[holder.adapterPosition]
        // Only the last row, Log Out, hides the arrow, since it opens a dialog rather than a
        // screen.
        if (holder.adapterPosition == categories.size - 1) {
            holder.rowArrow.visibility = View.INVISIBLE
        } else {
            holder.rowArrow.visibility = View.VISIBLE
        }
        holder.rowImage.setImageResource(images[holder.adapterPosition])

        // A fresh listener is set on each bind. It reads holder.adapterPosition when tapped, so
        // the action follows the row's current position.
        holder.layout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                var intent: Intent
                when (holder.adapterPosition) {
                    0 -> {
                        intent = Intent(context, SettingsEdit::class.java)
                        intent.putExtra("sectionToEdit", SettingsSection.PersonalInfo)
                        // NEW_TASK lets startActivity work when the context is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

                    }
                    1 -> {
                        intent = Intent(context, SettingsEdit::class.java)
                        intent.putExtra("sectionToEdit", SettingsSection.JobInfo)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

                    }
                    2 -> {
                        // The screen opens only inside the callback, after the areas of interest
                        // have been loaded.
                        Utility.getAOIs {
                            val intent = Intent(context, EditAOIActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                            activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                        }
                    }
                    3 -> {
                        fetchCultures {
                            // An empty list, from a fetch error or missing data, means no screen
                            // opens.
                            if (it.size > 0) {
                                val intent = Intent(context, SettingsCulture::class.java)
                                // The list arrives already sorted by the user's ranking, highest
                                // first.
                                intent.putExtra("cultureList", it)
                                context.startActivity(intent)
                                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                            }
                        }
                    }
                    4 -> {
                        intent = Intent(context, SettingsEdit::class.java)
                        intent.putExtra("sectionToEdit", SettingsSection.Notifications)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                    }
                    5 -> {
                        intent = Intent(context, SettingsEdit::class.java)
                        intent.putExtra("sectionToEdit", SettingsSection.About)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                    }
                    6 -> {
                        // Cancel simply closes the dialog and changes nothing.
                        AlertDialog.Builder(context)
                                .setTitle("Are you sure?")
                                .setPositiveButton("Log out") { _, _ ->
                                    prefs.edit().remove("loggedIn").apply()
                                    // Read before clearPrefs runs, because clearing would lose how
                                    // the user logged in. Only Facebook logins also end the
                                    // Facebook session.
                                    val loginInfo = prefs.getString("LoginInfo", "")
                                    if (loginInfo=="Facebook") {
                                        LoginManager.getInstance().logOut()
                                    }
                                    Utility.clearPrefs(prefs)
                                    // Paper is initialised here so its default book can be
                                    // destroyed even if storage was not set up earlier in this
                                    // process.
                                    Paper.init(context)
                                    Paper.book().destroy()
                                    // Clearing the shared user and prefs stops the next login from
                                    // seeing the old account's data.
                                    Utility.myUser = null
                                    Utility.prefs = null
                                    Utility.socialObject = null
                                    // Recorded before the app leaves this screen, while the
                                    // Mixpanel identity still belongs to the old user.
                                    mixpanel.track("Log Out")
                                    mixpanel.people.set("Is Logged In", false)
                                    val intent = Intent(context, LoginSignupActivity::class.java)
                                    // Starts a fresh task, so settings and the logged-in screens
                                    // below it are closed whether or not a LoginSignupActivity is
                                    // in the task.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    // The new task's flags close settings and the logged-in
                                    // screens, so Back cannot return to them.
                                    context.startActivity(intent)
                                }
                                .setNegativeButton("Cancel") { _, _ ->
                                }
                                .show()
                    }
                }
            }

        })
    }

    /**
     * Looks up each row view once, so binding does not repeat findViewById.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val rowName: TextView = view.findViewById(R.id.learn_more_text)
        /**
         * The chevron that marks a row as leading to another screen.
         */
        val rowArrow: ImageView = view.findViewById(R.id.imageView12)
        val layout: ConstraintLayout = view.findViewById(R.id.row_layout)
        val rowImage: ImageView = view.findViewById(R.id.row_image)
    }


}
