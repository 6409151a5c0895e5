/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Each incoming message is tracked in
 * Mixpanel; its "click_action" link then either refreshes an open MessageDetails conversation, is
 * queued in Utility.deepLink and Utility.queuedMessage while a game activity is in front, or is
 * shown as a top Flashbar banner over the activity that GlobalApplication reports as active.
 * Tapping the banner passes the link to MainActivity through handleDeeplink, and dismissing it
 * clears Utility.deepLink. onNewToken stores the token in two preference files and uploads it when
 * a user token is in memory. The handlers depend on onCreate having set prefs and mixpanel.
 */
package com.dorbemex.jobflare.jobflare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat
import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

class MyFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Created in onCreate; records the received and tapped notification events.
     */
    private lateinit var mixpanel: MixpanelAPI
    /**
     * The "jobFlare" preferences: read for loggedIn and userToken, and written with device_token
     * on token refresh.
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("jobFlare", Context.MODE_PRIVATE)
        mixpanel = MixpanelAPI.getInstance(applicationContext, Utility.mixpanelToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        println("Remote message received")

        println("Remote message: Link: ${message.data["click_action"]} Text: ${message.notification?.title}")

        val props = JSONObject()
            .put("Message", message.notification?.title)
            .put("Deeplink", message.data["click_action"])

        mixpanel.track("Received Notification", props)

        // A message without a click_action link is only tracked; nothing is shown or queued.
        message.data["click_action"]?.let { link ->

            println("Deeplink: $link")

            // Holds the simple class name of the active activity, or stays null when none is
            // active; null makes the messages branch drop the link and the company branch queue
            // it.
            var lastActivity: String? = null
            val currentActivity = (application as GlobalApplication).activeActivity

            currentActivity?.run {
                lastActivity = this.javaClass.simpleName
            }

            // Tested before "company", so a link containing both words takes this branch.
            if(link.contains("messages")) {

                if (lastActivity == "MessageDetails") {

                    val activity = currentActivity as MessageDetails

                    val split = link.split("/")
                    if (split.size > 5) {
                        val employeeId = split[5]

                        // Only a message for the conversation already open reloads it; any other
                        // message arriving on this screen gets no banner.
                        if (employeeId == activity.employeeID) {

                            // On success, the reloaded list is read from Utility.userMessages, the
                            // screen is redrawn and the device vibrates for 300 ms.
                            MessagesUtility.getIndividualMessage(employeeId) { success, jobCount ->
                                if (success) {

                                    activity.messages = Utility.userMessages
                                    activity.refreshData()

                                    val vibrator =
                                        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vibrator.vibrate(
                                            VibrationEffect.createOneShot(
                                                300,
                                                VibrationEffect.DEFAULT_AMPLITUDE
                                            )
                                        )
                                    } else {
                                        //deprecated in API 26
                                        vibrator.vibrate(300)
                                    }
                                }
                            }


                        }
                    }


                } else if(lastActivity != null && message.notification?.title != null) {

                    // While one of these activities is in front, no banner is shown; the link and
                    // title are held in Utility instead.
                    if(arrayListOf(
                            "RobotGame",
                            "WordsGame",
                            "WeighGame",
                            "ExpertGame",
                            "MumbleGame",
                            "InfruitionGame"
                        ).contains(lastActivity)) {

                        Utility.deepLink = link
                        // The title was checked non-null in the enclosing condition.
                        Utility.queuedMessage = message.notification!!.title!!


                    } else {
                        // The banner appears only for a logged-in user with a non-empty stored
                        // userToken; otherwise the message is dropped.
                        val loggedIn = prefs.getBoolean("loggedIn", false)

                        if (loggedIn) {

                            val userToken = prefs.getString("userToken", "")

                            if (userToken != "") {

                                Utility.deepLink = link

                                // currentActivity is non-null here because lastActivity was set
                                // from it.
                                showNotification(
                                    currentActivity!!,
                                    message.notification!!.title!!,
                                    link
                                )

                            }
                        }
                    }
                }

            } else if(link.contains("company")) {
                println("Company notification")
                // Unlike the messages branch, this branch has no login check, a null title becomes
                // "", and having no active activity queues the link instead of dropping it.
                if(!arrayListOf("RobotGame",
                "WordsGame",
                "WeighGame",
                "ExpertGame",
                "MumbleGame",
                "InfruitionGame").contains(lastActivity) && lastActivity != null) {

                    showNotification(currentActivity!!, message.notification?.title ?: "", link)

                } else {

                    Utility.deepLink = link
                    Utility.queuedMessage = message.notification?.title ?: ""

                }
            }
        }
    }

    /**
     * Shows a five-second Flashbar at the top of current. A tap records an event, opens the link
     * and dismisses the bar, and onDismissed resets Utility.deepLink to "".
     */
    private fun showNotification(current: Activity, text: String, link: String) {

        // Firebase calls onMessageReceived off the main thread, and the bar must be built and
        // shown on the UI thread.
        runOnUiThread {
            Flashbar.Builder(current)
                .gravity(Flashbar.Gravity.TOP)
                .duration(5000)
                .castShadow(true, 10)
                .title("JobFlare")
                .titleColorRes(R.color.black)
                .titleSizeInSp(16f)
                .message(text)
                .messageColorRes(R.color.black)
                .messageSizeInSp(16f)
                .showIcon()
                .icon(R.drawable.message_tab_sel)
                .iconColorFilter(ContextCompat.getColor(applicationContext, R.color.deepSpace))
                .iconAnimation(
                    FlashAnim.with(this)
                        .animateIcon()
                        .pulse(1f, 0.85f)
                        .duration(750)
                )
                .backgroundDrawable(R.drawable.white_rounded_rectangle)
                .vibrateOn(Flashbar.Vibration.SHOW)
                .listenBarTaps(object : Flashbar.OnTapListener {
                    override fun onTap(flashbar: Flashbar) {

                        mixpanel.track("Notification Tapped")

                        handleDeeplink(link, current)
                        flashbar.dismiss()
                    }
                })
                .enterAnimation(
                    FlashAnim.with(current)
                        .animateBar()
                        .duration(700)
                        .alpha()
                        .overshoot()
                )
                .exitAnimation(
                    FlashAnim.with(current)
                        .animateBar()
                        .duration(400)
                        .alpha()
                        .accelerateDecelerate()
                )
                .barDismissListener(object : Flashbar.OnBarDismissListener {
                    override fun onDismissing(bar: Flashbar, isSwiped: Boolean) {
                    }

                    override fun onDismissProgress(bar: Flashbar, progress: Float) {}
                    override fun onDismissed(
                        bar: Flashbar,
                        event: Flashbar.DismissEvent
                    ) {
                        Utility.deepLink = ""


                    }
                })
                .build()
                .show()

        }
    }

    /**
     * The link goes both into Utility.deepLink and into the intent data. FLAG_ACTIVITY_NEW_TASK is
     * needed because startActivity is called on the service's context, not on an activity.
     */
    fun handleDeeplink(link: String, current: Activity?) {

        println("Handling deeplink")

        Utility.deepLink = link
        val intent = Intent(current, MainActivity::class.java)
        intent.data = Uri.parse(link)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    /**
     * The token is written to key "fb" of the "_" preferences and to device_token in prefs. It is
     * posted to the server only when a user with a token is loaded, and the path falls back to id
     * "0" when the profile id is missing.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        println("newToken $token")
        getSharedPreferences("_", Context.MODE_PRIVATE)
            .edit().putString("fb", token).apply()
        prefs.edit().putString("device_token", token).apply()

        if (Utility.myUser?.token != null) {

            AndroidNetworking.post("${Utility.apiURL}/v2/users/${Utility.myUser?.userProfile?.strID ?: "0"}")
                .addHeaders("Content-Type", "application/json")
                .addHeaders("Authorization", "Bearer ${Utility.myUser?.token ?: prefs.getString("userToken", "")}")
                .addBodyParameter("device_token", token)
                .addBodyParameter("device_type", "android")
                .build()
                .getAsJSONObject(object: JSONObjectRequestListener{

                    // The outcome is only printed; a failed upload is not retried here.
                    override fun onResponse(response: JSONObject?) {
                        println("Token success $token")
                    }

                    override fun onError(anError: ANError?) {
                        println(anError?.localizedMessage)
                    }

                })
        }

    }


}
