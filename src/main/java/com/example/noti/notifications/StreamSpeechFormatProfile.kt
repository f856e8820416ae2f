/*
 * Per-source settings for turning a stream message into speech: which parts are read, in what
 * order, with which prefixes, and how long.
 */
package com.example.noti.notifications

/**
 * readPartOrder defaults to every StreamReadPart in declaration order, which includes the three
 * parts enabled by default.
 */
data class StreamSpeechFormatProfile(
    val source: StreamTtsSource,
    val enabledReadParts: Set<StreamReadPart> = setOf(
        StreamReadPart.SOURCE,
        StreamReadPart.SENDER,
        StreamReadPart.MESSAGE,
    ),
    val readPartOrder: List<StreamReadPart> = StreamReadPart.values().toList(),
    val sourcePrefix: String = "",
    val senderPrefix: String = "",
    val messagePrefix: String = "",
    val readFullMessage: Boolean = true,
    val maxReadCharacters: Int = 240,
    val commandActivationEnabled: Boolean = false,
    val commandActivationPrefix: String = "",
)
