package com.example.noti.ui

import com.example.noti.notifications.TwitchChatMessage

// Maps a list index to the key of the chat message at that position.
internal class TwitchChatKeyLambda(
    private val key: (TwitchChatMessage) -> Any,
    private val items: List<TwitchChatMessage>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key comes from the whole
     * message.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
