package com.example.noti.notifications

/**
 * Private at top level, so it is visible only inside this file.
 */
private data class ParsedIrcLine(
    val tags: Map<String, String>,
    val prefix: String?,
    val command: String,
    val params: List<String>,
    val trailing: String?,
)
