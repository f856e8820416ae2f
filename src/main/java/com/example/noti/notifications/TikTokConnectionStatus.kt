/*
 * Connection lifecycle states held in TikTokChatState.status, which starts at IDLE.
 */
package com.example.noti.notifications

enum class TikTokConnectionStatus {
    IDLE,
    CONNECTING,
    CONNECTED,
    ERROR,
}
