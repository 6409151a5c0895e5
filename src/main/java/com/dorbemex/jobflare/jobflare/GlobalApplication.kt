package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.androidnetworking.AndroidNetworking
import io.paperdb.Paper

/**
 * Sets up the app-wide configuration and libraries, and tracks the activity in front so a push
 * can update an open conversation.
 *
 * Bugsnag and Adjust are not started: this build has no keys for them
 * (Utility.sendHandledErrorToBugsnag is then a no-op).
 */
class GlobalApplication : Application() {

    /**
     * The resumed activity, or null while none is in front.
     */
    var activeActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()

        Utility.apiURL = getString(R.string.api_url)
        Utility.messagesURL = getString(R.string.messages_url)

        Paper.init(this)
        AndroidNetworking.initialize(applicationContext)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                activeActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                if (activeActivity === activity) activeActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
