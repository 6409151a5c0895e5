// Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login). No Facebook screen
// opens: a log-in succeeds at once (posted to the main thread) as standInAccount, whose token
// "fb:<e-mail>" the back-end stand-in accepts at /v2/social-login.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginManager private constructor() {

    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        Handler(Looper.getMainLooper()).post {
            val token = AccessToken("fb:$standInAccount")
            AccessToken.setCurrentAccessToken(token)
            callback?.onSuccess(LoginResult(token))
        }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        /** The e-mail address the stand-in logs in as. */
        @JvmStatic
        var standInAccount = "facebook.user@example.com"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
