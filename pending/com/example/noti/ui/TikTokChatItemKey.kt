package com.example.noti.ui

private class TikTokChatItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items' bounds.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
