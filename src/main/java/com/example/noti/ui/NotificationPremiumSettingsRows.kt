/*
 * Supplies the row composables that the settings screens list: switches, number and text fields,
 * reorderable read parts, selectors, and rows for replacement rules, blacklists, blocked records,
 * ignore rules, sender candidates, priority targets and app aliases. Values come in as parameters
 * and changes go back out through callbacks; among these rows, only NumberSettingRow and
 * ReplacementField keep text of their own. SettingsListRow gives the rule and record rows one
 * layout, with ruleDetail and appliesTo building their detail lines. PartOrderRow serves both
 * kinds of read part.
 */
package com.example.noti.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.BlockedNotificationRecord
import com.example.noti.notifications.NotificationBlacklistRule
import com.example.noti.notifications.NotificationIgnoreRule
import com.example.noti.notifications.NotificationReadPart
import com.example.noti.notifications.NotificationSpeechReplacementRule
import com.example.noti.notifications.NotificationSpeechSeparator
import com.example.noti.notifications.StreamBlacklistRule
import com.example.noti.notifications.StreamReadPart
import com.example.noti.notifications.StreamSpeechReplacementRule
import com.example.noti.notifications.StreamTtsSource

/** A setting that is on or off; the whole row toggles it. */
@Composable
internal fun PremiumSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable makes the whole row the click target and announces it as a switch.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // With onCheckedChange null, the Switch only displays state and leaves clicks to the row.
        Switch(checked = checked, onCheckedChange = null, colors = notiSwitchColors())
    }
}

/** A whole number; only text that reads as a number reaches the store, which applies its limits. */
@Composable
internal fun NumberSettingRow(title: String, value: Int, suffix: String, onValueChange: (Int) -> Unit) {
    // Keyed on value, so a stored number that differs from the typed one replaces the text. If the
    // stored value is unchanged, the typed text stays. Example: typing "007" over a stored 7 keeps
    // "007".
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed.filter { it.isDigit() }.take(6)
            text.toIntOrNull()?.let(onValueChange)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(title) },
        suffix = { Text(suffix) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        colors = notiOutlinedTextFieldColors(),
    )
}

/** Free text kept as typed while the store saves it trimmed. */
@Composable
internal fun ReplacementField(title: String, value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // This is not keyed on value, so while the row stays composed it shows what was typed. A later
    // value from outside does not replace it.
    var text by remember { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onValueChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(title) },
        placeholder = { Text(placeholder) },
        colors = notiOutlinedTextFieldColors(),
    )
}

/**
 * This passes the part's label and the remaining arguments straight through to PartOrderRow.
 */
@Composable
internal fun ReadPartOrderRow(
    part: NotificationReadPart,
    checked: Boolean,
    prefix: String,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onPrefixChange: (String) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) = PartOrderRow(part.label, checked, prefix, canMoveUp, canMoveDown, onCheckedChange, onPrefixChange, onMoveUp, onMoveDown)

/**
 * This is the same shared row for stream read parts; enabled plays the role of checked.
 */
@Composable
internal fun StreamReadPartOrderRow(
    part: StreamReadPart,
    enabled: Boolean,
    prefix: String,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onPrefixChange: (String) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) = PartOrderRow(part.label, enabled, prefix, canMoveUp, canMoveDown, onEnabledChange, onPrefixChange, onMoveUp, onMoveDown)

/**
 * Shows a switch for whether the part is read, a field for text spoken before it, and up and down
 * buttons. The caller reorders the parts and supplies the flags that disable the buttons at either
 * end.
 */
@Composable
private fun PartOrderRow(
    label: String,
    checked: Boolean,
    prefix: String,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onPrefixChange: (String) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    Column {
        PremiumSwitchRow(title = label, checked = checked, onCheckedChange = onCheckedChange)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = prefix,
                onValueChange = onPrefixChange,
                modifier = Modifier.weight(1f),
                label = { Text("Texto antes de $label") },
                singleLine = true,
                colors = notiOutlinedTextFieldColors(),
            )
            TextButton(onClick = onMoveUp, enabled = canMoveUp) { Text("Subir") }
            TextButton(onClick = onMoveDown, enabled = canMoveDown) { Text("Bajar") }
        }
    }
}

/**
 * Offers every StreamTtsSource entry, labelled by its label.
 */
@Composable
internal fun StreamSourceSelectorRow(selected: StreamTtsSource, onSelected: (StreamTtsSource) -> Unit) =
    ChipSelector(StreamTtsSource.entries, selected, { it.label }, onSelected = onSelected)

/**
 * Whether the menu is open belongs to the caller. The button toggles it and a dismissal closes it.
 */
@Composable
internal fun SeparatorSelectorField(
    label: String,
    selected: NotificationSpeechSeparator,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelected: (NotificationSpeechSeparator) -> Unit,
) {
    Box {
        OutlinedButton(onClick = { onExpandedChange(!expanded) }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${selected.label}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            NotificationSpeechSeparator.entries.forEach { separator ->
                DropdownMenuItem(
                    text = { Text(separator.label) },
                    onClick = { onSelected(separator); onExpandedChange(false) },
                )
            }
        }
    }
}

/** Title and detail of a listed item, with its buttons on a line below. */
@Composable
private fun SettingsListRow(title: String, detail: String, actions: @Composable RowScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        // A blank detail is left out instead of drawing an empty line.
        if (detail.isNotBlank()) {
            Text(detail, style = MaterialTheme.typography.labelMedium, color = NotificationPanelMuted)
        }
        // Action buttons scroll sideways instead of wrapping when they don't fit.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), content = actions)
    }
}

/**
 * Example: triggers "hola" and "hey" with replacement "saludo" give "hola, hey -> saludo". With no
 * triggers the result starts with " -> ".
 */
private fun ruleDetail(triggers: List<String>, replacement: String) = "${triggers.joinToString(", ")} -> $replacement"

@Composable
internal fun SpeechReplacementRuleRow(
    rule: NotificationSpeechReplacementRule,
    appLabel: (String) -> String,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onRemove: () -> Unit,
) {
    SettingsListRow(
        title = "${rule.name} - ${rule.packageName?.let(appLabel) ?: "Todas las apps"}",
        detail = ruleDetail(rule.triggerPhrases, rule.replacementText),
    ) {
        // The toggle button's content comes from SpeechReplacementRuleRowContent and reflects the
        // rule's state.
        TextButton(onClick = onToggle) { SpeechReplacementRuleRowContent(rule) }
        TextButton(onClick = onEdit) { Text("Editar") }
        TextButton(onClick = onRemove) { Text("Quitar") }
    }
}

@Composable
internal fun StreamSpeechReplacementRuleRow(
    rule: StreamSpeechReplacementRule,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    SettingsListRow(title = rule.name, detail = ruleDetail(rule.triggerPhrases, rule.replacementText)) {
        TextButton(onClick = onToggle) { StreamSpeechReplacementRuleRowContent(rule) }
        TextButton(onClick = onEdit) { Text("Editar") }
        TextButton(onClick = onDelete) { Text("Quitar") }
    }
}

/**
 * Only labels whose flag is true are joined. Example: Mensaje true, Título false and App true give
 * "Aplica a: Mensaje, App". With no flag set, only the prefix remains.
 */
private fun appliesTo(vararg fields: Pair<Boolean, String>) =
    "Aplica a: " + fields.filter { it.first }.joinToString(", ") { it.second }

@Composable
internal fun NotificationBlacklistRuleRow(rule: NotificationBlacklistRule, onEdit: () -> Unit, onDelete: () -> Unit) {
    SettingsListRow(
        title = rule.term,
        detail = appliesTo(rule.matchMessage to "Mensaje", rule.matchTitle to "Título", rule.matchSender to "Emisor", rule.matchApp to "App"),
    ) {
        TextButton(onClick = onEdit) { Text("Editar") }
        TextButton(onClick = onDelete) { Text("Quitar") }
    }
}

@Composable
internal fun StreamBlacklistRuleRow(rule: StreamBlacklistRule, onEdit: () -> Unit, onDelete: () -> Unit) {
    SettingsListRow(
        title = rule.term,
        detail = appliesTo(rule.matchMessage to "Mensaje", rule.matchSender to "Usuario", rule.matchSource to "Origen"),
    ) {
        TextButton(onClick = onEdit) { Text("Editar") }
        TextButton(onClick = onDelete) { Text("Quitar") }
    }
}

@Composable
internal fun BlockedRecordRow(record: BlockedNotificationRecord, labelFor: (String) -> String, onTogglePinned: () -> Unit) {
    SettingsListRow(
        title = listOfNotNull(labelFor(record.packageName), record.senderLabel).joinToString(" - "),
        detail = listOfNotNull(record.messagePreview, record.reason).joinToString("\n"),
    ) {
        TextButton(onClick = onTogglePinned) { Text(if (record.pinned) "Desfijar" else "Fijar") }
    }
}

@Composable
internal fun IgnoreRuleRow(
    rule: NotificationIgnoreRule,
    appLabelForRule: (String) -> String,
    onPinnedClick: () -> Unit,
    onRemove: () -> Unit,
) {
    SettingsListRow(
        title = listOfNotNull(rule.packageName?.let(appLabelForRule), rule.senderLabel ?: "Toda la app").joinToString(" - "),
        detail = rule.reason,
    ) {
        TextButton(onClick = onPinnedClick) { Text(if (rule.pinned) "Desfijar" else "Fijar") }
        TextButton(onClick = onRemove) { Text("Quitar") }
    }
}

@Composable
internal fun IgnoreAppButtonLabel() {
    Text("Silenciar toda la app")
}

@Composable
internal fun SenderSearchLabel() {
    Text("Buscar remitente")
}

@Composable
internal fun SilenceSenderRow(candidate: IgnoreSenderCandidate, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        val avatar = remember(candidate.avatarPng) {
            // Decoding runs again only when the bytes change. Bytes BitmapFactory can't decode
            // give null, and the row is drawn without an image.
            candidate.avatarPng?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
        if (avatar != null) {
            Image(bitmap = avatar, contentDescription = null, modifier = Modifier.size(36.dp).clip(CircleShape))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(candidate.senderLabel, style = MaterialTheme.typography.bodyMedium)
            Text(candidate.contextLabel, style = MaterialTheme.typography.labelMedium, color = NotificationPanelMuted)
        }
        Button(onClick = onClick) { Text("Silenciar") }
    }
}

@Composable
internal fun PriorityTargetRow(option: PriorityTargetOption, priority: Int, enabled: Boolean, onPriorityChange: (Int) -> Unit) {
    Column {
        Text("${option.title} (${option.typeLabel})", style = MaterialTheme.typography.bodyMedium)
        Text(option.subtitle, style = MaterialTheme.typography.labelMedium, color = NotificationPanelMuted)
        // The priority field appears only when enabled is true. The title and subtitle always
        // show.
        if (enabled) {
            // This reuses NumberSettingRow, so the priority gets the same digit filter and
            // six-digit cap.
            NumberSettingRow(title = "Prioridad", value = priority, suffix = "", onValueChange = onPriorityChange)
        }
    }
}

@Composable
internal fun AppAliasListRow(app: KnownAppOption, currentAlias: String, onClick: () -> Unit) {
    // The whole entry is the click target.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(app.systemLabel, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = "${currentAlias.ifBlank { "Sin alias" }} - ${app.packageName}",
            style = MaterialTheme.typography.labelMedium,
            color = NotificationPanelMuted,
        )
    }
}
