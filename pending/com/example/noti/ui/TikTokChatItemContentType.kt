package com.example.noti.ui

private class TikTokChatItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items' bounds.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
