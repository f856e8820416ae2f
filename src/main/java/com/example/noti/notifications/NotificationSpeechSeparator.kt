package com.example.noti.notifications

import java.util.Locale

enum class NotificationSpeechSeparator(
    val key: String,
    val label: String,
    val joiner: String,
) {
    PERIOD("period", "Punto", ". "),
    COMMA("comma", "Coma", ", "),
    SPACE("space", "Espacio", " "),
    ;

    companion object {
        fun fromKey(key: String?): NotificationSpeechSeparator? {
            // Trims and lowercases the key in the root locale, whatever the device's; a null or
            // unknown key gives null.
            return values().firstOrNull { separator -> separator.key == key?.trim()?.lowercase(Locale.ROOT) }
        }
    }
}
