/*
 * Holds one reply's text and millisecond timestamp; UserReplyConverters serializes lists of these.
 */
package com.example.noti.notifications

data class UserReply(
    val text: String,
    val atMillis: Long
)
