/*
 * Three screen modes: all, advanced only, or silence only.
 */
package com.example.noti.ui

enum class NotificationPremiumScreenMode {
    ALL,
    ADVANCED_ONLY,
    SILENCE_ONLY
}
