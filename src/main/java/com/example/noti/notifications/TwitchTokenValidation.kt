package com.example.noti.notifications

/**
 * Private result of checking a token: owner login, ids, granted scopes and optional lifetime.
 */
private data class TwitchTokenValidation(
    val login: String,
    val userId: String,
    val clientId: String,
    val scopes: List<String>,
    val expiresInSeconds: Int?
)
