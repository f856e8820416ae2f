/*
 * Holds an immutable snapshot of text-to-speech settings, with separate voice, rate and pitch for
 * notifications and for streams, plus switches for which stream events are read aloud.
 */
package com.example.noti.notifications

/**
 * Defaults leave speech off, with null voice names and rate and pitch at 1.0, and stream reading
 * covering chat and gifts but not joins.
 */
data class TtsSettingsState(
    val enabled: Boolean = false,
    val outputMode: TtsOutputMode = TtsOutputMode.BOTH,
    val priorityAudioEnabled: Boolean = false,
    val priorityAudioMode: TtsAudioPriorityMode = TtsAudioPriorityMode.DUCK,
    val priorityAudioVolumePercent: Int = 90,
    val notificationVoiceName: String? = null,
    val notificationSpeechRate: Float = 1.0f,
    val notificationPitch: Float = 1.0f,
    val streamVoiceName: String? = null,
    val streamSpeechRate: Float = 1.0f,
    val streamPitch: Float = 1.0f,
    val streamDonorModeEnabled: Boolean = false,
    val streamReadChat: Boolean = true,
    val streamReadGifts: Boolean = true,
    val streamReadJoins: Boolean = false
)
