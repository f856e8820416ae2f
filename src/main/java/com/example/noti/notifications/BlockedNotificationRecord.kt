/*
 * Holds one blocked notification: source package, optional sender and preview, reason, block time,
 * optional block end time and pin flag.
 */
package com.example.noti.notifications

data class BlockedNotificationRecord(
    val id: String,
    val packageName: String,
    val senderLabel: String?,
    val messagePreview: String?,
    val reason: String,
    val atMillis: Long,
    val blockedUntilMillis: Long?,
    val pinned: Boolean
)
