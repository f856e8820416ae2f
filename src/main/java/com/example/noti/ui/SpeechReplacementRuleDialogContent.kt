/*
 * Renders the editing form for a speech replacement rule: a name, an optional app filter chosen by
 * package, comma-separated trigger texts, a replacement text, separator pauses before and after
 * it, and an on/off switch. All values live in MutableState holders passed in by the caller, and
 * each control writes straight back into its own holder, so the caller reads the result after
 * editing. The top-level form shows the app picker card only while appMenuExpanded is true and
 * fills it with the ColumnScope overload, which lists search results and writes the chosen
 * package. Picking an app or the all-apps entry closes the picker and clears the search.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.NotificationSpeechSeparator

/**
 * Picker body placed inside the Card's ColumnScope; it only reads the two prepared lists and never
 * filters knownApps itself, so matching and any cap on results are decided by whoever computes
 * filteredKnownApps and visibleKnownApps.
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
                // Scrolls within the height the enclosing Card allows, 220 dp at most, so a long
                // result list stays inside the picker rather than stretching the form.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Counts every known app, not the filtered results, so the figure stays the
                    // same while typing.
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
                        // Setting appMenuExpanded to false removes this picker from the form at
                        // the next recomposition, and the null package makes the picker button
                        // read "Todas las apps".
                        selectedPackage.value = null;
                        appMenuExpanded.value = false;
                        appSearchQuery.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Todas las apps", modifier = Modifier.fillMaxWidth())
            }
            // Nothing is listed while the query is blank, even if filteredKnownApps has entries;
            // with a query such as "xyz" and no matches only the not-found line shows, and with
            // matches each visible option becomes a button.
            if (appSearchQuery.value.isNotBlank() && filteredKnownApps.isEmpty()) {
                Text(
                    text = "No se encontraron apps.",
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (appSearchQuery.value.isNotBlank()) {
                visibleKnownApps.forEach { option ->
                    TextButton(
                        onClick = remember(selectedPackage, option, appMenuExpanded, appSearchQuery) {
                            {
                                // Stores the package name, not the display label, then collapses
                                // the picker and empties the search so it starts blank when
                                // reopened.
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
                // Shown only when some matches are not listed: with 30 filtered and 10 visible it
                // reads "Mostrando 10 de 30 resultados.", while equal sizes show no line.
                if (filteredKnownApps.size > visibleKnownApps.size) {
                    Text(
                        text = "Mostrando ${visibleKnownApps.size} de ${filteredKnownApps.size} resultados.",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
}

/**
 * Form overload without a receiver; every control reads and writes the caller's MutableState
 * holders directly, so there is no local copy to save or discard here.
 */
@Composable
internal fun SpeechReplacementRuleDialogContent(
    name: MutableState<String>,
    appMenuExpanded: MutableState<Boolean>,
    appSearchQuery: MutableState<String>,
    triggersText: MutableState<String>,
    replacementText: MutableState<String>,
    prefixMenuExpanded: MutableState<Boolean>,
    prefixSeparator: MutableState<NotificationSpeechSeparator>,
    suffixMenuExpanded: MutableState<Boolean>,
    suffixSeparator: MutableState<NotificationSpeechSeparator>,
    selectedPackage: MutableState<String?>,
    knownApps: List<KnownAppOption>,
    filteredKnownApps: List<KnownAppOption>,
    visibleKnownApps: List<KnownAppOption>,
    enabled: MutableState<Boolean>
) {
    // Caps the whole form at 420 dp and scrolls it, so the trigger and replacement fields with
    // their three minimum lines do not push the form beyond that height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = name.value,
            onValueChange = remember(name) {
                { value: String -> name.value = value }
            },
            label = { Text("Nombre de la regla") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = notiOutlinedTextFieldColors()
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Closing the app picker also clears its search query.
        val onAppMenuClick = remember(appMenuExpanded, appSearchQuery) {
            {
                // The check reads the value after the toggle, so the query is cleared only when
                // the picker goes from open to closed; opening leaves the current query untouched.
                appMenuExpanded.value = !appMenuExpanded.value
                if (!appMenuExpanded.value) {
                    appSearchQuery.value = ""
                }
            }
        }
        OutlinedButton(
            onClick = onAppMenuClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Falls back to the raw package name when the stored package is not among knownApps,
            // so an unlisted package shows as itself rather than as "Todas las apps".
            Text(selectedPackageLabel(selectedPackage, knownApps))
        }
        if (appMenuExpanded.value) {
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                )
            ) {
                // Resolves to the ColumnScope overload because Card's content runs with a
                // ColumnScope receiver; the Card's 220 dp cap bounds that overload's own scrolling
                // Column.
                SpeechReplacementRuleDialogContent(
                    knownApps = knownApps,
                    appSearchQuery = appSearchQuery,
                    selectedPackage = selectedPackage,
                    appMenuExpanded = appMenuExpanded,
                    filteredKnownApps = filteredKnownApps,
                    visibleKnownApps = visibleKnownApps
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Keeps the raw text as typed, commas included; this field does not split, trim or check
        // the triggers.
        OutlinedTextField(
            value = triggersText.value,
            onValueChange = remember(triggersText) {
                { value: String -> triggersText.value = value }
            },
            label = { Text("Textos a reemplazar") },
            modifier = Modifier.fillMaxWidth(),
            supportingText = { Text("Separa varios textos con comas") },
            minLines = 3,
            colors = notiOutlinedTextFieldColors()
        )
        Spacer(modifier = Modifier.height(10.dp))
        OutlinedTextField(
            value = replacementText.value,
            onValueChange = remember(replacementText) {
                { value: String -> replacementText.value = value }
            },
            label = { Text("Reemplazo") },
            modifier = Modifier.fillMaxWidth(),
            supportingText = { Text("Texto que se leera en su lugar") },
            minLines = 3,
            colors = notiOutlinedTextFieldColors()
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Prefix and suffix selectors each own a separate expanded flag and separator state, so
        // opening or changing one leaves the other as it is.
        SeparatorSelectorField(
            label = "Pausa antes del reemplazo",
            selected = prefixSeparator.value,
            expanded = prefixMenuExpanded.value,
            onExpandedChange = remember(prefixMenuExpanded) {
                { expanded: Boolean -> prefixMenuExpanded.value = expanded }
            },
            onSelected = remember(prefixSeparator) {
                { separator: NotificationSpeechSeparator -> prefixSeparator.value = separator }
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
        SeparatorSelectorField(
            label = "Pausa despues del reemplazo",
            selected = suffixSeparator.value,
            expanded = suffixMenuExpanded.value,
            onExpandedChange = remember(suffixMenuExpanded) {
                { expanded: Boolean -> suffixMenuExpanded.value = expanded }
            },
            onSelected = remember(suffixSeparator) {
                { separator: NotificationSpeechSeparator -> suffixSeparator.value = separator }
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "Regla activa",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            Switch(
                checked = enabled.value,
                onCheckedChange = remember(enabled) {
                    { value: Boolean -> enabled.value = value }
                },
                colors = notiSwitchColors()
            )
        }
    }
}

/**
 * The chosen app's name for the picker button; no package means the rule applies to every app.
 */
internal fun selectedPackageLabel(selectedPackage: MutableState<String?>, knownApps: List<KnownAppOption>): String =
    selectedPackage.value?.let { packageName ->
        knownApps.firstOrNull { it.packageName == packageName }?.displayLabel ?: packageName
    } ?: "Todas las apps"
