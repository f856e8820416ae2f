/*
 * Filters notifications with a case-insensitive substring query, then orders the matches by one of
 * six sort modes. Callers pass app labels keyed by package name and formatted times keyed by item
 * id. Those display strings are searched, and the labels also drive app sorting; a missing entry
 * counts as empty.
 */
package com.example.noti.ui

import com.example.noti.notifications.NotificationItem
import java.util.Locale

fun filterAndSortNotifications(
    items: List<NotificationItem>,
    query: String,
    sortMode: NotificationSortMode,
    appLabelByPackage: Map<String, String>,
    timeTextById: Map<String, String>
): List<NotificationItem> {
    // The query is trimmed and lowercased once here; each field is lowercased with the same
    // default locale, so both sides compare alike.
    val normalizedQuery = query.trim().lowercase(Locale.getDefault())
    val filtered = if (normalizedQuery.isBlank()) {
        items
    } else {
        items.filter { item ->
            val appLabel = appLabelByPackage[item.packageName].orEmpty()
            val timeText = timeTextById[item.id].orEmpty()
            normalizedQuery.matchesQuery(
                appLabel,
                item.packageName,
                item.title,
                item.sender,
                item.text,
                timeText
            )
        }
    }

    val newestFirstComparator = compareByDescending<NotificationItem> { it.postedAtMillis }
    // The key is sender, else title, else the empty string; the modes below break ties newest
    // first.
    val userComparator = compareBy<NotificationItem> { item ->
        (item.sender ?: item.title ?: "").lowercase(Locale.getDefault())
    }

    return when (sortMode) {
        NotificationSortMode.NewestFirst -> filtered.sortedWith(newestFirstComparator)
        NotificationSortMode.OldestFirst -> filtered.sortedBy { it.postedAtMillis }
        NotificationSortMode.UserAsc -> filtered.sortedWith(userComparator.then(newestFirstComparator))
        // Only the user key is reversed, so items with the same user still run newest first.
        NotificationSortMode.UserDesc -> filtered.sortedWith(userComparator.reversed().then(newestFirstComparator))
        NotificationSortMode.AppAsc -> filtered.sortedWith(
            compareBy<NotificationItem> { appLabelByPackage[it.packageName].orEmpty().lowercase(Locale.getDefault()) }
                .then(newestFirstComparator)
        )
        NotificationSortMode.AppDesc -> filtered.sortedWith(
            compareBy<NotificationItem> { appLabelByPackage[it.packageName].orEmpty().lowercase(Locale.getDefault()) }
                .reversed()
                .then(newestFirstComparator)
        )
    }
}

/**
 * True if any field, once trimmed and lowercased, contains the receiver; for example, query "mom"
 * matches sender "Mom ". Null or blank fields never match.
 */
private fun String.matchesQuery(vararg values: String?): Boolean {
    return values.any { value ->
        val normalizedValue = value?.trim().orEmpty()
        if (normalizedValue.isBlank()) {
            false
        } else {
            normalizedValue.lowercase(Locale.getDefault()).contains(this)
        }
    }
}
