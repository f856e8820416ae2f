package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.noti.notifications.NotificationItem

/**
 * Item content paired with one row of [items].
 *
 * Renders row i of the given list; the lazy list's item count must come from this same
 * list, or a larger index throws.
 */
@Suppress("UnusedReceiverParameter")
@Composable
internal fun LazyItemScope.NotificationItemContent(items: List<NotificationItem>, i: Int) {
    NotificationCard(item = items[i])
}
