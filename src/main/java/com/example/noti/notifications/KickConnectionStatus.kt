/*
 * Five connection states: idle, authorizing, connecting, connected and error.
 */
package com.example.noti.notifications

enum class KickConnectionStatus {
    IDLE,
    AUTHORIZING,
    CONNECTING,
    CONNECTED,
    ERROR,
}
