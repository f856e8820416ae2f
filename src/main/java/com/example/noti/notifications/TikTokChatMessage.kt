/*
 * One received TikTok chat event with sender details and timestamp; avatar and gift fields are
 * optional, and kind defaults to chat.
 */
package com.example.noti.notifications

data class TikTokChatMessage(
    val id: String,
    val streamerUniqueId: String,
    val senderUniqueId: String,
    val senderDisplayName: String,
    val text: String,
    val atMillis: Long,
    val senderAvatarUrl: String? = null,
    val giftName: String? = null,
    val giftPictureUrl: String? = null,
    val giftRepeatCount: Int? = null,
    val kind: String = "chat",
)
