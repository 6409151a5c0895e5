/*
 * Serializable record of one answer: which question, the response, time taken, timestamp and
 * views.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class PersonalityResponse(
    var timeTaken: Int,
    var questionID: Int,
    var createdAt: String,
    var response: String,
    var timesSeen: Int
) : Serializable
