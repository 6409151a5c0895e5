/*
 * A named, numbered culture value whose ranking can change.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

data class Culture(val name: String, val id: Int, var ranking: Int) : Serializable {


}
