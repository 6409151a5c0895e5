// Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-core). The stand-in's tokens
// read "fb:" + the e-mail of LoginManager.standInAccount and never expire.
package com.facebook

class AccessToken(val token: String) {

    val isExpired: Boolean
        get() = false

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}
