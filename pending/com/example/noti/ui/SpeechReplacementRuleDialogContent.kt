package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the app picker for a speech replacement rule; it reads and writes the caller's state
 * holders directly, so every change made here is seen by the owner of those states.
 */
@Composable
internal fun ColumnScope.SpeechReplacementRuleDialogContent(
    knownApps: List<KnownAppOption>,
    appSearchQuery: MutableState<String>,
    selectedPackage: MutableState<String?>,
    appMenuExpanded: MutableState<Boolean>,
    filteredKnownApps: List<KnownAppOption>,
    visibleKnownApps: List<KnownAppOption>
) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Counts every known app, not the filtered or visible ones, so the number does
                    // not change while searching.
                    Text(
                        text = "Apps disponibles: ${knownApps.size}",
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = appSearchQuery.value,
                onValueChange = remember(appSearchQuery) {
                    {
                        text: String -> appSearchQuery.value = text
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Buscar en apps disponibles") },
                singleLine = true,
                colors = notiOutlinedTextFieldColors()
            )
                    Spacer(modifier = Modifier.height(8.dp))
            // Clears the package filter, closes the app menu and resets the search.
            TextButton(
                onClick = remember(selectedPackage, appMenuExpanded, appSearchQuery) {
                    {
                        // Null means no package filter, so the rule applies to every app.
                        selectedPackage.value = null;
                        appMenuExpanded.value = false;
                        appSearchQuery.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Todas las apps", modifier = Modifier.fillMaxWidth())
            }
            // Results appear only for a non-blank query; a blank or whitespace-only query shows
            // neither results nor the empty message.
            if (appSearchQuery.value.isNotBlank() && filteredKnownApps.isEmpty()) {
                Text(
                    text = "No se encontraron apps.",
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (appSearchQuery.value.isNotBlank()) {
                // Only the visible subset is listed; picking one also closes the menu and clears
                // the query, so the list disappears after a choice.
                visibleKnownApps.forEach { option ->
                    TextButton(
                        onClick = remember(selectedPackage, option, appMenuExpanded, appSearchQuery) {
                            {
                                selectedPackage.value = option.packageName;
                                appMenuExpanded.value = false;
                                appSearchQuery.value = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(option.packageName, modifier = Modifier.fillMaxWidth())
                    }
                }
                // Shown only when the visible list is shorter than the matches, e.g. "Mostrando 20
                // de 35 resultados." for 35 matches with 20 visible.
                if (filteredKnownApps.size > visibleKnownApps.size) {
                    Text(
                        text = "Mostrando ${visibleKnownApps.size} de ${filteredKnownApps.size} resultados.",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
}
