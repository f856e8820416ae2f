/*
 * Renders the app alias card: a search field, a match count, one row per app on the current page,
 * and paging controls. The caller supplies the filtered list, the visible page, the shown range
 * and the page count. The card writes back only the query, the page index and the app chosen for
 * editing. Each row's alias is looked up in the premium settings by package name.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.NotificationPremiumSettingsState

/**
 * Card content for editing app aliases: a search field, the current page of matching apps
 * and the paging controls.
 */
@Composable
internal fun ColumnScope.AliasCardContent(
    filteredAliasApps: List<KnownAppOption>,
    aliasFrom: Int,
    aliasTo: Int,
    visibleAliasApps: List<KnownAppOption>,
    aliasPageCount: Int,
    aliasQuery: MutableState<String>,
    aliasPageIndex: MutableState<Int>,
    premiumState: State<NotificationPremiumSettingsState>,
    editingAliasApp: MutableState<KnownAppOption?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Alias de apps",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Puedes cambiar como se muestra el nombre de la app en la lista y en el TTS.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Each edit also resets the page index to 0, so a new, possibly shorter result list starts
        // on its first page rather than on an index past its end.
        OutlinedTextField(
            value = aliasQuery.value,
            onValueChange = {
                aliasQuery.value = it
                aliasPageIndex.value = 0
            },
            modifier = Modifier.fillMaxWidth(),
            label = {},
            singleLine = true,
            colors = notiOutlinedTextFieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        // The range numbers come from the caller as given; for example, aliasFrom 11 and aliasTo
        // 20 with 25 matches read "Mostrando 11-20 de 25."
        Text(
            text = "Apps encontradas: ${filteredAliasApps.size}. " +
                "Mostrando ${aliasFrom}-${aliasTo} de ${filteredAliasApps.size}.",
            style = MaterialTheme.typography.labelMedium,
        )
        visibleAliasApps.forEach { app ->
            Spacer(Modifier.height(12.dp))
            // An app with no entry in appAliases gets an empty string, so the row always receives
            // a non-null alias.
            val currentAlias = premiumState.value.appAliases[app.packageName].orEmpty()
            // Keyed on app so the remembered click handler is rebuilt when a different app fills
            // this slot; clicking stores that app in editingAliasApp for the caller to act on.
            val onClick = remember(app) { { editingAliasApp.value = app } }
            AppAliasListRow(
                app = app,
                currentAlias = currentAlias,
                onClick = onClick,
            )
        }
        // With no visible apps, the paging controls are replaced by a message.
        if (visibleAliasApps.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "No se encontraron apps.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Spacer(Modifier.height(12.dp))
            // Previous stops at index 0, and Next stops at aliasPageCount - 1; with 3 pages, Next
            // stops at index 2. Next is keyed on aliasPageCount so it checks the current count.
            // onSelectPage stores the index it receives without checking its range.
            NotificationPagingControls(
                currentPage = aliasPageIndex.value,
                totalPages = aliasPageCount,
                pageSize = ALIAS_PAGE_SIZE,
                totalItems = filteredAliasApps.size,
                onPreviousPage = remember<() -> Unit> { { if (aliasPageIndex.value > 0) aliasPageIndex.value -= 1 } },
                onNextPage = remember<() -> Unit>(aliasPageCount) { { if (aliasPageIndex.value < aliasPageCount - 1) aliasPageIndex.value += 1 } },
                onSelectPage = remember { { pageIndex: Int -> aliasPageIndex.value = pageIndex } },
            )
        }
    }
}
