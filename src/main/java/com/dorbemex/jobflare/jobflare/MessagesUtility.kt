/*
 * Fetches message data from the messages server, parses each response into shared lists on
 * Utility, and reports the outcome through a completion callback. getMessageSummaries fills
 * Utility.userMessageSummaries with one summary per conversation plus a local welcome entry.
 * getIndividualMessage fills Utility.userMessages with one conversation's messages, and
 * sendMessage posts a new message. Each request is asynchronous, so callers should read the shared
 * lists only after their completion reports success.
 */
package com.dorbemex.jobflare.jobflare

import android.content.SharedPreferences
import android.text.format.DateUtils
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object MessagesUtility {

    fun getMessageSummaries(prefs: SharedPreferences, completion: (success: Boolean) -> Unit) {

        var readDefaultMessage = prefs.getBoolean("defaultMessageRead", false)
        var unread = !readDefaultMessage
        // The welcome entry stays unread until the defaultMessageRead preference is true; its
        // image path is "default" and its contact and company IDs are "-1".
        val defaultMessage = MessageSummary(unread, "default", "JobFlare", "", "Welcome to JobFlare!", "", "-1", "-1", null)

        println("Getting message summaries")

        // The token comes from the in-memory user when one is loaded, otherwise from the stored
        // userToken preference, which is empty if absent.
        AndroidNetworking.get(Utility.messagesURL + "/messages")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer " + (Utility.myUser?.token ?: prefs.getString("userToken", "")))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    println(response)

                    // The list is replaced before data is checked, so a response without data
                    // leaves it empty while completion gets false; onError leaves the previous
                    // list untouched.
                    Utility.userMessageSummaries = mutableListOf()

                    if (response!!.has("data")) {
                        val data = response.get("data") as JSONArray

                        val messageCount = data.length()

                        // With an empty data array the loop runs zero times, so the list ends up
                        // holding only the welcome entry.
                        for (i in 0..messageCount - 1) {

                            val message = data.getJSONObject(i)

                            // is_read must be an Int: 0 means unread and any other value means
                            // read.
                            val unread = message.get("is_read") as Int == 0

                            val employee = message.get("employee") as JSONObject
                            val firstName = employee.get("f_name") as String
                            val lastName = employee.get("l_name") as String
                            val senderName = "$firstName $lastName"
                            val contactID = (employee.get("id") as Int).toString()

                            val company = message.get("company") as JSONObject
                            // as? only covers a JSON null or a non-string value; a missing key
                            // makes get throw a JSONException, so company, logo_path and id must
                            // be present even when null.
                            val companyName = company.get("company") as? String ?: ""
                            val imagePath = (company.get("logo_path") as? String)
                            val companyID = (company.get("id") as Int).toString()

                            // This is null when job_id is JSON null or not an Int.
                            val jobID = message.get("job_id") as? Int

                            val messageText = message.get("msg") as? String ?: ""

                            val time = message.get("created_at") as? String ?: ""
                            // created_at is read as GMT in the form yyyy-MM-dd HH:mm:ss and shown
                            // in the device time zone, as h:mm a when that instant falls today and
                            // as MMM d otherwise. For example, 14:05:00 today on a GMT device
                            // shows as 2:05 PM; an empty or malformed string makes parse throw.
                            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            format.timeZone = TimeZone.getTimeZone("Etc/GMT")
                            var displayFormat = SimpleDateFormat("h:mm a", Locale.US)
                            displayFormat.timeZone = TimeZone.getDefault()
                            val date = format.parse(time)
                            println("time string: $time")
                            println("original date format: $date")

                            //Only display date if not today
                            if (!DateUtils.isToday(date.time)) {
                                // The new format uses the device time zone by default, the same
                                // zone set on the time-of-day format above.
                                displayFormat = SimpleDateFormat("MMM d", Locale.US)
                            }

                            val formattedTime = displayFormat.format(date)
                            println("formatted date string: $formattedTime")

                            val messageSummary = MessageSummary(unread, imagePath, senderName, companyName, messageText, formattedTime, contactID, companyID, jobID)
                            Utility.userMessageSummaries.add(messageSummary)
                        }

                        // The welcome entry always comes last, after every server conversation.
                        Utility.userMessageSummaries.add(defaultMessage)

                        completion(true)

                    } else {
                        completion(false)
                    }
                }

                override fun onError(error: ANError?) {
                    println("Message summaries error")

                    // The failure is reported through Utility before completion(false) runs.
                    Utility.sendHandledErrorToBugsnag(error)

                    completion(false)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    println(error?.errorDetail)
                }
            })
    }

    /**
     * Fetches the conversation with employeeID. Completion gets the company's job_count, which is
     * 2 when company or job_count is absent or not an Int, or 0 on failure. Utility.myUser must be
     * set, because its token is read with !!.
     */
    fun getIndividualMessage(employeeID: String, completion: (success: Boolean, jobCount: Int) -> Unit) {

        println("Getting message")

        AndroidNetworking.get(Utility.messagesURL + "/messages/to/" + employeeID)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    println(response)

                    // Cleared before parsing, as the summary list is.
                    Utility.userMessages = arrayListOf()

                    if (response!!.has("data")) {

                        val data = response.get("data") as JSONObject

                        // company_id comes from the conversation, so every message in it shares
                        // the same company ID.
                        var companyID = (data.get("company_id") as Int).toString()

                        val company = (if (data.has("company")) data.get("company") else null) as? JSONObject
                        val jobCount = company?.get("job_count") as? Int ?: 2

                        val messages = data.get("messages") as JSONArray

                        val messageCount = messages.length()

                        for (i in 0..messageCount - 1) {

                            val message = messages.getJSONObject(i)

                            val employee = message.get("employee") as JSONObject
                            val senderName = employee.get("f_name") as String
                            val contactID = (employee.get("id") as Int).toString()

                            val messageText = message.get("msg") as String

                            // A sender of "player" marks a message written by this user; any other
                            // sender counts as received.
                            val sentByUser: Boolean = (message.get("sender") as String) == "player"

                            val time = message.get("created_at") as String

                            var hasApplied = message.get("is_job_applied") as? Boolean ?: false

                            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            format.timeZone = TimeZone.getTimeZone("Etc/GMT")
                            var displayFormat = SimpleDateFormat("h:mm a", Locale.US)
                            displayFormat.timeZone = TimeZone.getDefault()
                            val date = format.parse(time)

                            //Only display date if not today
                            if (!DateUtils.isToday(date.time)) {
                                displayFormat = SimpleDateFormat("MMM d", Locale.US)
                            }

                            val formattedTime = displayFormat.format(date)

                            // Messages without an Int msg_type_id are treated as type 1. Types 2
                            // and 4 carry a job object, and type 4 also carries a payload with
                            // salary and highlights. All other types keep the defaults below: job
                            // ID "-1", empty location and title, active true, and no pay or
                            // highlights.
                            val messageType = message.get("msg_type_id") as? Int ?: 1
                            var jobID= "-1"
                            var jobLocation = ""
                            var jobTitle = ""
                            var jobActive = true
                            var payUnit: String? = null
                            var payMin: String? = null
                            var payMax: String? = null
                            var highlights = mutableListOf<String?>()

                            if (messageType == 2 || messageType == 4) {

                                val job = message.get("job") as JSONObject
                                jobID = (job.get("id") as Int).toString()
                                jobLocation = job.get("location") as String
                                jobTitle = job.get("title") as String
                                // For job messages, a null or non-Boolean active counts as
                                // inactive, unlike the true default used for messages without a
                                // job.
                                jobActive = job.get("active") as? Boolean ?: false

                                if (messageType == 4) {
                                    val payload = message.get("payload") as JSONObject

                                    if (payload.has("salary")) {
                                        val salary = payload.get("salary") as JSONObject

                                        // Each salary field stays null when its key is absent or
                                        // its value is not a string.
                                        if (salary.has("unit")) {
                                            payUnit = salary.get("unit") as? String
                                        }

                                        if (salary.has("min")) {
                                            payMin = salary.get("min") as? String
                                        }

                                        if (salary.has("max")) {
                                            payMax = salary.get("max") as? String
                                        }
                                    }

                                    if (payload.has("highlights")) {
                                        var highlightsArr = payload.get("highlights") as? JSONArray ?: JSONArray()

                                        val num = highlightsArr.length()

                                        for (j in 0..num - 1) {

                                            // A non-string entry adds null, so highlights keeps
                                            // one element per array position.
                                            val highlight = highlightsArr.get(j) as? String

                                            highlights.add(highlight)
                                        }

                                    }

                                }
                            }


                            val newMessage = Message(senderName, messageText, sentByUser, formattedTime, contactID, companyID, jobID, jobLocation, jobTitle, messageType, hasApplied, payUnit, payMin, payMax, highlights, jobActive)

                            Utility.userMessages.add(newMessage)
                        }

                        // This runs only after every message has been parsed and added.
                        completion(true, jobCount)

                    } else {
                        completion(false, 0)
                    }
                }

                override fun onError(error: ANError?) {
                    println("Messages error")

                    Utility.sendHandledErrorToBugsnag(error)

                    completion(false, 0)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    println(error?.errorDetail)
                }
            })

    }

    /**
     * Posts message as the msg form field to the conversation with employeeID; Utility.myUser must
     * be set. Any successful response counts as sent without its body being read, and
     * Utility.userMessages is not updated here.
     */
    fun sendMessage(employeeID: String, message: String, completion: (success: Boolean) -> Unit) {

        AndroidNetworking.post(Utility.messagesURL + "/messages/to/" + employeeID)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer " + Utility.myUser!!.token)
            .addBodyParameter("msg", message)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    println(response)

                    completion(true)
                }

                override fun onError(error: ANError?) {
                    println("Send message error")

                    Utility.sendHandledErrorToBugsnag(error)

                    completion(false)
                    println(error?.errorCode)
                    println(error?.errorBody)
                    println(error?.errorDetail)
                }
            })

    }

    var recentApplyCompanyID: Int = 0

}
