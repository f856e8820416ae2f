package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.noti.notifications.NotificationItem

/**
 * Item content lambda paired with one row of [items].
 */
private class NotificationItemContent(
    private val items: List<NotificationItem>,
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * Renders row i of the captured list; the lazy list's item count must come from this same
     * list, or a larger index throws.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        NotificationCard(item = items[i])
    }
}
