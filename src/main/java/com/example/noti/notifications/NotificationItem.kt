/*
 * Holds one captured notification: optional texts, PNG bytes for avatar and preview, a media
 * reference, reply ability, posting time and user replies.
 */
package com.example.noti.notifications

/**
 * The generated equals and hashCode compare the ByteArray fields by reference, so copies with
 * equal image bytes in different arrays are unequal.
 */
data class NotificationItem(
    val id: String,
    val key: String,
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
    val userReplies: List<UserReply> = emptyList(),
)
