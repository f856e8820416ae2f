/*
 * Holds one speech replacement rule: its trigger phrases, replacement text, the separators around
 * it, an optional package and enablement.
 */
package com.example.noti.notifications

data class NotificationSpeechReplacementRule(
    val id: String,
    val name: String,
    val packageName: String?,
    val triggerPhrases: List<String>,
    val replacementText: String,
    val prefixSeparator: NotificationSpeechSeparator = NotificationSpeechSeparator.PERIOD,
    val suffixSeparator: NotificationSpeechSeparator = NotificationSpeechSeparator.PERIOD,
    val enabled: Boolean,
    val createdAtMillis: Long,
)
