/*
 * Selects which sources may be spoken; each check is true for its own single mode and for BOTH.
 */
package com.example.noti.notifications

enum class TtsOutputMode {
    NOTIFICATIONS_ONLY,
    STREAMS_ONLY,
    BOTH;

    fun allowsNotifications(): Boolean = this == NOTIFICATIONS_ONLY || this == BOTH

    fun allowsStreams(): Boolean = this == STREAMS_ONLY || this == BOTH
}
