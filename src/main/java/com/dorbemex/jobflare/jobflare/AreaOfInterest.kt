/*
 * Holds an area of interest's id and name as a Serializable value.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class AreaOfInterest(val id: Int, val name: String) : Serializable
