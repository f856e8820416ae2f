/*
 * Holds one muted sender of a stream source, with its channel, display details and the time it was
 * muted.
 */
package com.example.noti.notifications

data class StreamSilencedUser(
    val id: String,
    val source: StreamTtsSource,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val secondaryLabel: String,
    val avatarUrl: String? = null,
    val mutedAtMillis: Long,
)
