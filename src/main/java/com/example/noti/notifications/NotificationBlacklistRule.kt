/*
 * Plain data for one blacklist term, with flags choosing which fields it applies to; by default
 * only the message.
 */
package com.example.noti.notifications

data class NotificationBlacklistRule(
    val id: String,
    val term: String,
    val matchApp: Boolean = false,
    val matchTitle: Boolean = false,
    val matchSender: Boolean = false,
    val matchMessage: Boolean = true,
    val createdAtMillis: Long,
)
