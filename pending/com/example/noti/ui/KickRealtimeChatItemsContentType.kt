package com.example.noti.ui

import com.example.noti.notifications.KickChatMessage

// Maps a list index to the content type of the chat message at that position.
class KickRealtimeChatItemsContentType(
    private val contentType: (KickChatMessage) -> Any?,
    private val items: List<KickChatMessage>,
) : (Int) -> Any? {
    /**
     * Looks up by index in the captured list, so the list must not shrink while the lazy list
     * still uses older indices.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
