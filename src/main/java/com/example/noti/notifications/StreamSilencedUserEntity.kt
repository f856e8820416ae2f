package com.example.noti.notifications

/**
 * Storage form of a silenced sender: source is kept as a String, and avatarUrl has no default so
 * every field is given explicitly.
 */
data class StreamSilencedUserEntity(
    val id: String,
    val source: String,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val secondaryLabel: String,
    val avatarUrl: String?,
    val mutedAtMillis: Long,
)
