package com.example.noti.ui

// Default content type for a chat item: none.
internal object TwitchChatNoKeyLambda : (Any) -> Any? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any) = null
}
