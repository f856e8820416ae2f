/*
 * Renders the sound-event screen. It has a settings card for the event volume used while TTS is
 * speaking, a searchable list of sound rules with preview, edit and delete actions, and a dialog
 * that creates or edits one rule. Rule, playback, TTS, subscription and notification data are read
 * from the stores' state flows. The screen keeps only UI state (query, page, the rule being
 * edited) and writes changes back through store calls such as upsertRule, removeRule and playRule.
 * Subscription access decides how many rules can be created or shown and whether one event may
 * target several apps.
 */
package com.example.noti.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.noti.notifications.NotificationItem
import com.example.noti.notifications.NotificationRepository
import com.example.noti.notifications.NotificationSpeechFormatter
import com.example.noti.notifications.SoundEventRule
import com.example.noti.notifications.SoundEventSettingsStore
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.notifications.TtsSettingsStore
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.util.Locale

/**
 * One page size serves both the main rule list and the app list inside the dialog.
 */
private const val EVENTS_PAGE_SIZE = 10
/**
 * On the free plan this caps both how many rules can be created and how many are shown. The
 * free-plan banner text states the same limit of 5 separately, so both must change together.
 */
private const val FREE_MAX_SOUND_EVENTS = 5

@Composable
fun NotificationEventsScreen(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on Unit, so the three stores are initialised once each time this screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        SoundEventSettingsStore.init(context)
        TtsSettingsStore.init(context)
        SubscriptionStore.init(context)
    }
    // collectAsState without an initial value only exists for StateFlow, so each of these reads
    // the store's current value at once and recomposes on every change.
    val soundSettings by SoundEventSettingsStore.state.collectAsState()
    val playbackState by SoundEventSettingsStore.playbackState.collectAsState()
    val ttsSettings by TtsSettingsStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    val items by NotificationRepository.items.collectAsState()
    val canUseMultiAppEvents = subscriptionState.hasUnlockedAccess
    // Int.MAX_VALUE makes the limit effectively unreachable for unlocked users. Free users get 5,
    // so with 5 saved rules canCreateMoreEvents is false and "Nuevo evento" is disabled.
    val maxSoundEvents = if (canUseMultiAppEvents) Int.MAX_VALUE else FREE_MAX_SOUND_EVENTS
    val canCreateMoreEvents = soundSettings.rules.size < maxSoundEvents
    // The editor's multi-app permission is read through hasFeature for MULTI_APP_SOUND_EVENTS
    // rather than derived from hasUnlockedAccess as the list limits are.
    val canUseMultiAppEventsInEditor = SubscriptionStore.hasFeature(SubscriptionFeature.MULTI_APP_SOUND_EVENTS)

    var eventQuery by remember { mutableStateOf("") }
    var pageIndex by remember { mutableIntStateOf(0) }
    var editingRule by remember { mutableStateOf<SoundEventRule?>(null) }
    var showEditor by remember { mutableStateOf(false) }

    // Recomputed whenever the recent notification items change, and this runs during composition,
    // including the installed-apps query.
    val availableAppOptions = remember(items) { loadEventAppOptions(context, items) }
    // Sorting happens before filtering, so matches stay newest first. The query is trimmed and
    // lowercased once, then matched as a substring of the name, command, sound label or any app
    // label. A blank query keeps every rule.
    val filteredRules = remember(soundSettings.rules, eventQuery) {
        val query = eventQuery.trim().lowercase(Locale.getDefault())
        soundSettings.rules
            .sortedByDescending { it.createdAtMillis }
            .filter { rule ->
                query.isBlank() ||
                    rule.name.lowercase(Locale.getDefault()).contains(query) ||
                    rule.commandText.lowercase(Locale.getDefault()).contains(query) ||
                    rule.soundLabel.lowercase(Locale.getDefault()).contains(query) ||
                    rule.appLabels.any { appLabel ->
                        appLabel.lowercase(Locale.getDefault()).contains(query)
                    }
            }
    }
    // Free users always get a single page, because their list is cut to the first few rules
    // instead of paged.
    val totalPages = remember(filteredRules.size, canUseMultiAppEvents) {
        if (canUseMultiAppEvents) {
            pageCount(filteredRules.size, EVENTS_PAGE_SIZE)
        } else {
            1
        }
    }
    LaunchedEffect(totalPages) {
        // Clamps the current page after the page count changes, for example after deletions or a
        // narrower search. If the count drops from 3 to 2 while on page index 2, the index becomes
        // 1. coerceAtLeast(0) keeps the range from 0 to 0 when the count is 0, since coerceIn
        // throws when the maximum is below the minimum.
        pageIndex = pageIndex.coerceIn(0, (totalPages - 1).coerceAtLeast(0))
    }
    // Unlocked users see the current page slice. Free users see at most the first
    // FREE_MAX_SOUND_EVENTS filtered rules, so older rules beyond that are not listed.
    val visibleRules = remember(filteredRules, pageIndex, canUseMultiAppEvents) {
        if (canUseMultiAppEvents) {
            pageSlice(filteredRules, pageIndex, EVENTS_PAGE_SIZE)
        } else {
            filteredRules.take(FREE_MAX_SOUND_EVENTS)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Eventos",
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Cada evento detecta un comando dentro del mensaje de una o mas apps o chats de streams y luego reproduce un sonido local.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Ejemplo: si Yape o Twitch detectan el comando que elegiste, se reproduce el sonido del evento.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Pro is checked before beta, so an account with both shows the Pro message. Every
                // other state falls back to the free-plan text.
                Text(
                    text = if (subscriptionState.isProActive) {
                        "Plan Pro activo: puedes usar varios eventos y varias apps por evento."
                    } else if (subscriptionState.isBetaAccess) {
                        "Beta activa: puedes usar varios eventos y varias apps por evento sin límite."
                    } else {
                        "Plan gratis: hasta 5 eventos y 1 app o plataforma por evento. Pro desbloquea multiples."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "Volumen del evento mientras el TTS esta activo",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Define a que volumen sonara el evento mientras el TTS este leyendo. Cuando el TTS termine, el evento vuelve a 100%. Recomendado: 50%.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Shows the stored event volume next to the TTS priority volume so both can be
                // compared while dragging.
                Text(
                    text = "Evento durante TTS: ${soundSettings.eventVolumeWhileTtsPercent}% · TTS actual: ${ttsSettings.priorityAudioVolumePercent}%",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Each drag step writes straight to the store. toInt truncates, so 49.7 is stored
                // as 49. The range keeps the event volume between 10 and 100 percent.
                Slider(
                    value = soundSettings.eventVolumeWhileTtsPercent.toFloat(),
                    onValueChange = { value ->
                        SoundEventSettingsStore.setEventVolumeWhileTtsPercent(value.toInt())
                    },
                    valueRange = 10f..100f,
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = "Eventos de sonido", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(12.dp))
                // Changing the query also jumps back to the first page, so a shorter result list
                // never opens on a page that no longer exists.
                OutlinedTextField(
                    value = eventQuery,
                    onValueChange = { value ->
                        eventQuery = value
                        pageIndex = 0
                    },
                    label = { Text("Buscar evento") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Clearing editingRule before opening the dialog makes it start empty and save
                    // with a null id.
                    Button(
                        enabled = canCreateMoreEvents,
                        onClick = {
                            editingRule = null
                            showEditor = true
                        },
                    ) {
                        Text("Nuevo evento")
                    }
                }
                // The lock hint appears only for free users who have hit the rule limit, not for
                // unlocked users.
                if (!canCreateMoreEvents && !canUseMultiAppEvents) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = lockMessage(SubscriptionFeature.MULTIPLE_SOUND_EVENTS),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The empty message tells apart "no rules at all" from "rules exist but none match
                // the search".
                if (visibleRules.isEmpty()) {
                    Text(
                        text = if (soundSettings.rules.isEmpty()) {
                            "Aun no has creado eventos."
                        } else {
                            "No hay eventos para esta busqueda."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Playing state is matched by sound URI, so every row whose rule uses the
                    // currently playing file shows "Detener".
                    visibleRules.forEachIndexed { index, rule ->
                        SoundEventRuleRow(
                            rule = rule,
                            isPlaying = playbackState.activeSoundUri == rule.soundUri,
                            onPreview = {
                                SoundEventSettingsStore.playRule(context, rule)
                            },
                            onStop = {
                                SoundEventSettingsStore.stopActivePlayback()
                            },
                            onEdit = {
                                editingRule = rule
                                showEditor = true
                            },
                            onDelete = {
                                SoundEventSettingsStore.removeRule(rule.id)
                            },
                        )
                        // Adds spacing only between rows, never after the last one.
                        if (index != visibleRules.lastIndex) {
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }
                    // Paging controls appear only for unlocked users, whose list is the only one
                    // split into pages.
                    if (canUseMultiAppEvents) {
                        Spacer(modifier = Modifier.height(12.dp))
                        NotificationPagingControls(
                            currentPage = pageIndex,
                            totalPages = totalPages,
                            pageSize = EVENTS_PAGE_SIZE,
                            totalItems = filteredRules.size,
                            onPreviousPage = {
                                pageIndex = (pageIndex - 1).coerceAtLeast(0)
                            },
                            onNextPage = {
                                pageIndex = (pageIndex + 1).coerceAtMost(totalPages - 1)
                            },
                            onSelectPage = { selectedPage ->
                                pageIndex = selectedPage
                            },
                        )
                    }
                }
            }
        }
    }

    if (showEditor) {
        // Both callbacks stop any preview before closing and reset editingRule, so the next "Nuevo
        // evento" does not reuse the last edited rule.
        SoundEventRuleDialog(
            rule = editingRule,
            apps = availableAppOptions,
            canUseMultiAppEvents = canUseMultiAppEventsInEditor,
            onDismiss = {
                SoundEventSettingsStore.stopActivePlayback()
                showEditor = false
                editingRule = null
            },
            onSave = { ruleId, name, packageNames, appLabels, commandText, soundUri, soundLabel ->
                SoundEventSettingsStore.stopActivePlayback()
                SoundEventSettingsStore.upsertRule(
                    ruleId = ruleId,
                    name = name,
                    packageNames = packageNames,
                    appLabels = appLabels,
                    commandText = commandText,
                    soundUri = soundUri,
                    soundLabel = soundLabel,
                )
                showEditor = false
                editingRule = null
            },
        )
    }
}

@Composable
private fun SoundEventRuleRow(
    rule: SoundEventRule,
    isPlaying: Boolean,
    onPreview: () -> Unit,
    onStop: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = rule.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Comando: ${rule.commandText}",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Apps: ${rule.appLabels.joinToString(", ")}",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "Sonido: ${rule.soundLabel}",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The three buttons share the row equally through weight(1f).
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = if (isPlaying) onStop else onPreview,
                ) {
                    Text(if (isPlaying) "Detener" else "Probar")
                }
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = onEdit,
                ) {
                    Text("Editar")
                }
                TextButton(
                    modifier = Modifier.weight(1f),
                    onClick = onDelete,
                ) {
                    Text("Quitar")
                }
            }
        }
    }
}

@Composable
private fun SoundEventRuleDialog(
    rule: SoundEventRule?,
    apps: List<EventAppOption>,
    onDismiss: () -> Unit,
    onSave: (String?, String, List<String>, List<String>, String, String, String) -> Unit,
    canUseMultiAppEvents: Boolean,
) {
    val context = LocalContext.current
    val playbackState by SoundEventSettingsStore.playbackState.collectAsState()
    var name by remember(rule?.id) { mutableStateOf(rule?.name.orEmpty()) }
    var commandText by remember(rule?.id) { mutableStateOf(rule?.commandText.orEmpty()) }
    var selectedAppsSearch by remember(rule?.id) { mutableStateOf("") }
    var selectedAppsPageIndex by remember(rule?.id) { mutableIntStateOf(0) }
    var soundUri by remember(rule?.id) { mutableStateOf(rule?.soundUri.orEmpty()) }
    var soundLabel by remember(rule?.id) { mutableStateOf(rule?.soundLabel.orEmpty()) }
    // A snapshot state list, so adding or removing a package recomposes the checkboxes and the
    // label summary.
    val selectedPackages = remember(rule?.id) {
        mutableStateListOf<String>().apply {
            addAll(rule?.packageNames.orEmpty())
        }
    }
    // A fresh plain copy on each composition, used as a remember key. Lists compare by content, so
    // the labels are recomputed only when the selection actually changes.
    val selectedPackageList = selectedPackages.toList()
    // Labels come from the known apps first, then from the labels saved with the rule.
    val selectedLabels = remember(rule?.id, selectedPackageList, apps) {
        val labelsByPackage = apps.associate { it.packageName to it.appLabel }
        // Pairs saved packages with saved labels by position. zip stops at the shorter list, so a
        // package without a matching saved label falls through to its package name.
        val savedLabelsByPackage = rule?.packageNames?.zip(rule.appLabels)?.toMap() ?: emptyMap()
        // The output keeps the order of selectedPackageList, so the labels passed to onSave line
        // up with selectedPackages.toList().
        selectedPackageList.map { packageName ->
            labelsByPackage[packageName] ?: savedLabelsByPackage[packageName] ?: packageName
        }
    }
    // A blank query returns the full list. Otherwise apps match on label or package name,
    // case-insensitively.
    val filteredSelectedApps = remember(apps, selectedAppsSearch) {
        val query = selectedAppsSearch.trim().lowercase(Locale.getDefault())
        if (query.isBlank()) {
            apps
        } else {
            apps.filter { app ->
                app.appLabel.lowercase(Locale.getDefault()).contains(query) ||
                    app.packageName.lowercase(Locale.getDefault()).contains(query)
            }
        }
    }
    val selectedAppsPageCount = remember(filteredSelectedApps.size) {
        pageCount(filteredSelectedApps.size, EVENTS_PAGE_SIZE)
    }
    LaunchedEffect(selectedAppsPageCount) {
        // Same clamp as the main list: keeps the page index valid when the search shrinks the app
        // list, and stays at 0 when the count is 0.
        selectedAppsPageIndex = selectedAppsPageIndex.coerceIn(0, (selectedAppsPageCount - 1).coerceAtLeast(0))
    }
    val visibleSelectedApps = remember(filteredSelectedApps, selectedAppsPageIndex) {
        pageSlice(filteredSelectedApps, selectedAppsPageIndex, EVENTS_PAGE_SIZE)
    }

    // OpenDocument returns a document URI, or null when the user backs out of the picker.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The persistable read grant lets the saved URI be opened again after the app restarts.
        // Providers that do not offer one throw, and runCatching ignores that failure, so the URI
        // is stored either way.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        soundUri = uri.toString()
        // The label is resolved once at pick time and saved with the rule, so it does not change
        // later if the file is renamed.
        soundLabel = resolveSoundDisplayName(context, uri)
    }

    val trimmedCommand = commandText.trim()
    // A name is not required, but a command, a sound and at least one app are. When "Guardar" is
    // tapped, a blank name becomes the trimmed command.
    val canSave = trimmedCommand.isNotBlank() &&
        soundUri.isNotBlank() &&
        selectedPackages.isNotEmpty()

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Text(
                    text = if (rule == null) "Nuevo evento" else "Editar evento",
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nombre") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = commandText,
                    onValueChange = { commandText = it },
                    label = { Text("Comando") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = "Apps o plataformas", style = MaterialTheme.typography.titleSmall)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = if (selectedLabels.isEmpty()) {
                        "Ninguna seleccionada"
                    } else {
                        selectedLabels.joinToString(", ")
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shows the lock hint when the editor is limited to one app per event.
                if (!canUseMultiAppEvents) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = lockMessage(SubscriptionFeature.MULTI_APP_SOUND_EVENTS),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = selectedAppsSearch,
                    onValueChange = {
                        selectedAppsSearch = it
                        selectedAppsPageIndex = 0
                    },
                    label = { Text("Buscar app") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(8.dp))
                visibleSelectedApps.forEach { option ->
                    val checked = option.packageName in selectedPackages
                    EventAppSelectionRow(
                        option = option,
                        checked = checked,
                        onToggle = {
                            if (checked) {
                                // Unchecking only removes this package, so the selection can
                                // become empty, and canSave then turns false.
                                selectedPackages.remove(option.packageName)
                            } else {
                                // Without multi-app access an event keeps a single app.
                                if (!canUseMultiAppEvents) {
                                    // For example, if package A is selected and the user checks B,
                                    // the list becomes just [B].
                                    selectedPackages.clear()
                                }
                                selectedPackages.add(option.packageName)
                            }
                        },
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Unlike the main list, the dialog always shows paging controls, whatever the
                // plan.
                NotificationPagingControls(
                    currentPage = selectedAppsPageIndex,
                    totalPages = selectedAppsPageCount,
                    pageSize = EVENTS_PAGE_SIZE,
                    totalItems = filteredSelectedApps.size,
                    onPreviousPage = {
                        selectedAppsPageIndex = (selectedAppsPageIndex - 1).coerceAtLeast(0)
                    },
                    onNextPage = {
                        selectedAppsPageIndex = (selectedAppsPageIndex + 1).coerceAtMost(selectedAppsPageCount - 1)
                    },
                    onSelectPage = { selectedPage ->
                        selectedAppsPageIndex = selectedPage
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Sonido: ${soundLabel.ifBlank { "sin elegir" }}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The dialog can only stop playback. The stop button appears only when the chosen
                // sound is the one playing, for example after it was started from a list row.
                val isPreviewPlaying = soundUri.isNotBlank() && playbackState.activeSoundUri == soundUri
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        onClick = { launcher.launch(arrayOf("audio/*")) },
                    ) {
                        Text("Elegir sonido")
                    }
                    if (isPreviewPlaying) {
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            onClick = { SoundEventSettingsStore.stopActivePlayback() },
                        ) {
                            Text("Detener")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("Cancelar")
                    }
                    Button(
                        enabled = canSave,
                        onClick = {
                            onSave(
                                rule?.id,
                                name.trim().ifBlank { trimmedCommand },
                                selectedPackages.toList(),
                                selectedLabels,
                                trimmedCommand,
                                soundUri,
                                soundLabel,
                            )
                        },
                    ) {
                        Text("Guardar")
                    }
                }
            }
        }
    }
}

@Composable
internal fun EventAppSelectionRow(
    option: EventAppOption,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                onValueChange = { onToggle() },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = option.appLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (option.isRecommended) {
                    FilterChip(
                        selected = true,
                        onClick = { onToggle() },
                        label = { Text("Recomendado") },
                    )
                }
            }
            Text(
                text = if (option.isStreamSource) {
                    "Plataforma de streams"
                } else {
                    option.packageName
                },
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Builds the app choices in an insertion-ordered map keyed by package name, then sorts them.
 * Stream sources are added first under the package names the settings store assigns them. Packages
 * from recent notifications come next and overwrite any entry with the same key. Last, installed
 * apps whose package or label contains "yape" are added if not already present. Only recent or
 * installed entries matching "yape" are marked recommended.
 */
private fun loadEventAppOptions(
    context: Context,
    recentItems: List<NotificationItem>,
): List<EventAppOption> {
    val packageManager = context.packageManager
    val options = linkedMapOf<String, EventAppOption>()
    // Converted to a set so each recent package is resolved only once, however many notifications
    // it posted.
    val recentPackageNames = recentItems.map { it.packageName }.toSet()
    StreamTtsSource.entries.forEach { source ->
        val packageName = SoundEventSettingsStore.streamPackageName(source)
        options[packageName] = EventAppOption(
            packageName = packageName,
            appLabel = source.label,
            isRecommended = false,
            isStreamSource = true,
        )
    }

    recentPackageNames.forEach { packageName ->
        val label = NotificationSpeechFormatter.resolveAppLabel(context, packageName)
        val shouldRecommend = packageName.contains("yape", ignoreCase = true) ||
            label.contains("yape", ignoreCase = true)
        options[packageName] = EventAppOption(
            packageName = packageName,
            appLabel = label,
            isRecommended = shouldRecommend,
        )
    }

    // If listing installed apps throws, the function continues with an empty list, so only stream
    // sources and recent packages are offered.
    val installedApps = runCatching {
        packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    }.getOrDefault(emptyList())

    installedApps.forEach { appInfo ->
        val packageName = appInfo.packageName
        val label = runCatching {
            // A label lookup that throws falls back to the package name, and the next line does
            // the same for a blank label.
            packageManager.getApplicationLabel(appInfo)?.toString().orEmpty()
        }.getOrDefault(packageName)
        val resolvedLabel = label.ifBlank { packageName }
        val shouldInclude = packageName.contains("yape", ignoreCase = true) ||
            resolvedLabel.contains("yape", ignoreCase = true)
        if (!shouldInclude) return@forEach
        // Packages already added from streams or recent notifications keep their existing entry,
        // including its recommended flag.
        if (options.containsKey(packageName)) return@forEach
        options[packageName] = EventAppOption(
            packageName = packageName,
            appLabel = resolvedLabel,
            isRecommended = true,
        )
    }

    // false sorts before true, so the negations put recommended apps first, then stream sources,
    // then the rest, each group ordered by lowercased label.
    return options.values.sortedWith(
        compareBy<EventAppOption>(
            { !it.isRecommended },
            { !it.isStreamSource },
            { it.appLabel.lowercase(Locale.getDefault()) },
        ),
    )
}

/**
 * Resolves a readable name for a picked sound. It queries the provider's DISPLAY_NAME column, and
 * use closes the cursor. Any exception from the query is swallowed, which leaves label null.
 */
private fun resolveSoundDisplayName(context: Context, uri: Uri): String {
    var label: String? = null
    runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A column index of -1 means the provider lacks the column, and moveToFirst fails on
            // an empty cursor. Either case leaves label null.
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                label = cursor.getString(columnIndex)
            }
        }
    }
    // Fallback chain: a blank display name counts as missing, then the URI's last path segment is
    // used, and "Sonido local" is used only when the URI has no path segment.
    return label?.ifBlank { null } ?: uri.lastPathSegment ?: "Sonido local"
}
