/*
 * Lists the three streaming platforms, each with its display label.
 */
package com.example.noti.ui

enum class StreamPlatform(val label: String) {
    Twitch("Twitch"),
    Kick("Kick"),
    TikTok("TikTok"),
}
