/*
 * Holds the URI of the sound event being played, null by default.
 */
package com.example.noti.notifications

data class SoundEventPlaybackState(
    val activeSoundUri: String? = null,
)
