package com.example.noti.ui

/**
 * Content types for each row.
 */
private class ItemTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Same index as the key lookup, so a row's key and type come from one item.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
