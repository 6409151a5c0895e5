/*
 * Holds a month index and a year as a single comparable value.
 */
package com.dorbemex.jobflare.jobflare

data class MonthIndexYear(val monthIndex: Int, val year: Int) {
}
