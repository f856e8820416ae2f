/*
 * Holds an immutable snapshot of a Twitch chat session: tokens, channel and resolved identity,
 * scopes and token lifetime, connection status with its user-facing message, and chat messages.
 */
package com.example.noti.notifications

/**
 * Every field has a default, so a no-argument instance describes a signed-out, idle session.
 */
data class TwitchChatState(
    val clientId: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val channelName: String = "",
    val resolvedLogin: String = "",
    val lastLoginHint: String = "",
    val resolvedUserId: String = "",
    val resolvedClientId: String = "",
    val autoReconnectEnabled: Boolean = false,
    val tokenScopes: List<String> = emptyList(),
    val tokenExpiresInSeconds: Int? = null,
    val pendingAuthState: String? = null,
    val status: TwitchConnectionStatus = TwitchConnectionStatus.IDLE,
    val statusMessage: String = "Inicia sesión con Twitch para recibir el chat de tu canal.",
    val connectedChannel: String? = null,
    val messages: List<TwitchChatMessage> = emptyList()
)
