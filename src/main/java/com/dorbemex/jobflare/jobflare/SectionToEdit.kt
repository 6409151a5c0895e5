/*
 * Lists the profile sections that can be chosen for editing; Serializable, so a value can be put
 * into an Intent or Bundle.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

enum class SectionToEdit: Serializable {
    Personal,
    Links,
    Experience,
    Education,
    Skills
}
