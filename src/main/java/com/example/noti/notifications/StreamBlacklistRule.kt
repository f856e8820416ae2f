/*
 * Blacklist term plus flags choosing the fields it is matched against: by default the message
 * only, not the source or sender.
 */
package com.example.noti.notifications

data class StreamBlacklistRule(
    val id: String,
    val term: String,
    val matchSource: Boolean = false,
    val matchSender: Boolean = false,
    val matchMessage: Boolean = true,
    val createdAtMillis: Long
)
