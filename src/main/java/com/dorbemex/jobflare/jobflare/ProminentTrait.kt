package com.dorbemex.jobflare.jobflare

import java.io.Serializable

/**
 * Serializable so instances can be put into a Bundle or Intent extra. Every field is a String.
 */
data class ProminentTrait(
    // Developer-readable name
    var name: String,
    // Player-readable name
    var publicName: String,
    // Player-readable description of what this trait means in the workplace
    var description: String,
    // Suggested action to strengthen trait
    var devSuggestion: String
) : Serializable
