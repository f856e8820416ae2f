package com.example.noti.ui

import com.example.noti.notifications.KickChatMessage

// Maps a list index to the key of the chat message at that position.
class KickRealtimeChatItemsKey(
    private val key: (KickChatMessage) -> Any,
    private val items: List<KickChatMessage>,
) : (Int) -> Any {
    /**
     * The index must be within the list's bounds. The key is computed again from the current list
     * on every call.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
