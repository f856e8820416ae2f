/*
 * Immutable record of a recently seen channel sender: display labels, an optional avatar and a
 * last-seen time.
 */
package com.example.noti.notifications

data class StreamRecentUser(
    val id: String,
    val source: StreamTtsSource,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val secondaryLabel: String,
    val avatarUrl: String? = null,
    val lastSeenAtMillis: Long,
)
