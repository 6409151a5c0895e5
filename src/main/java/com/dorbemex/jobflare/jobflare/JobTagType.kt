/*
 * Kinds of tag a job can show in its tag grid.
 */
package com.dorbemex.jobflare.jobflare

enum class JobTagType {
    Salary,
    Level,
    Type
}
