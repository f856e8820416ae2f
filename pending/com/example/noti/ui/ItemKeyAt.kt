package com.example.noti.ui

/**
 * Keys for each row.
 */
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    /**
     * Indexes into the captured list, so keys follow the rows of that list.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
