/*
 * Serializable record pairing a personality question's ID and text with its view count.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class PersonalityQuestion (
    var questionID: Int,
    var text: String,
    var timesSeen: Int
) : Serializable
