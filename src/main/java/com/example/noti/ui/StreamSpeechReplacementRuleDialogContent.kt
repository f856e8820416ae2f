/*
 * Renders the editable form for one stream speech replacement rule: a name, the fixed source it
 * applies to, the trigger text, the replacement text, pause separators before and after the
 * replacement, and an on/off switch. Every control reads its value from a caller-owned
 * MutableState and writes user edits straight back to it. The caller also owns the two dropdown
 * open flags, so this function keeps no state of its own except the remembered scroll position.
 * Trigger and replacement text are stored exactly as typed, with no parsing or validation here.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.NotificationSpeechSeparator
import com.example.noti.notifications.StreamTtsSource

// Scrollable form body of the stream speech replacement rule dialog.
/**
 * Every field writes straight into the caller's MutableState, so edits survive recomposition
 * and the caller reads the final values on confirm without any callback from this function.
 */
@Composable
internal fun StreamSpeechReplacementRuleDialogContent(
    name: MutableState<String>,
    source: StreamTtsSource,
    triggersText: MutableState<String>,
    replacementText: MutableState<String>,
    prefixMenuExpanded: MutableState<Boolean>,
    prefixSeparator: MutableState<NotificationSpeechSeparator>,
    suffixMenuExpanded: MutableState<Boolean>,
    suffixSeparator: MutableState<NotificationSpeechSeparator>,
    enabled: MutableState<Boolean>,
) {
        // Because heightIn comes before verticalScroll, the column grows with its content only up
        // to 420dp and scrolls past that. This keeps the fields reachable even when the multi-line
        // text areas expand.
        Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // singleLine keeps the name to one line, so Enter cannot put a line break into
                    // it.
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre") },
                        singleLine = true,
                        colors = notiOutlinedTextFieldColors(),
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The source is a plain parameter rather than a MutableState, so it is shown
                    // here but cannot be changed from this form.
                    Text(
                        text = "Aplica a ${source.label}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The hint tells users to split triggers with ";" or line breaks, but this
                    // field keeps the whole string as typed. With maxLines set to Int.MAX_VALUE,
                    // the field keeps growing with each line and the column's scroll handles the
                    // overflow.
                    OutlinedTextField(
                        value = triggersText.value,
                        onValueChange = { triggersText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Texto detectado") },
                        supportingText = { Text("Separa varios textos con ; o por lineas.") },
                        minLines = 3,
                        maxLines = Int.MAX_VALUE,
                        colors = notiOutlinedTextFieldColors(),
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // This field has the same three-line minimum and unlimited growth as the
                    // trigger field, but no hint text.
                    OutlinedTextField(
                        value = replacementText.value,
                        onValueChange = { replacementText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Se reemplaza por") },
                        minLines = 3,
                        maxLines = Int.MAX_VALUE,
                        colors = notiOutlinedTextFieldColors(),
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The open flag and the selected value are separate states, so opening or
                    // closing the menu never changes the chosen separator.
                    SeparatorSelectorField(
                        label = "Pausa antes del reemplazo",
                        selected = prefixSeparator.value,
                        expanded = prefixMenuExpanded.value,
                        onExpandedChange = { prefixMenuExpanded.value = it },
                        onSelected = { prefixSeparator.value = it },
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Its open flag is separate from the prefix menu's flag, so each dropdown
                    // opens and closes on its own.
                    SeparatorSelectorField(
                        label = "Pausa despues del reemplazo",
                        selected = suffixSeparator.value,
                        expanded = suffixMenuExpanded.value,
                        onExpandedChange = { suffixMenuExpanded.value = it },
                        onSelected = { suffixSeparator.value = it },
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // SpaceBetween together with the label's weight(1f) lets the label take all
                    // remaining width. This pushes the switch to the end of the row, even when the
                    // label wraps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = "Regla activa",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Toggling the switch only sets enabled.value, and the caller reads that
                        // value when the rule is confirmed.
                        Switch(
                            checked = enabled.value,
                            onCheckedChange = { enabled.value = it },
                            colors = notiSwitchColors(),
                        )
                    }
                }
}
