package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Card content showing the search and sort controls.
 *
 * Both callbacks are remembered once per composition position, so they keep the states passed
 * at first composition; a call with different states at the same position still writes to the
 * old ones.
 */
@Suppress("UnusedReceiverParameter")
@Composable
internal fun ColumnScope.NotificationPanelCardContent(
    query: MutableState<String>,
    showNewBanner: MutableState<Boolean>,
    pageIndex: MutableState<Int>,
    forceScrollToTop: MutableState<Boolean>,
    sortMode: MutableState<NotificationSortMode>,
) {
    NotificationSearchControls(
        query = query.value,
        onQueryChange = remember<(String) -> Unit> {
            {
                // A changed query invalidates the current page and position, so paging
                // restarts at index 0 and the list is forced back to the top.
                query.value = it
                // Hidden here so the banner does not announce items that the new filter may
                // exclude.
                showNewBanner.value = false
                pageIndex.value = 0
                forceScrollToTop.value = true
            }
        },
        sortMode = sortMode.value,
        onSortModeChange = remember<(NotificationSortMode) -> Unit> {
            {
                // Sort changes reset the same state as query changes, because the current page
                // and scroll position no longer match the reordered list.
                sortMode.value = it
                showNewBanner.value = false
                pageIndex.value = 0
                forceScrollToTop.value = true
            }
        },
    )
}
