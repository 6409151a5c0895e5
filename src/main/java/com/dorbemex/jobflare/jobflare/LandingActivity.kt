package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONException
import org.json.JSONObject

/**
 * The e-mail form opened from LoginSignupActivity: extra "existingUser" true logs in, false (or no
 * extra, as when SignupActivity comes back here) signs up. Facebook works in both modes. A
 * finished log-in goes through SplashActivity, whose routing picks onboarding or main.
 */
class LandingActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var callbackManager: CallbackManager
    private var existingUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        Utility.prefs = prefs

        existingUser = intent.getBooleanExtra("existingUser", false)
        val title = if (existingUser) "Log in" else "Sign up"
        findViewById<TextView>(R.id.landing_title).text = title
        findViewById<Button>(R.id.landing_main_button).text = title

        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                socialLogin(result.accessToken.token)
            }

            override fun onCancel() {
                setBusy(false)
            }

            override fun onError(error: FacebookException) {
                setBusy(false)
                showError("We couldn't log you in with Facebook. Please try again.")
            }
        })

        findViewById<Button>(R.id.landing_main_button).setOnClickListener { submit() }
        findViewById<Button>(R.id.landing_facebook_button).setOnClickListener {
            hideError()
            setBusy(true)
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
        }
        findViewById<TextView>(R.id.landing_back_button).setOnClickListener { onBackPressed() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook login screen answers here.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back always lands on LoginSignupActivity, also when this screen was opened again from the
     * sign-up wizard (CLEAR_TOP drops the wizard as well).
     */
    override fun onBackPressed() {
        val intent = Intent(this, LoginSignupActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Nothing is sent while a field is empty or the e-mail is malformed.
     */
    private fun submit() {
        hideError()
        val email = findViewById<EditText>(R.id.landing_email).text.toString().trim()
        val password = findViewById<EditText>(R.id.landing_password).text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            showError("Please enter your email and password.")
            return
        }
        if (!Utility.isValidEmail(email)) {
            showError("Please enter a valid email address.")
            return
        }
        if (existingUser) {
            login(email, password)
        } else {
            signUp(email, password)
        }
    }

    private fun login(email: String, password: String) {
        setBusy(true)
        AndroidNetworking.post(Utility.apiURL + "/v2/login")
            .addJSONObjectBody(JSONObject().put("email", email).put("password", password))
            .addHeaders("Content-Type", "application/json")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    setBusy(false)
                    val data = response?.optJSONObject("data")
                    if (data != null && storeSession(data, "Email")) {
                        goToSplash()
                    } else {
                        showError(description(response))
                    }
                }

                override fun onError(anError: ANError?) {
                    // Wrong credentials (401) are the user's mistake, not an app error.
                    if (anError?.errorCode != 401) Utility.sendHandledErrorToBugsnag(anError)
                    setBusy(false)
                    showError(errorMessage(anError))
                }
            })
    }

    /**
     * Same password rule as a new password in SettingsEdit. The account itself is created by
     * SignupActivity at its last step.
     */
    private fun signUp(email: String, password: String) {
        if (!SettingsEdit.validatePassword(password)) {
            showError("Your password needs at least 6 characters, including a number or symbol.")
            return
        }
        Utility.socialObject = null
        prefs.edit().putString("LoginInfo", "Email").apply()
        val intent = Intent(this, SignupActivity::class.java)
            .putExtra("email", email)
            .putExtra("password", password)
        startActivity(intent)
        // SignupActivity opens a new LandingActivity when the user backs out of its first page.
        finish()
    }

    private fun socialLogin(facebookToken: String) {
        setBusy(true)
        AndroidNetworking.post(Utility.apiURL + "/v2/social-login")
            .addJSONObjectBody(JSONObject().put("provider", "facebook").put("access_token", facebookToken))
            .addHeaders("Content-Type", "application/json")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    setBusy(false)
                    val data = response?.optJSONObject("data")
                    if (data == null) {
                        showError(description(response))
                    } else if (data.optBoolean("profile_complete", false)) {
                        if (storeSession(data, "Facebook")) goToSplash() else showError(GENERIC_ERROR)
                    } else {
                        startSocialSignup(data)
                    }
                }

                override fun onError(anError: ANError?) {
                    Utility.sendHandledErrorToBugsnag(anError)
                    setBusy(false)
                    showError(errorMessage(anError))
                }
            })
    }

    /**
     * A new Facebook account finishes its profile in SignupActivity, which reads
     * Utility.socialObject ("user" with "email", "token" with both tokens) and posts to
     * /v2/users/{myUser's id} with the social access token.
     */
    private fun startSocialSignup(data: JSONObject) {
        val user = data.optJSONObject("user")
        val token = data.optJSONObject("token")
        if (user == null || token == null || !token.has("access_token") || !token.has("refresh_token")) {
            showError(GENERIC_ERROR)
            return
        }
        Utility.socialObject = JSONObject().put("user", user).put("token", token)
        // A half-made profile may lack keys Profile requires; SignupActivity then falls back to
        // user id 0.
        Utility.myUser = readUser(data, token)
        // SignupActivity does not write these; settings read LoginInfo to spot social accounts.
        prefs.edit()
            .putString("LoginInfo", "Facebook")
            .putString("userEmail", textOf(user, "email"))
            .apply()
        val intent = Intent(this, SignupActivity::class.java)
            .putExtra("isSocial", true)
            .putExtra("email", textOf(user, "email"))
            .putExtra("firstName", textOf(user, "name"))
            .putExtra("lastName", textOf(user, "last_name"))
        startActivity(intent)
        finish()
    }

    /**
     * Keeps the session of a finished log-in: Utility.myUser and the prefs Splash and the rest of
     * the app read. False when the answer lacks the tokens or a readable user.
     */
    private fun storeSession(data: JSONObject, loginInfo: String): Boolean {
        val token = data.optJSONObject("token") ?: return false
        if (!token.has("access_token") || !token.has("refresh_token")) return false
        val user = readUser(data, token) ?: return false
        Utility.myUser = user
        prefs.edit()
            .putBoolean("loggedIn", true)
            .putString("userToken", user.token)
            .putString("refreshToken", user.refreshToken)
            .putString("userEmail", user.userProfile.email)
            .putString("LoginInfo", loginInfo)
            .apply()
        return true
    }

    /**
     * The user of a log-in answer, or null when Profile cannot read it (it throws on missing keys).
     */
    private fun readUser(data: JSONObject, token: JSONObject): User? {
        return try {
            User(data, token.getString("access_token"), token.getString("refresh_token"))
        } catch (e: JSONException) {
            null
        } catch (e: ClassCastException) {
            null
        }
    }

    /**
     * Splash checks the stored session again and routes to onboarding or main; the log-in screens
     * are cleared from the back stack.
     */
    private fun goToSplash() {
        val intent = Intent(this, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * The server explains a refusal in {"message":{"description":"..."}}.
     */
    private fun description(body: JSONObject?): String {
        val text = body?.optJSONObject("message")?.optString("description", "") ?: ""
        return if (text != "") text else GENERIC_ERROR
    }

    private fun errorMessage(anError: ANError?): String {
        val body = anError?.errorBody ?: return GENERIC_ERROR
        return try {
            description(JSONObject(body))
        } catch (e: JSONException) {
            GENERIC_ERROR
        }
    }

    /**
     * JSON null and a missing key both give "".
     */
    private fun textOf(obj: JSONObject, key: String): String {
        return if (obj.isNull(key)) "" else obj.optString(key, "")
    }

    private fun setBusy(busy: Boolean) {
        findViewById<Button>(R.id.landing_main_button).isEnabled = !busy
        findViewById<Button>(R.id.landing_facebook_button).isEnabled = !busy
    }

    private fun showError(text: String) {
        val errorText = findViewById<TextView>(R.id.landing_error_text)
        errorText.text = text
        errorText.visibility = View.VISIBLE
    }

    private fun hideError() {
        findViewById<TextView>(R.id.landing_error_text).visibility = View.GONE
    }

    companion object {
        private const val GENERIC_ERROR = "Something went wrong. Please check your connection and try again."
    }
}
