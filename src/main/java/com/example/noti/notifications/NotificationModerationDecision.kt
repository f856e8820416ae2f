/*
 * Moderation outcome: whether to speak and store, plus an optional reason and block expiry.
 */
package com.example.noti.notifications

data class NotificationModerationDecision(
    val allowTts: Boolean,
    val allowStorage: Boolean,
    val reason: String? = null,
    val blockedUntilMillis: Long? = null,
)
