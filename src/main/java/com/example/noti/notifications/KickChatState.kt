/*
 * Immutable snapshot of a Kick chat session: tokens, channel identifiers, reconnect flag,
 * connection status with its user-facing message, and received messages. Every field has a
 * default, so KickChatState() is an idle state with empty strings, no token expiry and no
 * messages.
 */
package com.example.noti.notifications

data class KickChatState(
    val accessToken: String = "",
    val refreshToken: String = "",
    val channelSlug: String = "",
    val broadcasterUserId: String = "",
    val sessionId: String = "",
    val lastChannelHint: String = "",
    val autoReconnectEnabled: Boolean = false,
    val tokenScopes: List<String> = emptyList(),
    val tokenExpiresInSeconds: Int? = null,
    val pendingAuthState: String? = null,
    val status: KickConnectionStatus = KickConnectionStatus.IDLE,
    val statusMessage: String = "Inicia sesión con Kick para recibir el chat de tu canal.",
    val connectedChannel: String? = null,
    val messages: List<KickChatMessage> = emptyList(),
)
