/*
 * Renders the scrollable body of the ignore-app picker inside the caller's column. All state lives
 * in caller-owned MutableState holders, and the apps to show arrive already filtered. Typing
 * writes only ignoreAppSearchQuery; a tap writes the chosen package and resets the search, paging
 * and open flag together.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app list of the ignore picker: a search field and one button per app; picking an app resets
 * the sender filter and closes the picker.
 */
@Composable
internal fun ColumnScope.IgnoreAppsCardContent(
    filteredIgnoreApps: List<KnownAppOption>,
    knownApps: List<KnownAppOption>,
    ignoreAppSearchQuery: MutableState<String>,
    selectedIgnorePackage: MutableState<String?>,
    senderSearchQuery: MutableState<String>,
    senderPageIndex: MutableState<Int>,
    ignoreMenuExpanded: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
    ) {
        // The change handler is wrapped in remember so one lambda instance survives recompositions
        // instead of being rebuilt on each keystroke.
        OutlinedTextField(
            value = ignoreAppSearchQuery.value,
            onValueChange = remember {
                { newValue: String ->
                    ignoreAppSearchQuery.value = newValue
                }
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = notiOutlinedTextFieldColors(),
            label = { Text("Buscar app") },
        )
        Spacer(modifier = Modifier.height(8.dp))
        // An empty filtered list shows a message instead of buttons, and the partial-list hint
        // below is then skipped too.
        if (filteredIgnoreApps.isEmpty()) {
            Text(text = "No se encontraron apps.", style = MaterialTheme.typography.bodySmall)
        } else {
            filteredIgnoreApps.forEach { app ->
                TextButton(
                    // Picking an app resets the sender filter and closes the picker
                    onClick = remember(app) {
                        {
                            // Because remember is keyed on app, each handler is rebuilt only when
                            // its app changes; the package name is stored, and SelectedAppLabel
                            // matches it against knownApps.
                            selectedIgnorePackage.value = app.packageName
                            senderSearchQuery.value = ""
                            senderPageIndex.value = 0
                            ignoreMenuExpanded.value = false
                            // Clearing the app query leaves the search field empty when the picker
                            // is next opened.
                            ignoreAppSearchQuery.value = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = app.displayLabel)
                }
            }
            // The hint shows only while the query is blank: 40 known apps with 20 filtered reads
            // "Mostrando 20 apps", and any typed text hides it.
            if (knownApps.size > filteredIgnoreApps.size && ignoreAppSearchQuery.value.isBlank()) {
                Text(
                    text = "Mostrando ${filteredIgnoreApps.size} apps. Usa el buscador para encontrar otra.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
