/*
 * Parts of a stream item, each with a lookup key and a Spanish label; fromKey trims and lowercases
 * its input and returns null when nothing matches.
 */
package com.example.noti.notifications

import java.util.Locale

enum class StreamReadPart(val key: String, val label: String) {
    SOURCE("source", "Origen"),
    SENDER("sender", "Usuario"),
    MESSAGE("message", "Mensaje");

    companion object {
        fun fromKey(key: String?): StreamReadPart? {
            return values().firstOrNull { it.key == key?.trim()?.lowercase(Locale.getDefault()) }
        }
    }
}
