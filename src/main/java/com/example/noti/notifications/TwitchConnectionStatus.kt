/*
 * Lists the five phases a Twitch chat connection can report.
 */
package com.example.noti.notifications

enum class TwitchConnectionStatus {
    IDLE,
    VALIDATING,
    CONNECTING,
    CONNECTED,
    ERROR
}
