package com.example.noti.ui

// Default item function of the lazy list: always yields null.
object KickRealtimeChatItemsNullKey : (Any?) -> Nothing? {
    /**
     * Always returns null, whatever the item is.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
