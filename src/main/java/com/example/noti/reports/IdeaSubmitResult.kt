/*
 * Outcome of an idea submission: success flag plus user-facing message text.
 */
package com.example.noti.reports

data class IdeaSubmitResult(
    val success: Boolean,
    val message: String
)
