package com.example.noti.ui

/**
 * Returns null for every item, meaning no explicit key or content type.
 */
private object TikTokChatItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
