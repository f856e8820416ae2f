/*
 * Draws a full-width text button announcing new notifications. Tapping it hides the banner, resets
 * the page index to zero and launches an animated scroll of the list back to its first item.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.NotificationPanelCardAction(
    scope: CoroutineScope,
    listState: LazyListState,
    showNewBanner: MutableState<Boolean>,
    pageIndex: MutableState<Int>
) {
    TextButton(
        onClick = remember(scope, listState) {
            {
                showNewBanner.value = false
                pageIndex.value = 0
                // The scroll runs in the given scope, so onClick returns at once; the two state
                // resets above are already applied when the animation starts.
                scope.launch { animateScrollToFirstItem(listState) }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
    ) { Text("New notifications are available") }
}
