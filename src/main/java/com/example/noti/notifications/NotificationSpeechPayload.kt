/*
 * Holds what buildSpeech returns: joined spoken text and sanitized sender.
 */
package com.example.noti.notifications

data class NotificationSpeechPayload(
    val senderLabel: String?,
    val spokenText: String
)
