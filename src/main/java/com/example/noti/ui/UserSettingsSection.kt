/*
 * Lists the four user settings sections, in declaration order.
 */
package com.example.noti.ui

enum class UserSettingsSection {
    ACCOUNT,
    TTS,
    ADVANCED,
    BUTTONS
}
