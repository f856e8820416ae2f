/*
 * Lists the supported streaming platforms, each with a display label.
 */
package com.example.noti.notifications

enum class StreamTtsSource(val label: String) {
    TWITCH("Twitch"),
    KICK("Kick"),
    TIKTOK("TikTok"),
}
