/*
 * Shows the controls for one stream source's speech replacement rules: a source selector, a button
 * that starts a new rule, and a row for each rule passed in. Two MutableState holders, owned by
 * the caller, connect it to the rest of the screen: one holds the chosen source and one the rule
 * being edited. Toggle and delete go straight to StreamSpeechSettingsStore, while editing only
 * sets the shared state.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.StreamSpeechReplacementRule
import com.example.noti.notifications.StreamSpeechSettingsStore
import com.example.noti.notifications.StreamTtsSource

/**
 * Uses ColumnScope so the button can be centred with align.
 */
@Composable
internal fun ColumnScope.StreamSpeechRulesCardContent(
    visibleStreamRules: List<StreamSpeechReplacementRule>,
    selectedStreamRuleSource: MutableState<StreamTtsSource>,
    editingStreamSpeechRule: MutableState<StreamSpeechReplacementRule?>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Writing the new source into shared state recomposes this content, so both label texts
        // below show the new source's label.
        StreamSourceSelectorRow(
            selected = selectedStreamRuleSource.value,
            onSelected = { selectedStreamRuleSource.value = it }
        )
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = {
                // Opens the editor with a blank rule for the currently selected source
                editingStreamSpeechRule.value = StreamSpeechReplacementRule(
                    "",
                    "",
                    selectedStreamRuleSource.value,
                    emptyList(),
                    "",
                    enabled = true,
                    createdAtMillis = 0L
                )
            },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text("Nueva regla")
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Estas reglas solo afectan a " + selectedStreamRuleSource.value.label +
                ". El TTS de notificaciones sigue separado.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // The empty message names the selected source; it does not check which sources the given
        // rules belong to.
        if (visibleStreamRules.isEmpty()) {
            Text(
                "Aun no hay reglas para " + selectedStreamRuleSource.value.label + ".",
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Edit passes the existing rule itself, unlike the blank rule from the button. Toggle
            // stores the opposite of rule.enabled as it was at the last composition.
            visibleStreamRules.forEach { rule ->
                StreamSpeechReplacementRuleRow(
                    rule = rule,
                    onEdit = { editingStreamSpeechRule.value = rule },
                    onToggle = {
                        StreamSpeechSettingsStore.setSpeechReplacementRuleEnabled(rule.id, !rule.enabled)
                    },
                    onDelete = { StreamSpeechSettingsStore.removeSpeechReplacementRule(rule.id) }
                )
                // A spacer follows every row, including the last one.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
