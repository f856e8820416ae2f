/*
 * Page arithmetic that splits a list into fixed-size pages of ten items by default.
 */
package com.example.noti.ui

const val NOTIFICATIONS_PAGE_SIZE = 10

fun pageCount(totalItems: Int, pageSize: Int = NOTIFICATIONS_PAGE_SIZE): Int {
    if (totalItems <= 0) return 1
    // Ceiling division: 25 items at size 10 gives 24/10 + 1 = 3 pages, and an empty list still
    // counts as one page.
    return ((totalItems - 1) / pageSize) + 1
}

fun <T> pageSlice(
    items: List<T>,
    pageIndex: Int,
    pageSize: Int = NOTIFICATIONS_PAGE_SIZE
): List<T> {
    if (items.isEmpty()) return emptyList()
    val from = (pageIndex * pageSize).coerceAtLeast(0)
    if (from >= items.size) return emptyList()
    val to = (from + pageSize).coerceAtMost(items.size)
    return items.subList(from, to)
}
