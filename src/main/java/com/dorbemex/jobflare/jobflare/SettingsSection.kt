/*
 * Lists four settings sections, Serializable so a value can go into a Bundle.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

enum class SettingsSection : Serializable{
    PersonalInfo,
    JobInfo,
    Notifications,
    About
}
