package com.example.noti.notifications

/**
 * Result of checking a token: owner login, ids, granted scopes and optional lifetime.
 */
internal data class TwitchTokenValidation(
    val login: String,
    val userId: String,
    val clientId: String,
    val scopes: List<String>,
    val expiresInSeconds: Int?
)
