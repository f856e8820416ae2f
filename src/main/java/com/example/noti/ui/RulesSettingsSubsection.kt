package com.example.noti.ui

enum class RulesSettingsSubsection(val label: String) {
    NOTIFICATIONS("Notificaciones"),
    STREAMS("Streams"),
}
