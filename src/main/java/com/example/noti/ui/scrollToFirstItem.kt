/*
 * Jumps the given list to its first item at zero offset, without animating.
 */
package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToFirstItem(listState: LazyListState) {
    listState.scrollToItem(index = 0, scrollOffset = 0)
}
