/*
 * Immutable snapshot of a TikTok live chat session; defaults describe an idle connection with
 * empty ids, no messages and a prompt for the username.
 */
package com.example.noti.notifications

data class TikTokChatState(
    val uniqueId: String = "",
    val lastUniqueIdHint: String = "",
    val roomId: String = "",
    val autoReconnectEnabled: Boolean = false,
    val latestJoinText: String? = null,
    val status: TikTokConnectionStatus = TikTokConnectionStatus.IDLE,
    val statusMessage: String = "Escribe el usuario de TikTok que está en vivo para leer su chat.",
    val messages: List<TikTokChatMessage> = emptyList(),
)
