/*
 * Holds one chat entry; kind defaults to "chat", and giftLabel is optional.
 */
package com.example.noti.notifications

data class TwitchChatMessage(
    val id: String,
    val channel: String,
    val senderLogin: String,
    val senderDisplayName: String,
    val text: String,
    val colorHex: String?,
    val atMillis: Long,
    val kind: String = "chat",
    val giftLabel: String? = null
)
