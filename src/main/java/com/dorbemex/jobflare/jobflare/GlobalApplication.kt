package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.app.Application
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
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
        // The screens call Bugsnag directly; reports are kept local (no stage is set to deliver).
        Bugsnag.init(this, Configuration(BUGSNAG_KEY).apply {
            releaseStage = "local"
            setNotifyReleaseStages(arrayOf("production"))
            autoCaptureSessions = false
            enableExceptionHandler = false
            detectAnrs = false
            detectNdkCrashes = false
        })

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

private const val BUGSNAG_KEY = "00000000000000000000000000000000"
