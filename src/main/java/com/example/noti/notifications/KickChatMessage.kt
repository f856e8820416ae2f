/*
 * Immutable record of one chat message: channel, sender, text, millisecond timestamp and optional
 * avatar URL.
 */
package com.example.noti.notifications

data class KickChatMessage(
    val id: String,
    val channelSlug: String,
    val senderChannelSlug: String,
    val senderDisplayName: String,
    val text: String,
    val atMillis: Long,
    val senderAvatarUrl: String? = null,
)
