/*
 * Carries one job listing's display and status data; it is Serializable, and only applied and
 * isFav can change after construction.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class JobSummary(
        val title: String,
        val location:String,
        var applied:Boolean,
        val jobID: Int,
        val isNew:Boolean,
        val companyName: String,
        val companyID:Int,
        val isScraped:Boolean,
        var isFav:Boolean,
        val logoURL:String,
        val active:Boolean) : Serializable
