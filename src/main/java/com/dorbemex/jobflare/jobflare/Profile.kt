/*
 * Builds a user profile from a JSON object that either wraps the user fields in a "user" object or
 * holds them directly, and that may spell keys in camelCase or snake_case. All work happens in the
 * init block: for each field it checks one spelling with has and falls back to the other, then
 * casts the raw value to the Kotlin type. Nested arrays become the AreaOfInterest, CultureItem and
 * UserSource lists. A required key missing in both spellings makes JSONObject.get throw, and a
 * value of another type makes a cast throw, so construction fails. Only relocate, experienceLevel,
 * address, country, state and sources may be absent.
 */
package com.dorbemex.jobflare.jobflare

import org.json.JSONArray
import org.json.JSONObject

class Profile(dict: JSONObject) {
    var address: String = ""
    var country: String = ""
    var state: String = ""
    var sources: ArrayList<UserSource> = arrayListOf()
    var strID: String = ""
    var email: String = ""
    var name: String = ""
    var lastName: String = ""
    var allowAPNS: Int = 0
    var dailyJobAlerts: Int = 0
    var newsletter: Int = 0
    var totalGames: Int = 0
    var achievementScore: String = ""
    /**
     * These three keep their defaults only when their keys are absent; when a key is present the
     * init block overwrites the default.
     */
    var remoteWork: Int? = 0
    var relocate: Int? = 0
    var abilityScore: Int? = null
    var experienceLevel: Int? = 0
    var areasOfInterest: ArrayList<AreaOfInterest> = arrayListOf()
    var mentalScore: Float? = null
    var verbalScore: Float? = null
    var mathScore: Float? = null
    var allowSearch: Int = 0
    var allowGeneralPush: Int = 0
    var allowMessagePush: Int = 0
    var allowMessageEmail: Int = 0
    var referralCode: String = ""
    /**
     * Null only before init finishes; the init block always sets it to true or false.
     */
    var showJFIToCompanies: Boolean? = null
    private var apnsToken: String  = ""
    var cultureRankings:ArrayList<CultureItem> = arrayListOf()

    init {
        var userDict = dict

        // Unwraps a response-style object; without this, every lookup below would miss the nested
        // user fields.
        if(dict.has("user")) {
            userDict = dict.get("user") as JSONObject
        }

        // The id arrives as a JSON integer and is stored as text, for example 42 -> "42".
        this.strID = if (userDict.has("strID")) (userDict.get("strID") as Int).toString() else (userDict.get("id") as Int).toString()
        this.email = userDict.get("email") as String
        this.name = userDict.get("name") as String
        // The snake_case value is read with a safe cast, so a JSON null or non-string becomes an
        // empty name. A missing key still throws.
        this.lastName = if (userDict.has("lastName")) userDict.get("lastName") as String else (userDict.get("last_name") as? String ?: "")
        // These four prefer the camelCase key. The block at the remoteWork line and the four allow
        // fields further down test the snake_case key first instead.
        this.allowAPNS = if (userDict.has("allowAPNS")) userDict.get("allowAPNS") as Int else userDict.get("allow_apns") as Int
        this.dailyJobAlerts = if (userDict.has("dailyJobAlerts")) userDict.get("dailyJobAlerts") as Int else userDict.get("job_alerts_flag") as Int
        this.newsletter = if (userDict.has("newsletter")) userDict.get("newsletter") as Int else userDict.get("newsletter_flag") as Int
        this.totalGames = if (userDict.has("totalGames")) userDict.get("totalGames") as Int else userDict.get("total_games") as Int
        this.remoteWork = if (userDict.has("is_work_remotely")) userDict.get("is_work_remotely") as Int else userDict.get("remoteWork") as Int
        // Relocate is optional. A present but non-integer value, including JSON null, becomes 0.
        if (userDict.has("relocate")) {
            this.relocate = userDict["relocate"] as? Int ?: 0
        }
        this.achievementScore = if (userDict.has("achievementScore")) {
            userDict.get("achievementScore") as String
        } else {
            // A numeric star count is turned into text, for example Int 3 -> "3" and Double 4.5 ->
            // "4.5"; any other type must already be a String.
            val stars = userDict.get("stars")
            when (stars) {
                is Float -> stars.toString()
                is Double -> stars.toString()
                is Int -> stars.toString()
                else -> {
                    stars as String
                }
            }
        }
        // A decimal score is truncated toward zero, for example 7.9 -> 7.
        this.abilityScore = if (userDict.has("abilityScore")) {
            userDict.get("abilityScore") as Int
        } else {
            val abilityScore = userDict.get("ability_score")
            when (abilityScore) {
                is Number -> abilityScore.toInt()
                else -> {
                    abilityScore as Int
                }
            }
        }

        // Entries are collected into a fresh list that then replaces the field. Each entry must be
        // an object with an integer id and a string name.
        val areasOfInterestTemp = ArrayList<AreaOfInterest>()
        val areasOfInterest = if (userDict.has("arrAreasOfInterest")) {
            userDict.get("arrAreasOfInterest") as JSONArray
        } else {
            userDict.get("areas_of_interest") as JSONArray
        }
        for (i in 0 until areasOfInterest.length()) {
            val areaDict = areasOfInterest.get(i) as JSONObject
            areasOfInterestTemp.add(AreaOfInterest(areaDict.get("id") as Int, areaDict.get("name") as String))
        }
        this.areasOfInterest = areasOfInterestTemp

        this.mentalScore = if (userDict.has("mentalScore")) {
            // The camelCase value must already be a Float. A numeric snake_case value is widened,
            // for example 80 -> 80.0.
            userDict.get("mentalScore") as Float
        } else {
            // The snake_case value may be any Number, so an integer or a decimal is accepted here.
            when (val mentalScore = userDict.get("mental_score")) {
                is Number -> mentalScore.toFloat()
                else -> {
                    (mentalScore as Int).toFloat()
                }
            }
        }
        this.verbalScore = if (userDict.has("verbalScore")) {
            userDict.get("verbalScore") as Float
        } else {
            when (val verbalScore = userDict.get("verbal_score")) {
                is Number -> verbalScore.toFloat()
                else -> {
                    (verbalScore as Int).toFloat()
                }
            }
        }
        this.mathScore = if (userDict.has("mathScore")) {
            userDict.get("mathScore") as Float
        } else {
            when (val mathScore = userDict.get("math_score")) {
                is Number -> mathScore.toFloat()
                else -> {
                    (mathScore as Int).toFloat()
                }
            }
        }
        this.allowSearch = if (userDict.has("is_job_searchable")) userDict.get("is_job_searchable") as Int else userDict.get("allowSearch") as Int
        this.allowGeneralPush = if (userDict.has("is_push_general")) userDict.get("is_push_general") as Int else userDict.get("allowGeneralPush") as Int
        this.allowMessagePush = if (userDict.has("is_push_new_messages")) userDict.get("is_push_new_messages") as Int else userDict.get("allowMessagePush") as Int
        this.allowMessageEmail = if (userDict.has("is_email_new_messages")) userDict.get("is_email_new_messages") as Int else userDict.get("allowMessageEmail") as Int
        // A JSON null or non-string referral code becomes an empty string, but the key itself must
        // be present.
        this.referralCode = if (userDict.get("referral_code") is String) userDict.get("referral_code") as String else ""

        // The safe cast turns JSON null or a non-integer into null, which then compares unequal to
        // 1.
        val showJFI = userDict.get("is_show_employers_jfi") as? Int

        // Only the exact value 1 means true. For example 0, 2 or null all give false.
        this.showJFIToCompanies = showJFI == 1

        // The camelCase key wins when both exist. If neither exists, the default of 0 stays.
        if (userDict.has("experienceLevel")) {
            this.experienceLevel = userDict["experienceLevel"] as? Int ?: 0
        } else if (userDict.has("work_experience_level")) {
            this.experienceLevel = userDict["work_experience_level"] as? Int ?: 0
        }
        // Address, country and state are optional. A present but non-string value becomes an empty
        // string.
        if (userDict.has("address")) {
            this.address = userDict["address"] as? String ?: ""
        }
        if (userDict.has("country")) {
            this.country = userDict["country"] as? String ?: ""
        }
        if (userDict.has("state")) {
            this.state = userDict["state"] as? String ?: ""
        }

        // The camelCase spelling is checked first. In either spelling a non-string value, such as
        // JSON null, gives an empty token.
        this.apnsToken = if (userDict.has("apnsToken")) {
            if (userDict.get("apnsToken") is String) userDict.get("apnsToken") as String else ""
        } else {
            if (userDict.get("apns_token") is String) userDict.get("apns_token") as String else ""
        }

        val cultureRankingsTemp  = ArrayList<CultureItem>()
        val cultureRankings = if (userDict.has("cultureRankings")) {
            userDict.get("cultureRankings") as JSONArray
        } else {
            userDict.get("cultures") as JSONArray
        }

        // Each culture entry must be a JSON object; the CultureItem constructor does the parsing.
        for (i in 0 until cultureRankings.length()) {
            cultureRankingsTemp.add(CultureItem(cultureRankings.get(i) as JSONObject))
        }
        this.cultureRankings = cultureRankingsTemp

        if(userDict.has("sources")) {
            val sources = userDict.get("sources") as JSONArray
            for (i in 0 until sources.length()) {
                // Entries that are not objects are skipped instead of failing the whole profile.
                val source = sources.get(i) as? JSONObject;
                source?.let {
                    // The name is compared against the two known tokens; any other name is
                    // ignored. A repeated entry is added again, so the list can hold duplicates.
                    when (source.get("name")) {
                        "JOB_SEARCH" -> {
                            this.sources.add(
                                UserSource.JobSearch
                            )
                        }
                        "TEST_PREP" -> {
                            this.sources.add(
                                UserSource.TestPrep
                            )
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
