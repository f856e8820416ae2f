/*
 * Room row for the notification_history table, read and written by NotificationHistoryDao. Rows
 * are grouped by dayEpoch and sorted by postedAtMillis.
 */
package com.example.noti.notifications

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key is id, not key, so rows with the same key but different ids are stored
 * separately.
 */
@Entity(tableName = "notification_history")
data class NotificationHistoryEntity(
    @PrimaryKey val id: String,
    val key: String,
    val dayEpoch: Long,
    val packageName: String,
    val title: String?,
    val sender: String?,
    val text: String?,
    val avatarPng: ByteArray?,
    val previewImagePng: ByteArray?,
    val mediaMimeType: String?,
    val mediaUri: String?,
    val canReply: Boolean,
    val isRedacted: Boolean,
    val postedAtMillis: Long,
    val userRepliesEncoded: String,
)
