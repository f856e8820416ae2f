package com.example.noti.ui

enum class BlacklistSettingsSubsection(val label: String) {
    NOTIFICATIONS("Notificaciones"),
    STREAMS("Streams"),
}
