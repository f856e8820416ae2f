/*
 * Draws the stream-silence section: a title, a plan-dependent hint, an optional search box with
 * page controls, and one button per muted channel group. The caller supplies the filtered and
 * paged lists (mutedGroups, visibleChannelGroups, channelPageCount) and the mutable states, and
 * this composable only writes to those states. Typing a search, opening a channel or paging
 * changes caller-owned state, which the caller then turns into new lists on recomposition.
 * Unmuting a whole channel goes straight to StreamSilenceStore rather than through a callback.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.StreamSilenceStore
import com.example.noti.subscription.SubscriptionState

@Composable
internal fun ColumnScope.StreamSilenceSectionContent(
    hasUnlockedAccess: Boolean,
    mutedGroups: List<StreamMutedChannelGroup>,
    channelPageCount: Int,
    visibleChannelGroups: List<StreamMutedChannelGroup>,
    subscriptionState: State<SubscriptionState>,
    channelSearchQuery: MutableState<String>,
    channelPageIndex: MutableIntState,
    selectedChannelGroupId: MutableState<String?>,
    channelUserPageIndex: MutableIntState,
    selectedChannelUserSearchQuery: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Canales con usuarios silenciados",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        // isProActive is checked before isBetaAccess, so a user with both flags sees the Pro hint.
        // The hint follows subscriptionState alone, while the search box and paging follow
        // hasUnlockedAccess.
        Text(
            text = if (subscriptionState.value.isProActive) {
                "Selecciona un canal para ver y quitar sus usuarios silenciados. La vista muestra 10 canales por pagina."
            } else if (subscriptionState.value.isBetaAccess) {
                "Beta activa: puedes revisar y administrar todos tus canales silenciados."
            } else {
                "Plan gratis: puedes ver hasta 3 canales silenciados a la vez."
            },
            style = MaterialTheme.typography.bodyMedium
        )
        // Both branches add the same 12dp gap, so the list starts at the same offset whether or
        // not the search box is shown.
        if (hasUnlockedAccess) {
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = channelSearchQuery.value,
                onValueChange = {
                    channelSearchQuery.value = it
                    channelPageIndex.intValue = 0
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Buscar por canal o plataforma") }
            )
            Spacer(modifier = Modifier.height(12.dp))
        } else {
            Spacer(modifier = Modifier.height(12.dp))
        }

        // The check uses the unfiltered mutedGroups. A search that matches nothing therefore shows
        // no message and no buttons.
        if (mutedGroups.isEmpty()) {
            Text(
                text = "Aun no hay usuarios silenciados en streams.",
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            if (hasUnlockedAccess) {
                // onNextPage stops at channelPageCount - 1, so with 5 pages a press on index 4
                // stays at 4. onPreviousPage likewise stops at 0.
                NotificationPagingControls(
                    currentPage = channelPageIndex.intValue,
                    totalPages = channelPageCount,
                    pageSize = 10,
                    totalItems = mutedGroups.size,
                    onPreviousPage = { channelPageIndex.intValue = (channelPageIndex.intValue - 1).coerceAtLeast(0) },
                    onNextPage = { channelPageIndex.intValue = (channelPageIndex.intValue + 1).coerceAtMost(channelPageCount - 1) },
                    onSelectPage = { page -> channelPageIndex.intValue = page }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            // Opening a group also clears its user page and user search, so the detail view does
            // not start from an earlier channel's position or filter.
            visibleChannelGroups.forEachIndexed { index, group ->
                StreamMutedChannelButton(
                    group = group,
                    selected = group.id == selectedChannelGroupId.value,
                    onOpen = {
                        selectedChannelGroupId.value = group.id
                        channelUserPageIndex.intValue = 0
                        selectedChannelUserSearchQuery.value = ""
                    },
                    onUnsilenceAll = {
                        StreamSilenceStore.unmuteChannel(group.source, group.channelKey)
                    }
                )
                // The 10dp gap is added only between buttons, not after the last one.
                if (index < visibleChannelGroups.lastIndex) {
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
        }
    }
}
