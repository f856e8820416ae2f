/*
 * Room row for a muted sender, with the same fields as StreamSilencedUser but with source stored
 * as a String.
 */
package com.example.noti.notifications

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are unique by id, and avatarUrl has no default, so callers must pass it explicitly, even
 * when null.
 */
@Entity(tableName = "stream_silenced_users")
data class StreamSilencedUserEntity(
    @PrimaryKey val id: String,
    val source: String,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val secondaryLabel: String,
    val avatarUrl: String?,
    val mutedAtMillis: Long,
)
