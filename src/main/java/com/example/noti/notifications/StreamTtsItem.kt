/*
 * One stream message to be spoken: source, ids, streamer and sender labels, text and kind.
 */
package com.example.noti.notifications

data class StreamTtsItem(
    val source: StreamTtsSource,
    val messageId: String,
    val streamerLabel: String,
    val senderKey: String = "",
    val senderLabel: String,
    val text: String,
    val kind: String = "chat",
)
