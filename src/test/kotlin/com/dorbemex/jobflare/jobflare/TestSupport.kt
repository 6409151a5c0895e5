package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.net.HttpURLConnection
import java.net.URL

/** Shared by the tests: the server stand-in on this machine, waiting for answers, and reading screens. */
object TestSupport {
    /** The stand-in's port: 8787 as in res/values/settings.xml, or -Dstandin.port=N for a run beside another. */
    val PORT = System.getProperty("standin.port", "8787").toInt()
    private val BASE = "http://localhost:$PORT"

    fun startServer() {
        StandInServer.start(PORT)
        Utility.apiURL = BASE
        Utility.messagesURL = BASE
    }

    /** Runs the main looper until [done] holds: network answers arrive on it from OkHttp's threads.
     *  With frames paused, a frame is let through each turn: a pending layout holds the queue back until it runs. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowChoreographer.isPaused()) advance(16)
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached in $seconds s")
    }

    /** Lets posted and delayed work run for [millis] of the main looper's clock. With frames paused, a frame
     *  runs only when the clock passes its time, so the clock moves a frame at a time. */
    fun advance(millis: Long) {
        val step = if (ShadowChoreographer.isPaused()) ShadowChoreographer.getFrameDelay().toMillis() else millis
        var left = millis
        while (left > 0) {
            ShadowLooper.idleMainLooper(minOf(step, left), java.util.concurrent.TimeUnit.MILLISECONDS)
            left -= step
        }
    }

    /** Lets answers from the network arrive for [millis] of real time, with nothing to wait for on screen. */
    fun settle(millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { advance(16); Thread.sleep(20) }
    }

    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val connection = URL(BASE + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.bufferedReader()?.readText() ?: "")
    }

    /** Registers a new account on the stand-in and returns its access and refresh tokens. */
    fun register(email: String, password: String = "secret1!"): Pair<String, String> {
        val (code, text) = call("POST", "/v2/register", JSONObject()
            .put("email", email).put("password", password).put("name", "Ana").put("last_name", "Lee")
            .put("zip_code", "Austin, TX").put("address", "Austin").put("state", "TX").put("country", "US")
            .put("lat", "30.2672").put("lng", "-97.7431").put("work_experience_level", "2")
            .put("login_type_flag", "1").put("relocate", "0").put("is_work_remotely", "1")
            .put("sources", org.json.JSONArray().put("JOB_SEARCH")).put("newsletter_flag", "1")
            .put("device_type", "android").put("areas_of_interest", org.json.JSONArray().put(7)))
        check(code in 200..299) { text }
        val token = JSONObject(text).getJSONObject("data").getJSONObject("token")
        return token.getString("access_token") to token.getString("refresh_token")
    }

    /** Stores a session in the app's preferences, as the log-in screen does. */
    fun storeSession(tokens: Pair<String, String>, onboardingStep: Int? = null) {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        val editor = prefs.edit().putBoolean("loggedIn", true).putString("userToken", tokens.first)
            .putString("refreshToken", tokens.second)
        onboardingStep?.let { editor.putInt("onboardingStep", it) }
        editor.apply()
    }

    /** Loads the account's profile into Utility.myUser, as the start does once a session is stored. */
    fun loadProfile(tokens: Pair<String, String>) {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        var loaded: Boolean? = null
        Utility.getUserProfile(tokens.first, tokens.second, prefs) { loaded = it }
        waitFor { loaded != null }
        check(loaded == true) { "profile not loaded" }
    }

    /** The account as the stand-in holds it. */
    fun me(token: String): JSONObject = JSONObject(call("GET", "/v2/users/me", token = token).second).getJSONObject("data")

    /** Lays a list out on a tall screen so that its rows are bound, and returns them. */
    fun rows(list: ViewGroup): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts a person sees in [view]: every shown TextView (buttons included) that has text.
     *  With [openLists], nested lists are laid out on the way so that all their rows count. */
    fun texts(view: View, openLists: Boolean = false): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return if (view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        if (openLists && view is RecyclerView) return rows(view).flatMap { texts(it, true) }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it), openLists) }
        return emptyList()
    }

    fun visibleTexts(activity: Activity) = texts(activity.window.decorView)
}
