// Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-core). The stand-in's
// login answers without another activity, so no activity result is ever its own.
package com.facebook

import android.content.Intent

interface CallbackManager {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}
