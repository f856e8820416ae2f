/*
 * Holds a signed-in user's tokens and profile; isExpired treats the exact expiry millisecond as
 * already expired.
 */
package com.example.noti.auth

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
    val userId: String,
    val email: String,
    val displayName: String
) {
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean = nowMillis >= expiresAtMillis
}
