package com.example.noti.notifications

/**
 * Keys use the enum constant name such as "TWITCH", not its label.
 */
internal fun defaultStreamProfiles(): Map<String, StreamSpeechFormatProfile> =
    StreamTtsSource.entries.associate { source -> source.name to StreamSpeechFormatProfile(source) }
