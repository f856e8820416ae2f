/*
 * Outcomes a stream mute or unmute request can report.
 */
package com.example.noti.notifications

enum class StreamMuteActionResult {
    MUTED,
    UNMUTED,
    ALREADY_MUTED,
    FREE_CHANNEL_LIMIT_REACHED,
    FREE_USER_LIMIT_REACHED,
    INVALID
}
