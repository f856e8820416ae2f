/*
 * Outcome of a report submission: a success flag and a message.
 */
package com.example.noti.reports

data class ReportSubmitResult(
    val success: Boolean,
    val message: String
)
