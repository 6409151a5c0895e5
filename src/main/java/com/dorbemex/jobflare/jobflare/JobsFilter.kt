/*
 * Job list filter choices: all jobs, favorites, or applied ones.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

enum class JobsFilter : Serializable {

    All,
    Favorites,
    Applied
}
