/*
 * Shows the stream blacklist as a searchable, paged list, with an add button and an edit and
 * delete action on each rule. The shared states for editing, query and page index are written here
 * and read back by the caller, which derives the lists and the page count from them. Deletion
 * bypasses those states and goes straight to StreamSpeechSettingsStore. Each query edit resets the
 * page index, so paging always restarts from the first page of the new matches.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.StreamBlacklistRule
import com.example.noti.notifications.StreamSpeechSettingsState
import com.example.noti.notifications.StreamSpeechSettingsStore

/**
 * Renders the stream blacklist settings: an add button, a search field, the current page of rules
 * and paging controls. The rule lists and page count are computed by the caller; this function only
 * reads them and writes the editing, query and page states.
 */
@Composable
internal fun ColumnScope.StreamBlacklistSectionContent(
    visibleStreamBlacklistRules: List<StreamBlacklistRule>,
    filteredStreamBlacklistRules: List<StreamBlacklistRule>,
    streamBlacklistPageCount: Int,
    editingStreamBlacklistRule: MutableState<StreamBlacklistRule?>,
    streamBlacklistQuery: MutableState<String>,
    streamBlacklistPageIndex: MutableState<Int>,
    streamSpeechState: State<StreamSpeechSettingsState>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {


        Text(
            text = "Lista negra de streams",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Cada palabra puede afectar origen, usuario o mensaje. Por defecto se aplica al mensaje.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedButton(
            onClick = {
                editingStreamBlacklistRule.value = StreamBlacklistRule(id = "", term = "", createdAtMillis = 0L)
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text("Agregar palabra")
        }
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = streamBlacklistQuery.value,
            onValueChange = {
                streamBlacklistQuery.value = it
                streamBlacklistPageIndex.value = 0
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar en la lista negra") },
            singleLine = true,
            colors = notiOutlinedTextFieldColors(),
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Tests the full rule set from the store state, not the filtered list. This message
        // therefore appears only when no rules exist at all. An empty visible list with rules
        // present means the current query matched nothing.
        if (streamSpeechState.value.blacklistRules.isEmpty()) {
            Text(
                text = "Aun no hay palabras en la lista negra.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (visibleStreamBlacklistRules.isEmpty()) {
            Text(
                text = "No hay coincidencias para esa busqueda.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Each row's callbacks capture that row's rule. Delete removes the rule by id and
            // leaves the page index unchanged.
            visibleStreamBlacklistRules.forEach { rule ->
                StreamBlacklistRuleRow(
                    rule = rule,
                    onEdit = {
                        editingStreamBlacklistRule.value = rule
                    },
                    onDelete = {
                        StreamSpeechSettingsStore.removeBlacklistRule(rule.id)
                    },
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            if (filteredStreamBlacklistRules.isNotEmpty()) {
                // totalItems comes from the filtered list, so the count covers every match across
                // pages rather than just the rows shown.
                NotificationPagingControls(
                    currentPage = streamBlacklistPageIndex.value,
                    totalPages = streamBlacklistPageCount,
                    pageSize = NOTIFICATIONS_PAGE_SIZE,
                    totalItems = filteredStreamBlacklistRules.size,
                    onPreviousPage = {
                        if (streamBlacklistPageIndex.value > 0) {
                            streamBlacklistPageIndex.value = streamBlacklistPageIndex.value - 1
                        }
                    },
                    onNextPage = {
                        if (streamBlacklistPageIndex.value < streamBlacklistPageCount - 1) {
                            streamBlacklistPageIndex.value = streamBlacklistPageIndex.value + 1
                        }
                    },
                    onSelectPage = { streamBlacklistPageIndex.value = it },
                )
            }
        }
    }
}
