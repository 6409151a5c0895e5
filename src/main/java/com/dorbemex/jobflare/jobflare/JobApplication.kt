/*
 * Builds a user profile from a server JSON reply, copying the email, the nested user's names,
 * contact details, skills, education level and up to two jobs into mutable fields. Required values
 * are cast directly and throw when mistyped, while optional ones fall back to null or empty
 * defaults.
 */
package com.dorbemex.jobflare.jobflare

import org.json.JSONArray
import org.json.JSONObject

class JobApplication {

    var isCurrent1: Boolean? = false
    var isCurrent2: Boolean? = false

    /**
     * contactEmail and firstName have no default, so the constructor must assign them; a
     * non-string "email" or user "name" throws ClassCastException.
     */
    var contactEmail: String
    var firstName: String?
    var lastName: String? = null
    var skills = ""
    var mobileNumber: String? = null
    var linkedIn: String? = null
    var personalSite: String? = null
    var educationLevel: Int? = null
    var companyName1: String? = null
    var jobTitle1: String? = null
    var startDate1: String? = null
    var endDate1: String? = null

    var companyName2: String? = null
    var jobTitle2: String? = null
    var startDate2: String? = null
    var endDate2: String? = null

    constructor(data: JSONObject) {
        // there is no need for us to get an ID from the data
        // we always use the current userProfile ID

        // user is a JSONObject
        val user = data.get("user") as JSONObject
        contactEmail = data.get("email") as String
        firstName = user.get("name") as String




        // Optional values use as?, so a JSON null or another type leaves the field at its default;
        // the key itself must still exist, because get throws JSONException when it is missing.
        val lastNameValue = user.get("last_name") as? String
        if (lastNameValue != null) {
            lastName = lastNameValue
        }

        // this is our skills column
        val skillsValue = data.get("field1") as? String
        if (skillsValue != null) {
            skills = skillsValue
        }

        val mobileNumberValue = data.get("mobile") as? String
        if (mobileNumberValue != null) {
            mobileNumber = mobileNumberValue
        }

        val linkedInValue = data.get("linkedin") as? String
        if (linkedInValue != null) {
            linkedIn = linkedInValue
        }

        val personalSiteValue = data.get("url") as? String
        if (personalSiteValue != null) {
            personalSite = personalSiteValue
        }

        val educationLevelValue = data.get("education_lvl") as? Int
        if (educationLevelValue != null) {
            educationLevel = educationLevelValue
        }

        // check if data contains a "jobs" list
        if (data.get("jobs") is JSONArray) {
            val jobs = data.get("jobs") as JSONArray

            // this is the current job
            if (jobs.length() > 0) {
                val job1 = jobs[0] as JSONObject

                companyName1 = (job1.get("company_name") as? String) ?: ""
                jobTitle1 = (job1.get("job_title") as? String) ?: ""
                // True only when is_current is the integer 1: 1 gives true, while 0 or a boolean
                // gives false.
                isCurrent1 = (job1.get("is_current") as? Int) == 1
                startDate1 = (job1.get("date_from") as? String) ?: ""
                endDate1 = (job1.get("date_to") as? String) ?: ""
            }

            // this is the most recent past position
            if (jobs.length() > 1) {
                val job2 = jobs[1] as JSONObject

                companyName2 = (job2.get("company_name") as? String) ?: ""
                jobTitle2 = (job2.get("job_title") as? String) ?: ""
                // Here is_current counts only as a JSON boolean: true gives true, while 1 or
                // anything else gives false.
                isCurrent2 = (job2.get("is_current") as? Boolean) ?: false
                startDate2 = (job2.get("date_from") as? String) ?: ""
                endDate2 = (job2.get("date_to") as? String) ?: ""
            }
        }
    }
}
