/*
 * Three progress states of a personality assessment, from not started to completed.
 */
package com.dorbemex.jobflare.jobflare

enum class PersonalityStatus {
    NotStarted,
    MissingAnswers,
    Completed
}
