/*
 * Shows a card of blocked notifications: a header with a clear button, one row per record on the
 * current page, and paging controls once any records exist. The caller supplies the page slice,
 * page count and page index, and this code only reports new page indices back through the
 * callback. Clearing and pinning call the settings store directly rather than going through the
 * caller.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.BlockedNotificationRecord
import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore

@Composable
internal fun ColumnScope.BlockedRecordsCardContent(
    state: NotificationPremiumSettingsState,
    visibleBlockedRecords: List<BlockedNotificationRecord>,
    blockedPageCount: Int,
    blockedPageIndex: Int,
    onBlockedPageIndexChange: (Int) -> Unit,
    knownApps: List<KnownAppOption>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Notificaciones bloqueadas", style = MaterialTheme.typography.titleMedium)
            // The remembered lambda has no keys because it only calls the store, so the same click
            // handler is kept across recompositions.
            OutlinedButton(onClick = remember { { NotificationPremiumSettingsStore.clearBlockedRecords() } }) {
                Text("Limpiar")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        for (record in visibleBlockedRecords) {
            // Falls back to the package name when the app is not among the known ones
            val labelFor = remember(knownApps) {
                { packageName: String ->
                    knownApps.firstOrNull { it.packageName == packageName }?.displayLabel ?: packageName
                }
            }
            // Keyed on the record, so a new handler is built only when the record value at this
            // position changes, and it pins or unpins by that record's id.
            val onTogglePinned = remember(record) {
                { NotificationPremiumSettingsStore.toggleBlockedRecordPinned(record.id) }
            }
            BlockedRecordRow(record, labelFor, onTogglePinned)
            Spacer(modifier = Modifier.height(10.dp))
        }
        // The check uses the full blocked list, not the visible slice, so the controls stay
        // visible whenever any blocked record exists.
        if (state.blockedRecords.isNotEmpty()) {
            NotificationPagingControls(
                blockedPageIndex,
                blockedPageCount,
                NOTIFICATIONS_PAGE_SIZE,
                state.blockedRecords.size,
                {
                    // Keeps the index at zero or above; on the first page the previous action does
                    // nothing.
                    if (blockedPageIndex > 0) {
                        onBlockedPageIndexChange(blockedPageIndex - 1)
                    }
                },
                {
                    // Keeps the index below the page count; with 3 pages, next from index 2 does
                    // nothing.
                    if (blockedPageIndex < blockedPageCount - 1) {
                        onBlockedPageIndexChange(blockedPageIndex + 1)
                    }
                },
                { page: Int -> onBlockedPageIndexChange(page) }
            )
        }
    }
}
