/*
 * Renders the body of a dialog for creating or editing a sound event rule: a name, a trigger
 * command, one or more apps chosen from a searchable, paged list, and a local audio file with a
 * preview toggle. Edits are written straight into caller-owned MutableState and SnapshotStateList
 * objects, while derived inputs such as visibleApps, appPageCount, normalizedCommand and canSave
 * arrive as fixed values. Invoking an instance as a composable draws the content. Guardar passes
 * the collected values to onSave, Cancelar calls onDismiss, and sound preview goes through
 * SoundEventSettingsStore, whose progress is read back via playbackState.
 */
package com.example.noti.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.SoundEventPlaybackState
import com.example.noti.notifications.SoundEventRule
import com.example.noti.notifications.SoundEventSettingsStore
import com.example.noti.subscription.SubscriptionFeature

/**
 * The mutable holders are shared with the caller, so every change made here is visible outside.
 * The plain values (visibleApps, filteredApps, appPageCount, normalizedCommand, canSave,
 * selectedLabels) are fixed at construction and change only when a new instance is built with
 * fresh ones.
 */
private class SoundEventRuleDialogContent(
    private val initialRule: SoundEventRule?,
    private val name: MutableState<String>,
    private val commandText: MutableState<String>,
    private val selectedLabels: List<String>,
    private val appQuery: MutableState<String>,
    private val appPageIndex: MutableIntState,
    private val visibleApps: List<EventAppOption>,
    private val appPageCount: Int,
    private val filteredApps: List<EventAppOption>,
    private val canUseMultiAppEvents: Boolean,
    private val selectedPackages: SnapshotStateList<String>,
    private val soundLabel: MutableState<String>,
    private val soundPickerLauncher: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val playbackState: androidx.compose.runtime.State<SoundEventPlaybackState>,
    private val soundUri: MutableState<String>,
    private val context: android.content.Context,
    private val onDismiss: () -> Unit,
    private val onSave: (String?, String, List<String>, List<String>, String, String, String) -> Unit,
    private val normalizedCommand: String,
    private val canSave: Boolean
) {
    @Composable
    private fun SoundPreviewButtonLabel() {
        // Both conditions must hold: the store's active URI matches the current selection, and a
        // sound has been chosen. With a blank URI the label always reads Probar.
        val isActivePreview =
            playbackState.value.activeSoundUri == soundUri.value &&
                soundUri.value.isNotBlank()
        Icon(
            imageVector = if (isActivePreview) Icons.Outlined.Stop else Icons.Outlined.VolumeUp,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
        Text(if (isActivePreview) "Detener" else "Probar")
    }

    @Composable
    operator fun invoke() {
        // The height cap together with verticalScroll makes tall content scroll inside a 700dp
        // area instead of growing the dialog.
        Column(
            modifier =
                Modifier.fillMaxWidth().heightIn(max = 700.dp).verticalScroll(rememberScrollState())
                    .padding(20.dp)
        ) {
            // A null initialRule means the dialog creates a rule; any rule passed in means it
            // edits that one.
            Text(
                text = if (initialRule == null) "Nuevo evento" else "Editar evento",
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("Nombre") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(14.dp))
            OutlinedTextField(
                value = commandText.value,
                onValueChange = { commandText.value = it },
                label = { Text("Comando") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Cuando la notificacion o el chat contenga este comando, se reproducira el sonido.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text("Apps del evento", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(6.dp))
            // With nothing selected, a muted hint is shown; otherwise the labels are joined with
            // commas, for example "Chat, Mail".
            Text(
                text =
                    if (selectedLabels.isEmpty()) "Selecciona una o mas apps."
                    else selectedLabels.joinToString(", "),
                color =
                    if (selectedLabels.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = appQuery.value,
                onValueChange = {
                    appQuery.value = it
                    appPageIndex.intValue = 0
                },
                label = { Text("Buscar app") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(12.dp))
            if (visibleApps.isEmpty()) {
                Text(
                    text = "No encontramos apps para esta busqueda.",
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Each row is checked when its package is in selectedPackages, so checks persist
                // across searches and pages.
                visibleApps.forEachIndexed { index, option ->
                    EventAppSelectionRow(
                        option = option,
                        checked = option.packageName in selectedPackages,
                        onToggle = {
                            if (option.packageName in selectedPackages) {
                                selectedPackages.remove(option.packageName)
                            } else {
                                // Without multi-app access the selection holds at most one
                                // package. With [a], tapping b clears the list and adds b, giving
                                // [b]. Tapping b again removes it, giving [].
                                if (canUseMultiAppEvents) {
                                    selectedPackages.add(option.packageName)
                                } else {
                                    selectedPackages.clear()
                                    selectedPackages.add(option.packageName)
                                }
                            }
                        }
                    )
                    // Spacing goes only between rows, not after the last one.
                    if (index != visibleApps.lastIndex) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The paging controls appear only when the current page has apps to show.
                NotificationPagingControls(
                    currentPage = appPageIndex.intValue,
                    totalPages = appPageCount,
                    pageSize = 10,
                    totalItems = filteredApps.size,
                    onPreviousPage = {
                        appPageIndex.intValue = (appPageIndex.intValue - 1).coerceAtLeast(0)
                    },
                    onNextPage = {
                        appPageIndex.intValue =
                            (appPageIndex.intValue + 1).coerceAtMost(appPageCount - 1)
                    },
                    onSelectPage = { appPageIndex.intValue = it }
                )
            }
            // The lock notice for the multi-app feature appears whenever that feature is
            // unavailable, explaining why choosing another app replaces the current one.
            if (!canUseMultiAppEvents) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = lockMessage(SubscriptionFeature.MULTI_APP_SOUND_EVENTS),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            Text("Sonido", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // A blank soundLabel shows a muted prompt; otherwise the stored label is shown in the
            // normal text color.
            Text(
                text =
                    if (soundLabel.value.isBlank()) "Aun no has elegido un sonido local."
                    else soundLabel.value,
                color =
                    if (soundLabel.value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Opens the document picker filtered to audio MIME types. The chosen URI arrives
                // in the launcher's callback, not here, so soundUri and soundLabel are updated
                // outside this class.
                Button(
                    onClick = { soundPickerLauncher.launch(arrayOf("audio/*")) },
                    modifier = Modifier.weight(1f)
                ) { Text("Elegir") }
                // Acts as a toggle. If the store is already playing this URI, it stops; otherwise
                // it starts playing the current selection. The button is disabled while no sound
                // is chosen, so playSoundUri is never called with a blank URI from here.
                androidx.compose.material3.OutlinedButton(
                    onClick = {
                        if (playbackState.value.activeSoundUri == soundUri.value) {
                            SoundEventSettingsStore.stopActivePlayback()
                        } else {
                            SoundEventSettingsStore.playSoundUri(context, soundUri.value)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = soundUri.value.isNotBlank()
                ) { SoundPreviewButtonLabel() }
            }
            Spacer(modifier = Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss; edits already written into the shared state holders
                // are not undone here.
                TextButton(onClick = onDismiss) { Text("Cancelar") }
                // Save is enabled only by the canSave value supplied at construction.
                Button(
                    onClick = {
                        onSave(
                            initialRule?.id,
                            name.value.trim(),
                            (if (canUseMultiAppEvents) selectedPackages.toList()
                            else selectedPackages.toList().take(1)),
                            (if (canUseMultiAppEvents) selectedLabels.toList()
                            else selectedLabels.toList().take(1)),
                            normalizedCommand,
                            soundUri.value,
                            soundLabel.value
                        )
                    },
                    enabled = canSave
                ) { Text("Guardar") }
            }
        }
    }
}
