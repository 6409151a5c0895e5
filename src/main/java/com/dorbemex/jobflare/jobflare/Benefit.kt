package com.dorbemex.jobflare.jobflare

import java.io.Serializable

/**
 * One company benefit. icon is a drawable resource id chosen by JobsUtility from the benefit's
 * key. Serializable because Company, which holds a list of these, travels in Intents.
 */
data class Benefit(val name: String, val icon: Int) : Serializable
