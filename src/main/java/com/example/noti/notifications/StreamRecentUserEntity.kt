/*
 * Room row for one recent user, keyed by id; source is kept as plain text and avatarUrl has no
 * default.
 */
package com.example.noti.notifications

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stream_recent_users")
internal data class StreamRecentUserEntity(
    @PrimaryKey val id: String,
    val source: String,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val secondaryLabel: String,
    val avatarUrl: String?,
    val lastSeenAtMillis: Long,
)
