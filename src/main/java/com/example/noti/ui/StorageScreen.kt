/*
 * Shows three storage options. Each is a row with a switch that writes a setting to
 * StorageSettingsStore and a button that empties the matching store. The four stores are
 * initialised once when the screen enters composition. After that the switches follow
 * StorageSettingsStore.state, and infoText keeps the last clear confirmation. The switch and the
 * button of a row are independent: the button only calls clearAll and never changes the setting.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.NotificationHistoryStore
import com.example.noti.notifications.StorageSettingsStore
import com.example.noti.notifications.StreamDonationsStore
import com.example.noti.notifications.StreamSilenceStore

/**
 * What the app keeps on the device: one switch per kind of record (StorageSettingsStore) and a
 * button that deletes what that kind already stored.
 */
@Composable
fun StorageScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The stores open their databases here, so a clear reaches the stored rows too.
    LaunchedEffect(Unit) {
        // StorageSettingsStore feeds every switch; the other three stores are used here only by
        // the clear buttons.
        StorageSettingsStore.init(context)
        NotificationHistoryStore.init(context)
        StreamSilenceStore.init(context)
        StreamDonationsStore.init(context)
    }
    // Each switch's checked value comes from this state, not from the tap, so a switch moves only
    // when the store's state changes.
    val settings by StorageSettingsStore.state.collectAsState()
    // Held only in memory for this screen; an empty value hides the message.
    var infoText by remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                NotificationEyebrow("Almacenamiento")
                Text(
                    text = appText("Elige que guarda la app en este dispositivo y borra lo guardado cuando quieras."),
                    color = NotificationPanelMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The method reference is called with the Switch's new Boolean. onClear runs
                // clearAll first and then sets the confirmation text.
                StorageOptionRow(
                    title = "Historial de notificaciones",
                    description = "Cada notificacion recibida, para verla en Historial.",
                    checked = settings.saveNotificationHistory,
                    onCheckedChange = StorageSettingsStore::setSaveNotificationHistory,
                    onClear = {
                        NotificationHistoryStore.clearAll()
                        infoText = "Historial de notificaciones borrado."
                    }
                )
                StorageOptionRow(
                    title = "Silencios de streams",
                    description = "Usuarios silenciados y vistos recientemente en los chats.",
                    checked = settings.saveStreamSilence,
                    onCheckedChange = StorageSettingsStore::setSaveStreamSilence,
                    onClear = {
                        StreamSilenceStore.clearAll()
                        infoText = "Silencios de streams borrados."
                    }
                )
                StorageOptionRow(
                    title = "Donaciones de streams",
                    description = "Usuarios que donaron en los chats.",
                    checked = settings.saveStreamDonations,
                    onCheckedChange = StorageSettingsStore::setSaveStreamDonations,
                    onClear = {
                        StreamDonationsStore.clearAll()
                        infoText = "Donaciones de streams borradas."
                    }
                )
                // isNotBlank also hides a text made only of spaces. Each clear replaces the
                // previous text rather than adding to it.
                if (infoText.isNotBlank()) {
                    Text(appText(infoText), color = NotificationPanelSuccess, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
private fun StorageOptionRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClear: () -> Unit
) {
    // Vertical centering lines up the switch and button with the two-line text column.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width left after the switch and button, so a long
        // description wraps instead of pushing them off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(appText(title), color = Color.White, style = MaterialTheme.typography.titleSmall)
            Text(appText(description), color = NotificationPanelMuted, style = MaterialTheme.typography.labelMedium)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = notiSwitchColors())
        // Borrar asks for no confirmation; onClear runs on the first tap.
        OutlinedButton(onClick = onClear) { Text(appText("Borrar")) }
    }
}
