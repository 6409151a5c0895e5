/*
 * Labels where a user comes from: JobSearch or TestPrep.
 */
package com.dorbemex.jobflare.jobflare

enum class UserSource {
  JobSearch,
  TestPrep
}
