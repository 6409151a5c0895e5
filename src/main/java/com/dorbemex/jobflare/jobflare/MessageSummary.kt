/*
 * Holds one conversation's summary. MessageDetails reads its companyImagePath, latestMessage and
 * time, and builds one for the welcome thread with ids "-1".
 */
package com.dorbemex.jobflare.jobflare

class MessageSummary (val isNew: Boolean,
                      val companyImagePath: String?,
                      val senderName: String,
                      val senderInfo: String,
                      val latestMessage: String,
                      val time: String,
                      val employeeID: String,
                      val companyID: String,
                      val jobID: Int?)
