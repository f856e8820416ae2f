/*
 * Builds the silence section, where the user picks a known app, silences the whole app or one
 * detected sender in it, and manages the saved ignore rules. Clicks write straight into the
 * caller's MutableState values, such as menu open, queries, selected package and page indices, and
 * the caller rebuilds the lists passed back in. Changes to rules go through
 * NotificationPremiumSettingsStore, and the rule count and paging read premiumState. When
 * hasUnlockedAccess is false, a limit of 10 silences per app applies and sender paging is hidden.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.NotificationIgnoreRule
import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore

/**
 * Renders the ignore/silence settings section from state built by the caller. Page counts,
 * filtered lists and the visible slices are computed outside; this function only reads them and
 * writes back indices, queries and the selected package.
 */
@Composable
internal fun ColumnScope.SilenceCardContent(
    hasUnlockedAccess: Boolean,
    premiumState: State<NotificationPremiumSettingsState>,
    knownApps: List<KnownAppOption>,
    selectedIgnorePackage: MutableState<String?>,
    filteredIgnoreApps: List<KnownAppOption>,
    ignoreAppSearchQuery: MutableState<String>,
    senderSearchQuery: MutableState<String>,
    ignoreMenuExpanded: MutableState<Boolean>,
    senderPageIndex: MutableState<Int>,
    senderPageCount: Int,
    ignorePageIndex: MutableState<Int>,
    ignorePageCount: Int,
    visibleIgnoreRules: List<NotificationIgnoreRule>,
    selectedPackageIgnoreCount: Int,
    filteredDetectedIgnoreSenders: List<IgnoreSenderCandidate>,
    visibleDetectedIgnoreSenders: List<IgnoreSenderCandidate>
) {
    Column(Modifier.padding(16.dp)) {
        Text(
            text = "Silenciar app / usuario",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Las apps o remitentes agregados aqui se silenciaran en el TTS y ya no se leeran.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(10.dp))

        // Toggles the app picker. Clearing the search text only on close means the next open does
        // not start with the previous filter.
        OutlinedButton(
            onClick = {
                ignoreMenuExpanded.value = !ignoreMenuExpanded.value
                if (!ignoreMenuExpanded.value) {
                    ignoreAppSearchQuery.value = ""
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            SelectedAppLabel(
                knownApps = knownApps,
                selectedIgnorePackage = selectedIgnorePackage
            )
        }

        if (ignoreMenuExpanded.value) {
            Spacer(Modifier.height(8.dp))
            // The picker card is capped at 240dp tall so a long app list does not push the rest of
            // the section down.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                )
            ) {
                // Receives the selection, query, sender page and menu states as writable state, so
                // choices made inside the card update this section directly.
                IgnoreAppsCardContent(
                    filteredIgnoreApps = filteredIgnoreApps,
                    knownApps = knownApps,
                    ignoreAppSearchQuery = ignoreAppSearchQuery,
                    selectedIgnorePackage = selectedIgnorePackage,
                    senderSearchQuery = senderSearchQuery,
                    senderPageIndex = senderPageIndex,
                    ignoreMenuExpanded = ignoreMenuExpanded
                )
            }
        }

        // The let block ends in an if/else that yields Unit, so the elvis run branch below runs
        // only when no package is selected.
        selectedIgnorePackage.value?.let {
            Spacer(Modifier.height(10.dp))
            // Both null senderLabel and null notificationKey make this a rule for the whole app.
            // It reads selectedIgnorePackage.value when clicked rather than the value captured at
            // composition.
            Button(
                onClick = {
                    NotificationPremiumSettingsStore.addManualIgnore(
                        packageName = selectedIgnorePackage.value,
                        senderLabel = null,
                        notificationKey = null
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                IgnoreAppButtonLabel()
            }
            Spacer(Modifier.height(12.dp))
            // Each keystroke sends the page back to 0. For example, on page 3 of a long result
            // set, narrowing to 5 matches would otherwise leave the index past the last page.
            OutlinedTextField(
                value = senderSearchQuery.value,
                onValueChange = {
                    senderSearchQuery.value = it
                    senderPageIndex.value = 0
                },
                label = { SenderSearchLabel() },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                colors = notiOutlinedTextFieldColors()
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Selecciona un remitente para silenciar solo ese chat o contacto, aunque haya otros con el mismo nombre.",
                style = MaterialTheme.typography.labelMedium
            )
            // Only a notice here; the limit is enforced by the branch below, not by the whole-app
            // button.
            if (!hasUnlockedAccess) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Plan gratis: maximo 10 silencios por app.",
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Spacer(Modifier.height(10.dp))
            // The empty check comes first, so a free user at the limit with no candidates sees "no
            // senders" rather than the limit message.
            if (visibleDetectedIgnoreSenders.isEmpty()) {
                Text(
                    text = "No se encontraron remitentes para esta app.",
                    style = MaterialTheme.typography.bodyMedium
                )
            } else if (!hasUnlockedAccess && selectedPackageIgnoreCount >= 10) {
                Text(
                    text = "Ya alcanzaste el maximo de 10 silencios para esta app en el plan gratis.",
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                visibleDetectedIgnoreSenders.forEach { candidate ->
                    SilenceSenderRow(candidate = candidate) {
                        // Passing both the sender label and the notification key lets the rule
                        // target one chat even when another sender has the same label.
                        NotificationPremiumSettingsStore.addManualIgnore(
                            packageName = selectedIgnorePackage.value,
                            senderLabel = candidate.senderLabel,
                            notificationKey = candidate.notificationKey
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // Sender paging controls appear only with unlocked access, so a free user sees
                // just the slice the caller supplies.
                if (hasUnlockedAccess) {
                    NotificationPagingControls(
                        currentPage = senderPageIndex.value,
                        totalPages = senderPageCount,
                        pageSize = NOTIFICATIONS_PAGE_SIZE,
                        totalItems = filteredDetectedIgnoreSenders.size,
                        onPreviousPage = {
                            if (senderPageIndex.value > 0) senderPageIndex.value -= 1
                        },
                        onNextPage = {
                            if (senderPageIndex.value < senderPageCount - 1) senderPageIndex.value += 1
                        },
                        onSelectPage = { senderPageIndex.value = it }
                    )
                }
            }
        } ?: run {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Primero elige una app y luego podras silenciar remitentes o toda la app.",
                style = MaterialTheme.typography.labelMedium
            )
        }

        Spacer(Modifier.height(12.dp))
        // Shows only the caller's slice of rules for the current page, not the full list in
        // premiumState.
        visibleIgnoreRules.forEach { rule ->
            IgnoreRuleRow(
                rule = rule,
                appLabelForRule = { packageName ->
                    knownApps.firstOrNull { it.packageName == packageName }?.displayLabel ?: packageName
                },
                onPinnedClick = {
                    NotificationPremiumSettingsStore.toggleIgnoreRulePinned(rule.id)
                },
                onRemove = {
                    NotificationPremiumSettingsStore.removeIgnoreRule(rule.id)
                }
            )
            Spacer(Modifier.height(10.dp))
        }
        // The check and totalItems use the full ignoreRules list from the store state, so paging
        // reflects all rules even though only a page is shown.
        if (premiumState.value.ignoreRules.isNotEmpty()) {
            NotificationPagingControls(
                currentPage = ignorePageIndex.value,
                totalPages = ignorePageCount,
                pageSize = NOTIFICATIONS_PAGE_SIZE,
                totalItems = premiumState.value.ignoreRules.size,
                onPreviousPage = {
                    if (ignorePageIndex.value > 0) ignorePageIndex.value -= 1
                },
                onNextPage = {
                    if (ignorePageIndex.value < ignorePageCount - 1) ignorePageIndex.value += 1
                },
                onSelectPage = { ignorePageIndex.value = it }
            )
        }
    }
}
