package com.example.noti.ui

import com.example.noti.notifications.TwitchChatMessage

// Maps a list index to the content type of the chat message at that position.
internal class TwitchChatContentTypeLambda(
    private val contentType: (TwitchChatMessage) -> Any?,
    private val items: List<TwitchChatMessage>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
