/*
 * Holds a task's name and whether it has been completed.
 */
package com.dorbemex.jobflare.jobflare

data class Task(val taskName: String, val isCompleted: Boolean)
