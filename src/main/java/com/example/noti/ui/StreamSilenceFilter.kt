/*
 * Defines the silence filter options with display labels; ALL carries a null source and each other
 * entry carries one platform.
 */
package com.example.noti.ui

import com.example.noti.notifications.StreamTtsSource

internal enum class StreamSilenceFilter(val label: String, val source: StreamTtsSource?) {
    ALL("Todos", null),
    TWITCH("Twitch", StreamTtsSource.TWITCH),
    KICK("Kick", StreamTtsSource.KICK),
    TIKTOK("TikTok", StreamTtsSource.TIKTOK),
}
