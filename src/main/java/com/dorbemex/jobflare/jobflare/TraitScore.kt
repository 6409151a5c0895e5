/*
 * Pairs a trait name with an integer score. It is Serializable and gets data-class equality.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class TraitScore(var name: String, var score: Int) : Serializable
