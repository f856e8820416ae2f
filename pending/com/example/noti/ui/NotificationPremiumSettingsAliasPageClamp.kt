package com.example.noti.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class NotificationPremiumSettingsAliasPageClamp(
    private val aliasPageCount: Int,
    private val aliasPageIndex: MutableState<Int>
) : (suspend CoroutineScope.() -> Unit) {
    /**
     * With 3 pages an index of 5 becomes 2; with 0 pages the upper bound is raised to 0, so the
     * index becomes 0 instead of -1.
     */
    override suspend fun CoroutineScope.invoke() {
        // Keeps the current alias page within the available page range.
        aliasPageIndex.value = aliasPageIndex.value.coerceIn(0, (aliasPageCount - 1).coerceAtLeast(0))
    }
}
