package com.dorbemex.jobflare.jobflare

import java.io.Serializable

/**
 * Serializable count of how many times a question was skipped.
 */
data class PersonalitySkip (
    var questionID: Int,
    var numberOfSkips: Int
) : Serializable
