/*
 * Pairs a photo's file path with the ID of its company.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class CulturePhoto(val companyId: Int, val filePath: String) : Serializable {


}
