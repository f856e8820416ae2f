package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Same instant jump to the first item with zero offset.
 */
private suspend fun scrollToFirstItem(listState: LazyListState) {
    listState.scrollToItem(index = 0, scrollOffset = 0)
}
