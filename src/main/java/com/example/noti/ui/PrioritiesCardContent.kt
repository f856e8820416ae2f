/*
 * Renders the Prioridades settings card: two priority switches, a search field, and a paged list
 * where each target gets a numeric priority. The caller passes in the already filtered list, the
 * visible page slice and the page count. This code only reads the store states it is given and
 * writes back through the store setters and the two MutableState holders. Each row's priority
 * comes from either the app filter package map or the stream speech source map. Edits go to
 * whichever store matches the option's non-null key.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.AppFilterState
import com.example.noti.notifications.AppFilterStore
import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore
import com.example.noti.notifications.StreamSpeechSettingsState
import com.example.noti.notifications.StreamSpeechSettingsStore

// Prioridades card: priority switches, search field and the paged list of priority targets
@Composable
internal fun ColumnScope.PrioritiesCardContent(
    filteredPriorityTargets: List<PriorityTargetOption>,
    visiblePriorityTargets: List<PriorityTargetOption>,
    priorityPageCount: Int,
    premiumState: State<NotificationPremiumSettingsState>,
    priorityQuery: MutableState<String>,
    priorityPageIndex: MutableState<Int>,
    appFilterState: State<AppFilterState>,
    streamSpeechState: State<StreamSpeechSettingsState>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Prioridades", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Asigna un numero de prioridad. El 1 se lee primero. Lo que no tenga prioridad se lee en el orden normal.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(12.dp))
        PremiumSwitchRow(
            title = "Activar prioridades",
            checked = premiumState.value.applyNotificationPriorities,
            onCheckedChange = NotificationPremiumSettingsStore::setApplyNotificationPriorities
        )
        Spacer(modifier = Modifier.height(10.dp))
        PremiumSwitchRow(
            title = "Leer solo elementos con prioridad",
            checked = premiumState.value.onlyReadPrioritizedItems,
            onCheckedChange = NotificationPremiumSettingsStore::setOnlyReadPrioritizedItems
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            "Incluye apps del sistema y Twitch, Kick o TikTok. Si activas este filtro, solo se leeran los que tengan numero.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Every keystroke also resets the page index to 0, because the filtered list can shrink
        // and an old index could point past the new last page.
        OutlinedTextField(
            value = priorityQuery.value,
            onValueChange = { priorityQuery.value = it; priorityPageIndex.value = 0 },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar") },
            singleLine = true,
            colors = notiOutlinedTextFieldColors()
        )
        Spacer(modifier = Modifier.height(12.dp))
        // When the filter leaves nothing, only the message is shown, so the pager never sees an
        // empty list.
        if (filteredPriorityTargets.isEmpty()) {
            Text(
                "Aun no hay elementos disponibles para configurar prioridades.",
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            visiblePriorityTargets.forEachIndexed { index, option ->
                val priority = when {
                    option.notificationPackageName != null ->
                        appFilterState.value.packagePriorities[option.notificationPackageName] ?: 0
                    // The source map is keyed by the enum-like name string, while the setter below
                    // takes the source itself.
                    option.streamSource != null ->
                        streamSpeechState.value.sourcePriorities[option.streamSource.name] ?: 0
                    else -> 0
                }
                PriorityTargetRow(
                    option = option,
                    priority = priority,
                    enabled = true,
                    onPriorityChange = { value ->
                        option.notificationPackageName?.let {
                            AppFilterStore.setPackagePriority(it, value)
                        }
                        option.streamSource?.let {
                            StreamSpeechSettingsStore.setSourcePriority(it, value)
                        }
                    }
                )
                // The spacer goes only between rows, so no gap is left after the last visible row.
                if (index != visiblePriorityTargets.lastIndex) {
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Previous is clamped at 0, and next is clamped at priorityPageCount minus 1. For
            // example, with 3 pages and index 2, next leaves the index at 2. onSelectPage stores
            // the chosen page as given.
            NotificationPagingControls(
                currentPage = priorityPageIndex.value,
                totalPages = priorityPageCount,
                pageSize = NOTIFICATIONS_PAGE_SIZE,
                totalItems = filteredPriorityTargets.size,
                onPreviousPage = {
                    priorityPageIndex.value = (priorityPageIndex.value - 1).coerceAtLeast(0)
                },
                onNextPage = {
                    priorityPageIndex.value = (priorityPageIndex.value + 1).coerceAtMost(priorityPageCount - 1)
                },
                onSelectPage = { priorityPageIndex.value = it }
            )
        }
    }
}
