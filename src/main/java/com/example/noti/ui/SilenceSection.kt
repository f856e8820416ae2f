package com.example.noti.ui

enum class SilenceSection(val label: String) {
    NOTIFICATIONS("Notificaciones"),
    STREAMS("Streams"),
}
