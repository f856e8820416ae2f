package com.example.noti.notifications

import android.util.Base64

class UserReplyConverters {

    /**
     * Format is "atMillis,base64text" joined by ';', for example 1700,aGk=;1800,b2s=. A null or
     * empty list gives "".
     */
    fun fromReplies(replies: List<UserReply>?): String =
        if (replies.isNullOrEmpty()) "" else replies.joinToString(separator = ";") { reply ->
            // Codificar texto en Base64 evita que caracteres como ';' o ',' en la respuesta
            // del usuario rompan el formato de serialización/deserialización.
            val encodedText = Base64.encodeToString(reply.text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            "${reply.atMillis},$encodedText"
        }

    /**
     * Inverse of fromReplies. Null, blank or malformed input yields an empty list or skips bad
     * entries rather than throwing.
     */
    fun toReplies(encoded: String?): List<UserReply> = encoded
        ?.trim()
        .orEmpty()
        .takeIf { it.isNotBlank() }
        ?.split(";")
        ?.mapNotNull { entry ->
            val separator = entry.indexOf(',')
            // Requires digits before the first comma and text after it. An empty reply encodes to
            // nothing after the comma and is dropped here.
            if (separator <= 0 || separator >= entry.lastIndex) return@mapNotNull null
            val at = entry.substring(0, separator).toLongOrNull() ?: return@mapNotNull null
            // Las entradas cuyo texto no es Base64 válido se descartan.
            val encodedText = entry.substring(separator + 1)
            // Invalid Base64 throws, so the entry becomes null and is skipped.
            val text = try {
                String(Base64.decode(encodedText, Base64.NO_WRAP), Charsets.UTF_8)
            } catch (e: Exception) {
                null
            } ?: return@mapNotNull null
            UserReply(text = text, atMillis = at)
        }
        .orEmpty()
}
