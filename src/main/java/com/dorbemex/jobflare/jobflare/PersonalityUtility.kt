/*
 * Talks to the personality test endpoints of the API and holds the questions of the current
 * session. getTestSession opens a session and refills the shared questionList, sendResponses posts
 * answers under that session ID, and getResults reads the status and first result, caching the
 * result in Utility.personalityResults. checkForPersonality sits in front of getResults and
 * persists a finished test in Paper storage. Every request reads Utility.myUser's token with !!,
 * so a user must be loaded first; replies reach callers through completion callbacks, except in
 * showOrHideJFI, which only updates the local profile.
 */
package com.dorbemex.jobflare.jobflare

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import io.paperdb.Paper
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

object PersonalityUtility {
    /**
     * Replaced as a whole by each getTestSession reply that carries a questions array; a reply
     * without one leaves it as it was, so it may still hold an earlier session's questions.
     */
    var questionList: ArrayList<PersonalityQuestion> = ArrayList()

    /**
     * The result handed on is always Utility.personalityResults, so when the reply has no
     * non-empty data array, or the request fails, the caller gets whatever was cached before,
     * possibly null.
     */
    fun getResults(completion: (PersonalityStatus, PersonalityResult?) -> Unit) {
        val request = AndroidNetworking.get(Utility.apiURL + "/v2/epp/results")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer ${Utility.myUser!!.token}")
            .build()

        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                println("Results response $response")
                // A missing status, or any string other than the three matched below, leaves
                // NotStarted; for example {"status":"completed","data":[{...}]} gives Completed
                // with a result built from that first object.
                var status = PersonalityStatus.NotStarted
                if (response?.has("status") == true) {
                    when (response["status"] as? String) {
                        "missing_answers" -> status = PersonalityStatus.MissingAnswers
                        "completed" -> status = PersonalityStatus.Completed
                        "no_scores_found" -> status = PersonalityStatus.NotStarted
                    }
                }
                if (response?.has("data") == true) {
                    if (response["data"] as? JSONArray != null) {
                        val results: JSONArray = response["data"] as JSONArray
                        if (results.length() > 0) {
                            // Only the first element of data is parsed and later ones are ignored;
                            // the cache is overwritten before completion runs.
                            Utility.personalityResults = PersonalityResult(results.getJSONObject(0))
                            completion(status, Utility.personalityResults)
                        } else {
                            completion(status, Utility.personalityResults)
                        }
                    } else {
                        completion(status, Utility.personalityResults)
                    }
                } else {
                    completion(status, Utility.personalityResults)
                }
            }
            override fun onError(error: ANError?) {
                println("EPP Results error")
                println(error?.errorCode)
                println(error?.errorBody)
                println(error?.errorDetail)
                // A failed request is reported as NotStarted, so callers can't tell a network
                // error from a user who hasn't begun.
                completion(PersonalityStatus.NotStarted, Utility.personalityResults)
            }
        })
    }

    fun checkForPersonality(completion: (Boolean) -> Unit) {
        // Once a finished test is stored, it is returned without contacting the server again.
        if (Paper.book().contains("hasPersonalityResult")) {
            completion(Paper.book().read("hasPersonalityResult") as Boolean)
        } else {
            // Without a token or a finished test nothing is cached, so a later call still queries
            // the server.
            if (Utility.myUser?.token != null) {
                getResults() { status: PersonalityStatus, result: PersonalityResult? ->
                    if (status == PersonalityStatus.Completed) Paper.book().write("hasPersonalityResult", true)
                    // The result object isn't used here; only the status decides the answer.
                    completion(status == PersonalityStatus.Completed)
                }
            } else {
                completion(false)
            }
        }
    }

    /**
     * Passes the new session ID, or null when the reply lacks a data object or an integer
     * session_id, or the request fails. On success questionList is refilled before completion
     * runs, so callers should read the questions inside the callback.
     */
    fun getTestSession(completion: (Int?) -> Unit) {
        val request = AndroidNetworking.post(Utility.apiURL + "/v2/epp/getSession")
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer ${Utility.myUser!!.token}")
            .build()

        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                println("Session id response $response")
                if (response?.has("data") == true) {
                    if (response["data"] as? JSONObject != null) {
                        val data: JSONObject = response["data"] as JSONObject
                        var sessionID: Int = 0
                        // as? Int accepts only a number that org.json parsed as an Int; a quoted
                        // "12" or a value too large for Int ends here with null, and questionList
                        // is then left untouched.
                        if (data.opt("session_id") as? Int != null) {
                            sessionID = data["session_id"] as Int
                        } else {
                            completion(null)
                            return
                        }
                        var questionsArray: JSONArray
                        if (data.opt("questions") as? JSONArray != null) {
                            questionsArray = data["questions"] as JSONArray
                            val questions: ArrayList<PersonalityQuestion> = ArrayList()
                            for (i in 0 until questionsArray.length()) {
                                val question: JSONObject = questionsArray.getJSONObject(i)
                                // An entry missing oda_id gets ID 0 and one missing text gets an
                                // empty string, so malformed entries are kept rather than skipped.
                                questions.add(
                                    PersonalityQuestion(
                                        question.opt("oda_id") as? Int ?: 0,
                                        question.opt("text") as? String ?: "",
                                        1
                                    )
                                )
                            }
                            questionList = questions
                            println("Questions obtained ${questionList.size}")
                        }
                        // Reached even when no questions array came back, so a valid session ID
                        // doesn't guarantee that questionList belongs to this session.
                        completion(sessionID)
                    } else {
                        completion(null)
                    }
                } else {
                    completion(null)
                }
            }
            override fun onError(error: ANError?) {
                println("EPP Session error")
                Utility.sendHandledErrorToBugsnag(error)
                println(error?.errorCode)
                println(error?.errorBody)
                println(error?.errorDetail)
                completion(null)
            }
        })
    }

    /**
     * The boolean tells whether the request succeeded; the Int is the server's saved_answers
     * count, or 0 when the reply doesn't carry it as an integer.
     */
    fun sendResponses(
        responses: ArrayList<PersonalityResponse>,
        sessionID: Int,
        completion: (Boolean, Int?) -> Unit
    ) {
        val requestData = JSONObject()
            .put("session_id", sessionID.toString())
        val userAnswers = JSONArray()
        // Each response becomes one object in user_answers, in list order; an empty list sends an
        // empty array.
        for (response in responses) {
            userAnswers.put(
                JSONObject()
                    .put("time_taken", response.timeTaken)
                    .put("epp_question_oda_id", response.questionID)
                    .put("created_at", response.createdAt)
                    .put("answer", response.response)
                    .put("times_seen", response.timesSeen)
            )
        }
        requestData.put("user_answers", userAnswers)

        val request = AndroidNetworking.post(Utility.apiURL + "/v2/epp/storeAnswers")
            .addJSONObjectBody(requestData)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer ${Utility.myUser!!.token}")
            .build()

        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                println(response)
                // Any successful reply counts as success, whatever its shape; only onError passes
                // false.
                if (response?.has("data") == true) {
                    if (response["data"] as? JSONObject != null) {
                        val data: JSONObject = response["data"] as JSONObject
                        // Value is unused; a missing nested key gives null
                        data.opt("data")
                        if (data.opt("saved_answers") as? Int != null) {
                            completion(true, data["saved_answers"] as Int)
                        } else {
                            completion(true,0)
                        }
                    } else {
                        completion(true,0)
                    }
                } else {
                    completion(true,0)
                }
            }
            override fun onError(error: ANError?) {
                println("EPP Send error")
                Utility.sendHandledErrorToBugsnag(error)
                println(error?.errorCode)
                println(error?.errorBody)
                println(error?.errorDetail)
                completion(false,0)
            }
        })
    }

    /**
     * Sends the is_show_employers_jfi flag for the current user and mirrors it in the local
     * profile after a successful reply. No callback is taken, so a failure is only logged and
     * reported, and the local flag stays as it was.
     */
    fun showOrHideJFI(show: Boolean) {
        val requestData = JSONObject()
            .put("is_show_employers_jfi", show)
            .put("_method", "PUT")

        // With no loaded profile the path uses "0" as the user ID.
        val request = AndroidNetworking.post(Utility.apiURL + "/v2/users/${Utility.myUser?.userProfile?.strID ?: "0"}")
            .addJSONObjectBody(requestData)
            .addHeaders("Content-Type", "application/json")
            .addHeaders("Authorization", "Bearer ${Utility.myUser!!.token}")
            .build()

        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                println(response)
                // Set from the argument rather than from the reply, on any successful response.
                Utility.myUser?.userProfile?.showJFIToCompanies = show
            }
            override fun onError(error: ANError?) {
                println("JFI error")
                Utility.sendHandledErrorToBugsnag(error)
                println(error?.errorCode)
                println(error?.errorBody)
                println(error?.errorDetail)
            }
        })
    }

    /**
     * Maps a trait name to its low and high scale labels, e.g. "Extroversion" gives
     * ("Introverted", "Extroverted"). Matching is exact and case-sensitive; any other name gives
     * two empty strings.
     */
    fun getScaleLabels(trait: String): Pair<String, String> {
        return when(trait) {
            "Cooperativeness" -> Pair("Independent","Accommodating")
            "Conscientiousness" -> Pair("Laid-Back","Self-Disciplined")
            "Extroversion" -> Pair("Introverted","Extroverted")
            "Assertiveness" -> Pair("Deferential","Dominant")
            "Openness" -> Pair("Traditional","Experimental")
            "Competitiveness" -> Pair("Relaxed","Competitive")
            else -> Pair("","")
        }
    }

    /**
     * Picks a drawable by exact label match; several labels share one image, e.g. "Competitive"
     * and "Moderately Competitive" both give ambitious. Unknown labels return 0, which Android
     * never uses as a resource ID, so callers must check for it before loading an image.
     */
    fun getTraitIcon(trait: String): Int {
        return when(trait) {
            "Introverted" -> R.drawable.introverted
            "Aggressive" -> R.drawable.independent
            "Assertive" -> R.drawable.bold
            "Independent, Aggressive" -> R.drawable.independent
            "Extroverted" -> R.drawable.outgoing
            "Moderate Openness to Experience" -> R.drawable.explorative
            "Accommodating" -> R.drawable.considerate
            "Conscientious" -> R.drawable.thoughtful
            "Competitive" -> R.drawable.ambitious
            "Independent" -> R.drawable.independent
            "Cooperative" -> R.drawable.collaboration
            "Moderately Assertive" -> R.drawable.self_assured
            "Moderately Conscientious" -> R.drawable.thoughtful
            "Conventional" -> R.drawable.traditional
            "Ambiverted" -> R.drawable.ambiverted
            "Moderately Competitive" -> R.drawable.ambitious
            "Intellectually Curious" -> R.drawable.innovative
            else -> 0
        }
    }
}
