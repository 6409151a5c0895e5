/*
 * Holds one company's profile, including its benefits, culture photos and optional social links,
 * as a Serializable data class whose favorite flag alone can change.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class Company(
        val isActive: Boolean, val name: String, val isTrial: Boolean,
        var isFavorite: Boolean, val logoPath: String, val employeeCount: Int,
        val site: String, val about: String, val benefits: ArrayList<Benefit>,
        val photoPaths: ArrayList<CulturePhoto>, val companyID: Int,
        val liLink: String?, val instaLink: String?, val twitterLink: String?) : Serializable {


}
