/*
 * Holds the sound rules and a volume percent, defaulting to no rules and 50.
 */
package com.example.noti.notifications

data class SoundEventSettingsState(
    val rules: List<SoundEventRule> = emptyList(),
    val eventVolumeWhileTtsPercent: Int = 50
)
