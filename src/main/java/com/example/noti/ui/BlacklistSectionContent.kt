/*
 * Draws the blacklist card from values the caller has already worked out: the rules on the current
 * page, the full filtered list and the page count. It only reads those lists and reports actions
 * back through the mutable states. Both adding and editing set editingRule, to a blank rule or to
 * an existing one, while deleting goes straight to the store by rule id. A search edit and each
 * paging button write pageIndex, and every page change stays within 0 to pageCount - 1.
 */
package com.example.noti.ui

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

import com.example.noti.notifications.NotificationBlacklistRule
import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore

/**
 * Card content of the notification blacklist: header, add button, search field,
 * the current page of matching rules and the paging controls.
 */
@Composable
internal fun ColumnScope.BlacklistSectionContent(
    visibleRules: List<NotificationBlacklistRule>,
    filteredRules: List<NotificationBlacklistRule>,
    pageCount: Int,
    editingRule: MutableState<NotificationBlacklistRule?>,
    query: MutableState<String>,
    pageIndex: MutableState<Int>,
    premiumState: State<NotificationPremiumSettingsState>
) {
    Column(Modifier.padding(16.dp)) {
        Text(
            "Lista negra de notificaciones",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Cada palabra puede afectar app, titulo, usuario o mensaje. Por defecto se aplica al mensaje.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = {
                // Opens the editor with a blank rule that applies to the message by default
                editingRule.value = NotificationBlacklistRule(
                    term = "",
                    id = "",
                    matchMessage = true,
                    createdAtMillis = 0
                )
            },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text("Agregar palabra")
        }
        Spacer(Modifier.height(12.dp))
        // Each keystroke stores the query and resets pageIndex to 0. Without the reset, a narrower
        // search could leave the index past its last page, for example still on page 3 when the
        // new result fills only one page.
        OutlinedTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                pageIndex.value = 0
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar en la lista negra") },
            singleLine = true,
            colors = notiOutlinedTextFieldColors()
        )
        Spacer(Modifier.height(12.dp))
        // Checks the stored rules in premiumState rather than filteredRules, so an empty blacklist
        // and a search with no hits show different messages.
        if (premiumState.value.notificationBlacklistRules.isEmpty()) {
            Text(
                "Aun no hay palabras en la lista negra.",
                style = MaterialTheme.typography.bodyMedium
            )
        } else if (visibleRules.isEmpty()) {
            // Reached when rules exist but the current page holds none of them, for example when
            // the query matches no term.
            Text(
                "No hay coincidencias para esa busqueda.",
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Each row's lambdas capture their own rule, so edit and remove act on that row's rule
            // and not on the last one in the loop.
            for (rule in visibleRules) {
                // Removing calls the store with rule.id and leaves visibleRules and filteredRules
                // untouched, so the row disappears only once the caller passes in new lists.
                NotificationBlacklistRuleRow(
                    rule,
                    { editingRule.value = rule },
                    { NotificationPremiumSettingsStore.removeNotificationBlacklistRule(rule.id) }
                )
                Spacer(Modifier.height(10.dp))
            }
            // The controls get the filtered size so they can label ranges such as 11-20 of 23 and
            // jump to a page chosen by index.
            if (filteredRules.isNotEmpty()) {
                // The page size passed here is the one the controls use to label ranges, so it has
                // to agree with how visibleRules was sliced from filteredRules.
                NotificationPagingControls(
                    pageIndex.value,
                    pageCount,
                    NOTIFICATIONS_PAGE_SIZE,
                    filteredRules.size,
                    {
                        // Previous does nothing on the first page, so pageIndex never goes below
                        // 0.
                        if (pageIndex.value > 0) {
                            pageIndex.value = pageIndex.value - 1
                        }
                    },
                    {
                        // Next stops at pageCount - 1. With pageCount 1 the check 0 < 0 fails, so
                        // a single page never advances.
                        if (pageIndex.value < pageCount - 1) {
                            pageIndex.value = pageIndex.value + 1
                        }
                    },
                    { index -> pageIndex.value = index }
                )
            }
        }
    }
}
