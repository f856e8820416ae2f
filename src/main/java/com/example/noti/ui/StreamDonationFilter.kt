/*
 * Defines the donation filter options, each pairing a display label with an optional
 * StreamTtsSource.
 */
package com.example.noti.ui

import com.example.noti.notifications.StreamTtsSource

internal enum class StreamDonationFilter(
    val label: String,
    val source: StreamTtsSource?,
) {
    /**
     * ALL is the only entry whose source is null.
     */
    ALL("Todos", null),
    TWITCH("Twitch", StreamTtsSource.TWITCH),
    KICK("Kick", StreamTtsSource.KICK),
    TIKTOK("TikTok", StreamTtsSource.TIKTOK),
}
