package com.example.noti.notifications

/**
 * One IRC line split by TwitchChatStore's parser.
 */
internal data class ParsedIrcLine(
    val tags: Map<String, String>,
    val prefix: String?,
    val command: String,
    val params: List<String>,
    val trailing: String?,
)
