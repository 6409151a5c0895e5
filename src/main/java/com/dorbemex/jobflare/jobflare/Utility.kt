package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bugsnag.android.Bugsnag
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import org.json.JSONObject

/**
 * Session state, base URLs and small helpers shared by the whole app.
 */
object Utility {

    const val mixpanelToken = "YOUR_MIXPANEL_TOKEN"

    /**
     * Push click_action links are kept as deepLink only when they contain this host, the one
     * MainActivity accepts.
     */
    const val deepLinkPrefix = "links.example"

    /** Request code of the store's update flow started by checkForAppUpdate. */
    const val appUpdateRequestCode = 530

    // Both base URLs are replaced from the api_url / messages_url string resources at start-up.
    var apiURL: String = "http://localhost:8787"
    var messagesURL: String = "http://localhost:8787"

    var prefs: SharedPreferences? = null

    var myUser: User? = null

    /**
     * The user's job application; loaded by getUserProfile, replaced by JobAppModel after a save.
     */
    var userApplication: JobApplication? = null

    var personalityResults: PersonalityResult? = null

    /**
     * A pending deep link, consumed by the tabs. "" means none.
     */
    var deepLink: String = ""

    /**
     * A push title that arrived while a game was in front, shown after the game. "" means none.
     */
    var queuedMessage: String = ""

    var userMessageSummaries: MutableList<MessageSummary> = mutableListOf()
    var userMessages: ArrayList<Message> = arrayListOf()
    var scoreChanges: ArrayList<ScoreChange> = arrayListOf()
    var recentApplicationID: Int? = null
    var companyIDToSearch: Int? = null

    /**
     * The social-login answer ("user" and "token" objects) handed to SignupActivity.
     */
    var socialObject: JSONObject? = null

    /**
     * Loads the signed-in user into myUser, then the user's job application into
     * userApplication. An expired token (401) is refreshed once with refreshToken. Completion
     * gets false when the user cannot be loaded; callers then log the user out.
     */
    fun getUserProfile(token: String, refreshToken: String, prefs: SharedPreferences, completion: (Boolean) -> Unit) {
        fetchUser(token, refreshToken, prefs, true, completion)
    }

    private fun fetchUser(token: String, refreshToken: String, prefs: SharedPreferences, mayRefresh: Boolean, completion: (Boolean) -> Unit) {
        AndroidNetworking.get("$apiURL/v2/users/me")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer $token")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val data = response?.opt("data") as? JSONObject
                    val user = try {
                        if (data != null) User(data, token, refreshToken) else null
                    } catch (e: Exception) {
                        println("User parse error $e")
                        null
                    }
                    if (user == null) {
                        completion(false)
                        return
                    }

                    myUser = user
                    Utility.prefs = prefs
                    prefs.edit()
                        .putString("userToken", user.token)
                        .putString("refreshToken", user.refreshToken)
                        .apply()

                    loadApplication(user.token) { completion(true) }
                }

                override fun onError(error: ANError?) {
                    if (mayRefresh && error?.errorCode == 401 && refreshToken != "") {
                        refreshTokens(refreshToken, prefs) { newToken, newRefreshToken ->
                            if (newToken != null) {
                                fetchUser(newToken, newRefreshToken ?: refreshToken, prefs, false, completion)
                            } else {
                                completion(false)
                            }
                        }
                        return
                    }
                    println("User profile error")
                    sendHandledErrorToBugsnag(error)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    println(error?.errorDetail)
                    completion(false)
                }
            })
    }

    /**
     * Exchanges the refresh token for new tokens and stores them in prefs (and in myUser).
     * Completion gets nulls on failure.
     */
    private fun refreshTokens(refreshToken: String, prefs: SharedPreferences, completion: (String?, String?) -> Unit) {
        AndroidNetworking.post("$apiURL/v2/refresh")
            .addHeaders("Content-Type", "application/json")
            .addJSONObjectBody(JSONObject().put("refresh_token", refreshToken))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val data = response?.opt("data") as? JSONObject
                    val newToken = data?.opt("access_token") as? String
                    val newRefreshToken = data?.opt("refresh_token") as? String ?: refreshToken
                    if (newToken == null) {
                        completion(null, null)
                        return
                    }
                    prefs.edit()
                        .putString("userToken", newToken)
                        .putString("refreshToken", newRefreshToken)
                        .apply()
                    myUser?.let {
                        it.token = newToken
                        it.refreshToken = newRefreshToken
                    }
                    completion(newToken, newRefreshToken)
                }

                override fun onError(error: ANError?) {
                    println("Token refresh error")
                    sendHandledErrorToBugsnag(error)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    completion(null, null)
                }
            })
    }

    /**
     * Loads the job application (top-level object, 404 when there is none) into userApplication.
     * Completion always runs.
     */
    private fun loadApplication(token: String, completion: () -> Unit) {
        AndroidNetworking.get("$apiURL/v2/userProfile")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer $token")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    userApplication = try {
                        if (response != null && response.has("user")) JobApplication(response) else null
                    } catch (e: Exception) {
                        println("Application parse error $e")
                        null
                    }
                    completion()
                }

                override fun onError(error: ANError?) {
                    if (error?.errorCode == 404) {
                        // No application saved yet.
                        userApplication = null
                    } else {
                        sendHandledErrorToBugsnag(error)
                        println(error?.errorCode)
                        println(error?.errorBody)
                    }
                    completion()
                }
            })
    }

    /**
     * Copies the server's per-game levels into prefs "<gameId>_level" (read by
     * GameType.getMaxLevel). A higher level already stored locally is kept. Completion gets false
     * on failure, and the caller then logs the user out; with no answer at all (offline) it gets
     * true and the stored levels stay, so the session and its queued scores are kept.
     */
    fun getPlayerLevels(token: String, prefs: SharedPreferences, completion: (Boolean) -> Unit) {
        fetchLevels(token, prefs, true, completion)
    }

    private fun fetchLevels(token: String, prefs: SharedPreferences, mayRefresh: Boolean, completion: (Boolean) -> Unit) {
        AndroidNetworking.get("$apiURL/v2/game/levels")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer $token")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val levels = response?.optJSONArray("data")
                    if (levels == null) {
                        completion(false)
                        return
                    }
                    val editor = prefs.edit()
                    for (i in 0 until levels.length()) {
                        val entry = levels.optJSONObject(i) ?: continue
                        val key = "${entry.optInt("game_id")}_level"
                        val level = entry.optInt("level", 0)
                        if (level > prefs.getInt(key, 0)) {
                            editor.putInt(key, level)
                        }
                    }
                    editor.apply()
                    completion(true)
                }

                override fun onError(error: ANError?) {
                    val refreshToken = myUser?.refreshToken ?: prefs.getString("refreshToken", "") ?: ""
                    if (mayRefresh && error?.errorCode == 401 && refreshToken != "") {
                        refreshTokens(refreshToken, prefs) { newToken, _ ->
                            if (newToken != null) fetchLevels(newToken, prefs, false, completion) else completion(false)
                        }
                        return
                    }
                    println("Player levels error")
                    sendHandledErrorToBugsnag(error)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    println(error?.errorDetail)
                    completion(error?.errorDetail == "connectionError")
                }
            })
    }

    /**
     * Replaces the global aoiList with the server's areas of interest. On failure the built-in
     * list stays. Completion always runs.
     */
    fun getAOIs(completion: () -> Unit) {
        val token = myUser?.token ?: prefs?.getString("userToken", "") ?: ""
        val request = AndroidNetworking.get("$apiURL/v2/areas-of-interest")
            .addHeaders("Content-Type", "application/json")
        if (token != "") {
            request.addHeaders("Authorization", "Bearer $token")
        }
        request.build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val data = response?.optJSONArray("data")
                    val areas = arrayListOf<AreaOfInterest>()
                    if (data != null) {
                        for (i in 0 until data.length()) {
                            val area = data.optJSONObject(i) ?: continue
                            val name = area.opt("name") as? String ?: continue
                            areas.add(AreaOfInterest(area.optInt("id"), name))
                        }
                    }
                    if (areas.size > 0) {
                        aoiList = areas
                    }
                    completion()
                }

                override fun onError(error: ANError?) {
                    println("Areas of interest error")
                    sendHandledErrorToBugsnag(error)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    completion()
                }
            })
    }

    /**
     * One area-of-interest chip: a ConstraintLayout with the aoi_container background holding
     * exactly one TextView (the name) and one ImageView (the plus icon). The click handlers of
     * SignupAOI and EditAOIActivity find both by scanning the children.
     */
    fun createAOIView(resources: Resources, context: Context, name: String): ConstraintLayout {
        fun dp(value: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

        val black = ContextCompat.getColor(context, R.color.black)

        val container = ConstraintLayout(context)
        container.id = View.generateViewId()
        container.setBackgroundResource(R.drawable.aoi_container)
        container.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.setPadding(dp(12f), dp(8f), dp(12f), dp(8f))

        val text = TextView(context)
        text.id = View.generateViewId()
        text.text = name
        text.textSize = 14f
        text.setTextColor(black)
        val textParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        textParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        textParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        textParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        container.addView(text, textParams)

        val icon = ImageView(context)
        icon.id = View.generateViewId()
        icon.setImageResource(R.drawable.plus)
        icon.setColorFilter(black)
        val iconParams = ConstraintLayout.LayoutParams(dp(12f), dp(12f))
        iconParams.startToEnd = text.id
        iconParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        iconParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        iconParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        iconParams.marginStart = dp(8f)
        container.addView(icon, iconParams)

        return container
    }

    /**
     * Wipes the "jobFlare" preferences. Callers keep device_token themselves.
     */
    fun clearPrefs(prefs: SharedPreferences) {
        prefs.edit().clear().apply()
    }

    /**
     * Asks the app store whether an update is available and starts the store's update flow when one
     * is. Without a store the request fails or never answers, and nothing is shown.
     */
    fun checkForAppUpdate(activity: Activity) {
        val updateManager = AppUpdateManagerFactory.create(activity)
        updateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                updateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, appUpdateRequestCode)
            }
        }
    }

    /**
     * Reports a handled networking error. Does nothing while Bugsnag has not been started (no API
     * key is configured in this build).
     */
    fun sendHandledErrorToBugsnag(error: ANError?) {
        if (error == null) return
        try {
            Bugsnag.notify(RuntimeException("Network error ${error.errorCode}: ${error.errorDetail} ${error.errorBody}"))
        } catch (e: Exception) {
            // Bugsnag not started.
        }
    }

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The phone is optional, so "" is valid. Otherwise only digits and the characters
     * PhoneNumberFormattingTextWatcher inserts are allowed, with 10 to 15 digits, e.g.
     * "(512) 555-0100" or "+1 512-555-0100".
     */
    fun isValidNumber(number: String): Boolean {
        if (number.isEmpty()) return true
        if (!number.matches(Regex("[0-9+()\\-. ]+"))) return false
        return number.count { it.isDigit() } in 10..15
    }
}
