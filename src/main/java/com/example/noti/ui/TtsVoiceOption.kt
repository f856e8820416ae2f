/*
 * Holds a TTS voice name paired with a separate label string.
 */
package com.example.noti.ui

data class TtsVoiceOption(
    val name: String,
    val label: String,
)
