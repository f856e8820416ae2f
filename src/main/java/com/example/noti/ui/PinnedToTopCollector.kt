/*
 * Records from each (first visible index, scroll offset) pair whether the list sits exactly at its
 * top on page zero, and hides the new-notifications banner whenever it does.
 */
package com.example.noti.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedToTopCollector(
    private val pageIndex: MutableState<Int>,
    private val wasPinnedToTop: MutableState<Boolean>,
    private val showNewBanner: MutableState<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisibleItemIndex, firstVisibleItemScrollOffset) = value
        // All three must be zero: (0, 5) on page 0, or (0, 0) on page 1, counts as not pinned.
        val isPinnedToTop = pageIndex.value == 0 &&
            firstVisibleItemIndex == 0 &&
            firstVisibleItemScrollOffset == 0
        wasPinnedToTop.value = isPinnedToTop
        if (isPinnedToTop) {
            showNewBanner.value = false
        }
    }
}
