/*
 * Enumerates parts of a notification that can be read aloud, each with a stored key and a Spanish
 * label.
 */
package com.example.noti.notifications

import java.util.Locale

enum class NotificationReadPart(
    val key: String,
    val label: String,
) {
    APP("app", "App"),
    TITLE("title", "Título"),
    SENDER("sender", "Usuario"),
    MESSAGE("message", "Mensaje");

    companion object {
        fun fromKey(key: String?): NotificationReadPart? {
            // The key is trimmed and lowercased with Locale.ROOT before matching. A null or
            // unknown key yields null.
            return entries.firstOrNull { it.key == key?.trim()?.lowercase(Locale.ROOT) }
        }
    }
}
