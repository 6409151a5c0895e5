/*
 * Groups a test session's ID and user ID with its recorded responses and skips, and can be
 * serialized.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable
import java.util.ArrayList

data class PersonalityTest (var sessionID: Int, var responses: ArrayList<PersonalityResponse>, var userID: String, var skips: ArrayList<PersonalitySkip>):
    Serializable
