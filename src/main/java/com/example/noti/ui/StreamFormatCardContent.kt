/*
 * Renders the speech-format editor for one stream source: a source picker, a full-message switch,
 * an optional character limit and one row per read part. The chosen source lives in the caller's
 * MutableState, and displayed values come from the profile parameter. Each control writes its
 * change straight to StreamSpeechSettingsStore, keyed by that source, and nothing here mutates the
 * profile itself.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.StreamSpeechFormatProfile
import com.example.noti.notifications.StreamSpeechSettingsStore
import com.example.noti.notifications.StreamTtsSource

@Composable
internal fun ColumnScope.StreamFormatCardContent(
    selectedStreamFormatProfile: StreamSpeechFormatProfile,
    selectedStreamFormatSource: MutableState<StreamTtsSource>,
) {
Column(Modifier.padding(16.dp)) {
        // Picking a source only writes the shared MutableState. The labels and callbacks below
        // read it again on recomposition.
        StreamSourceSelectorRow(
            selected = selectedStreamFormatSource.value,
            onSelected = { source -> selectedStreamFormatSource.value = source },
        )
        Spacer(Modifier.height(12.dp))
        Text("Formato de ${selectedStreamFormatSource.value.label}", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Configura el orden y el formato solo para ${selectedStreamFormatSource.value.label}. No afecta a notificaciones ni a las otras plataformas.",
            style = MaterialTheme.typography.bodyMedium,
        )
            Spacer(Modifier.height(12.dp))
            PremiumSwitchRow(
                title = "Leer mensaje completo",
                checked = selectedStreamFormatProfile.readFullMessage,
                onCheckedChange = { checked ->
                    StreamSpeechSettingsStore.setReadFullMessage(selectedStreamFormatSource.value, checked)
                },
            )
            // The character limit applies only when the full message is not read, so its row is
            // hidden while the switch is on.
            if (!selectedStreamFormatProfile.readFullMessage) {
                Spacer(Modifier.height(10.dp))
                NumberSettingRow(
                    title = "Maximo de caracteres a leer",
                    value = selectedStreamFormatProfile.maxReadCharacters,
                    suffix = "chars",
                    onValueChange = { value ->
                        StreamSpeechSettingsStore.setMaxReadCharacters(selectedStreamFormatSource.value, value)
                    },
                )
            }
            // Rows follow readPartOrder, and disabled parts still get a row so they can be
            // re-enabled and reordered. With three parts, index 0 cannot move up and index 2
            // (lastIndex) cannot move down.
            selectedStreamFormatProfile.readPartOrder.forEachIndexed { index, part ->
                Spacer(Modifier.height(10.dp))
                // Enabled state comes from membership in enabledReadParts, while the prefix is
                // read from the store rather than from the profile. Each callback reads
                // selectedStreamFormatSource.value when it fires, so edits go to whichever source
                // is current at that moment.
                StreamReadPartOrderRow(
                    part = part,
                    enabled = part in selectedStreamFormatProfile.enabledReadParts,
                    prefix = StreamSpeechSettingsStore.prefixFor(selectedStreamFormatSource.value, part),
                    canMoveUp = index > 0,
                    canMoveDown = index < selectedStreamFormatProfile.readPartOrder.lastIndex,
                    onEnabledChange = { enabled ->
                        StreamSpeechSettingsStore.setReadPartEnabled(selectedStreamFormatSource.value, part, enabled)
                    },
                    onPrefixChange = { prefix ->
                        StreamSpeechSettingsStore.setPartPrefix(selectedStreamFormatSource.value, part, prefix)
                    },
                    onMoveUp = {
                        StreamSpeechSettingsStore.moveReadPart(selectedStreamFormatSource.value, part, moveUp = true)
                    },
                    onMoveDown = {
                        StreamSpeechSettingsStore.moveReadPart(selectedStreamFormatSource.value, part, moveUp = false)
                    },
                )
            }
        }
}
