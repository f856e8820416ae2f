package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Card content showing the search and sort controls.
 */
private class NotificationPanelCardContent(
    private val query: MutableState<String>,
    private val showNewBanner: MutableState<Boolean>,
    private val pageIndex: MutableState<Int>,
    private val forceScrollToTop: MutableState<Boolean>,
    private val sortMode: MutableState<NotificationSortMode>,
) : @Composable ColumnScope.() -> Unit {

    /**
     * Both callbacks are remembered once per composition position, so they keep the states passed
     * at first composition; a new instance with different states at the same position still writes
     * to the old ones.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        NotificationSearchControls(
            query = readQuery(query),
            onQueryChange = remember<(String) -> Unit> {
                {
                    // A changed query invalidates the current page and position, so paging
                    // restarts at index 0 and the list is forced back to the top.
                    writeQuery(query, it)
                    // Hidden here so the banner does not announce items that the new filter may
                    // exclude.
                    writeShowNewBanner(showNewBanner, false)
                    writePageIndex(pageIndex, 0)
                    writeForceScrollToTop(forceScrollToTop, true)
                }
            },
            sortMode = readSortMode(sortMode),
            onSortModeChange = remember<(NotificationSortMode) -> Unit> {
                {
                    // Sort changes reset the same state as query changes, because the current page
                    // and scroll position no longer match the reordered list.
                    writeSortMode(sortMode, it)
                    writeShowNewBanner(showNewBanner, false)
                    writePageIndex(pageIndex, 0)
                    writeForceScrollToTop(forceScrollToTop, true)
                }
            },
        )
    }
}
