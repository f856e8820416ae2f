/*
 * Choices for other audio during speech: DUCK lowers it, MUTE silences it.
 */
package com.example.noti.notifications

enum class TtsAudioPriorityMode {
    DUCK,
    MUTE
}
