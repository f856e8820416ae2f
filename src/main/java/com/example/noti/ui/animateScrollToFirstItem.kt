/*
 * Smoothly scrolls the given list to its first item at zero offset.
 */
package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun animateScrollToFirstItem(listState: LazyListState) {
    listState.animateScrollToItem(index = 0, scrollOffset = 0)
}
