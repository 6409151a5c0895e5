/*
 * Holds a score-change type label with its integer amount as one value.
 */
package com.dorbemex.jobflare.jobflare

data class ScoreChange(
    val type: String,
    val amount: Int
)
