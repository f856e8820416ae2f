/*
 * Plain data for one ignore rule: optional package, sender, notification and message keys, a
 * reason, and an optional expiry time.
 */
package com.example.noti.notifications

data class NotificationIgnoreRule(
    val id: String,
    val packageName: String?,
    val senderKey: String?,
    val senderLabel: String?,
    val notificationKey: String?,
    val messageKey: String?,
    val reason: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long?,
    val pinned: Boolean,
    val manual: Boolean,
)
