/*
 * Pairs a distance value with the name of the next star.
 */
package com.dorbemex.jobflare.jobflare

data class NextLevel(
    val distance: Int,
    val nextStar: String
)
