/*
 * Lists the developer data-source options, each with a lookup key, a Spanish label and a
 * description; fromKey maps a string back to one entry.
 */
package com.example.noti.notifications

enum class DeveloperDataSource(val key: String, val label: String, val description: String) {
    NOTIFICATIONS(
        key = "notifications",
        label = "Notificaciones sistema",
        description = "Lee el historial local de notificaciones del sistema."
    ),
    STREAMS(
        key = "streams",
        label = "Streams chat",
        description = "Lee mensajes locales de Twitch, Kick y TikTok en tiempo real."
    ),
    BOTH(
        key = "both",
        label = "Ambas",
        description = "Combina notificaciones del sistema y chats de streams al mismo tiempo."
    );

    companion object {
        fun fromKey(key: String?): DeveloperDataSource {
            // Trimming and lowercasing let " Streams " match STREAMS; a null or unknown key falls
            // back to NOTIFICATIONS.
            val normalized = key?.trim()?.lowercase()
            return entries.firstOrNull { it.key == normalized } ?: NOTIFICATIONS
        }
    }
}
