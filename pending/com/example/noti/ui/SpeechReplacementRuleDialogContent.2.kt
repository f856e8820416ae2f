package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.NotificationSpeechSeparator

/**
 * Every MutableState here belongs to the caller, and the callbacks below write straight into it.
 * The dialog keeps no copy, so the caller reads the edited rule from these same objects.
 * filteredKnownApps and visibleKnownApps arrive already computed and are passed through to the
 * picker unchanged.
 */
private class SpeechReplacementRuleDialogContent(
    private val name: MutableState<String>,
    private val appMenuExpanded: MutableState<Boolean>,
    private val appSearchQuery: MutableState<String>,
    private val triggersText: MutableState<String>,
    private val replacementText: MutableState<String>,
    private val prefixMenuExpanded: MutableState<Boolean>,
    private val prefixSeparator: MutableState<NotificationSpeechSeparator>,
    private val suffixMenuExpanded: MutableState<Boolean>,
    private val suffixSeparator: MutableState<NotificationSpeechSeparator>,
    private val selectedPackage: MutableState<String>,
    private val knownApps: List<KnownAppOption>,
    private val filteredKnownApps: List<KnownAppOption>,
    private val visibleKnownApps: List<KnownAppOption>,
    private val enabled: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // The 420.dp cap keeps the dialog bounded, and verticalScroll makes the rest reachable.
        // This matters when the app picker and the three-line fields together exceed that height.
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
                    appMenuExpanded.value = !appMenuExpanded.value
                    // This reads the value after the toggle, so the query is cleared only when the
                    // picker has just closed. Reopening it then starts with an empty search.
                    if (!appMenuExpanded.value) {
                        appSearchQuery.value = ""
                    }
                }
            }
            OutlinedButton(
                onClick = onAppMenuClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label is taken from selectedPackage and knownApps on every recomposition, so
                // it follows a selection made in the picker.
                Text(selectedPackageLabel(selectedPackage, knownApps))
            }
            if (appMenuExpanded.value) {
                Spacer(modifier = Modifier.height(8.dp))
                // The picker card has its own 220.dp cap inside the scrolling column, so an open
                // picker uses at most about half of the 420.dp.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                    )
                ) {
                    // The picker gets the same query, selectedPackage and appMenuExpanded states,
                    // so any change it makes shows up in the button label and in the toggle above.
                    AppSearchPicker(
                        knownApps = knownApps,
                        query = appSearchQuery,
                        selectedPackage = selectedPackage,
                        menuExpanded = appMenuExpanded,
                        filteredApps = filteredKnownApps,
                        visibleApps = visibleKnownApps
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The triggers are kept as the raw typed string, commas included. The supporting text
            // is the only place the comma separation is stated here.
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
            // The prefix and suffix selectors each have their own expanded state, so opening one
            // menu never opens or closes the other.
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
}
