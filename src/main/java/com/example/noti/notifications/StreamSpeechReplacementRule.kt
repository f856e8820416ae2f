/*
 * Holds one per-source replacement: the trigger phrases locate the span to swap for
 * replacementText, and the two separators join it to the surrounding text.
 */
package com.example.noti.notifications

data class StreamSpeechReplacementRule(
    val id: String,
    val name: String,
    val source: StreamTtsSource,
    val triggerPhrases: List<String>,
    val replacementText: String,
    val prefixSeparator: NotificationSpeechSeparator = NotificationSpeechSeparator.PERIOD,
    val suffixSeparator: NotificationSpeechSeparator = NotificationSpeechSeparator.PERIOD,
    val enabled: Boolean,
    val createdAtMillis: Long
)
