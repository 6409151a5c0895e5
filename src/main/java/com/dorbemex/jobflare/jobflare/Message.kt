/*
 * Carries one chat entry with its sender, job, salary and status fields; applied is the only field
 * that can change after construction.
 */
package com.dorbemex.jobflare.jobflare

/**
 * MessageDetails builds messages with messageType values 1, 99 and 100.
 */
class Message (val senderName: String,
                    val messageText: String,
                    val sentByUser: Boolean,
                    val time: String,
                    val employeeID: String,
                    val companyID: String,
                    val jobID: String,
                    val jobLocation: String,
                    val jobTitle: String,
                    val messageType: Int,
               var applied: Boolean,
                    val salaryUnit: String? = null,
                    val salaryMin: String? = null,
                    val salaryMax: String? = null,
                    val highlights: List<String?> = ArrayList(),
                    val active: Boolean)
