/*
 * Immutable job listing record holding posting details, company data, optional salary bounds and
 * per-user flags; being Serializable, it can be put whole into an Intent extra or Bundle.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class Job(
        val isActive: Boolean,
        val title: String,
        val location: String,
        val isFlareified: Boolean,
        val applied: Boolean,
        val isRemote: Boolean,
        val isFav: Boolean,
        val description: String,
        val jobID: Int,
        val url: String,
        val logoPath: String,
        val companyID: Int,
        val companyName: String?,
        val salaryMin: Int?,
        val salaryMax: Int?,
        val applicationType: Int
) : Serializable
