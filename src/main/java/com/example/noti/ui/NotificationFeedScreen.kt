/*
 * Builds the live notification feed and the per-notification card, heading and reply widgets that
 * the history screen also reuses. Items flow from NotificationRepository.items through
 * filterAndSortNotifications, which is given the precomputed app labels and time texts, and then
 * through pageCount and pageSlice into a LazyColumn. The header row is the list's first item.
 * Access combines a polled permission flag with NotificationAccess.listenerConnected. Scroll
 * position feeds PinnedToTopCollector, which keeps wasPinnedToTop current. When a new newest item
 * arrives, that flag decides between scrolling to the top and raising the banner.
 */
package com.example.noti.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.noti.notifications.NotificationAccess
import com.example.noti.notifications.NotificationItem
import com.example.noti.notifications.NotificationRepository
import com.example.noti.notifications.NotificationSpeechFormatter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * The live feed: today's notifications from the listener, newest first, with search, sort,
 * paging, a banner for new arrivals while the user is away from the top, and the access state.
 */
@Composable
fun NotificationFeedScreen(
    modifier: Modifier = Modifier,
    onOpenHistory: () -> Unit,
    onNotificationAccessChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items by NotificationRepository.items.collectAsState()
    val listenerConnected by NotificationAccess.listenerConnected.collectAsState()
    // This is seeded synchronously from the current permission. After that, only the monitor job
    // launched below updates it.
    val permissionGranted = remember { mutableStateOf(NotificationAccess.hasNotificationListenerPermission(context)) }
    val query = remember { mutableStateOf("") }
    val sortMode = remember { mutableStateOf(NotificationSortMode.NewestFirst) }
    // After filtering shrinks the list, this may point past the last page. It is clamped where it
    // is read, not reset.
    val pageIndex = remember { mutableStateOf(0) }
    val showNewBanner = remember { mutableStateOf(false) }
    // This is a one-shot request: the header content sets it to true, and the effect below scrolls
    // and then clears it.
    val forceScrollToTop = remember { mutableStateOf(false) }
    // It starts true, so the first arrival on a list the user has not scrolled scrolls into view
    // instead of raising the banner.
    val wasPinnedToTop = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    // Access means both the permission and a bound listener, as NotificationAccess counts it.
    val hasAccess = permissionGranted.value && listenerConnected

    // The monitor coroutine runs in the screen's scope for as long as this effect is in
    // composition. What happens on dispose is handled by MonitorJobDisposable.
    DisposableEffect(Unit) {
        MonitorJobDisposable(scope.launch { monitorNotificationPermission(context, permissionGranted) })
    }
    // This fires at first composition with the initial value and then on every change, in either
    // direction.
    LaunchedEffect(hasAccess) { onNotificationAccessChanged(hasAccess) }
    LaunchedEffect(listState) {
        // Pairing the index with the offset makes any scroll movement emit, not only changes of
        // the first row.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(PinnedToTopCollector(pageIndex, wasPinnedToTop, showNewBanner))
    }
    // A new head item keeps a list pinned to the top there, and otherwise raises the banner. The
    // pin is read while composing, before the list lays the new item out above its old first row.
    val newestId = items.firstOrNull()?.id
    // Keyed on newestId, so the pin is captured in the composition where a new head id first
    // appears. Later scrolling does not alter it until the id changes again.
    val pinnedBeforeNewest = remember(newestId) { wasPinnedToTop.value }
    LaunchedEffect(newestId) {
        // The effect also runs at first composition with the existing head. Since the pin starts
        // true, that run just scrolls to the first item. A null id with no pin does nothing.
        if (pinnedBeforeNewest) scrollToFirstItem(listState) else if (newestId != null) showNewBanner.value = true
    }
    // Every page change scrolls to the top, including the initial run at page 0.
    LaunchedEffect(pageIndex.value) { scrollToFirstItem(listState) }
    LaunchedEffect(forceScrollToTop.value) {
        if (forceScrollToTop.value) {
            scrollToFirstItem(listState)
            // The flag is cleared after scrolling. Without this, setting it to true again would
            // not change the effect's key and no second scroll would happen.
            forceScrollToTop.value = false
        }
    }

    val appLabels = remember(items) {
        // The label is resolved once per distinct package each time items changes, not once per
        // row. Example: 40 notifications from 3 apps make 3 lookups.
        items.map { it.packageName }.distinct().associateWith { NotificationSpeechFormatter.resolveAppLabel(context, it) }
    }
    // Time texts are keyed by id and passed to the filter, so a search can match the shown HH:mm
    // text.
    val timeTexts = remember(items) { items.associate { it.id to notificationTimeText(it.postedAtMillis) } }
    // The list is recomputed only when the items, the query or the sort mode change.
    val visible = remember(items, query.value, sortMode.value) {
        filterAndSortNotifications(items, query.value, sortMode.value, appLabels, timeTexts)
    }
    val totalPages = pageCount(visible.size)
    // This clamps but does not write back. Example: on index 3, a search that leaves two pages
    // shows index 1 while pageIndex stays 3. Because the stored value did not change, the page
    // effect does not scroll.
    val currentPage = pageIndex.value.coerceAtMost(totalPages - 1)
    val pageItems = pageSlice(visible, currentPage)

    // The search card scrolls with the list as its first row, so index 0 at offset 0 is the top.
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The banner sits above the LazyColumn, outside it, so it stays visible however far the
        // list is scrolled.
        if (showNewBanner.value) {
            NotificationPanelCard(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), contentPadding = PaddingValues(4.dp)) {
                NotificationPanelCardAction(scope, listState, showNewBanner, pageIndex)
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed key keeps the header's identity, and its text field state, stable as rows
            // are added above or below it.
            item(key = "header") {
                NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NotificationEyebrow(text = "Notificaciones", modifier = Modifier.weight(1f))
                        if (hasAccess) NotificationConnectedChip(text = "Acceso activo")
                        TextButton(onClick = onOpenHistory) { Text(appText("Historial")) }
                    }
                    if (!hasAccess) {
                        Text(
                            text = appText("Activa el acceso a notificaciones para que esta app pueda leer y mostrar las notificaciones del dispositivo."),
                            color = NotificationPanelMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(8.dp))
                        // With the permission granted but no bound listener, Android is asked to bind it again.
                        Button(
                            onClick = {
                                if (permissionGranted.value) {
                                    NotificationAccess.requestListenerRebind(context)
                                } else {
                                    // With no permission, the user is sent to the system screen
                                    // where notification listeners are granted.
                                    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                                }
                            },
                        ) { Text(if (permissionGranted.value) "Reintentar" else appText("Abrir ajustes")) }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Besides the query and sort, this receives the banner, page and scroll-to-top
                    // states.
                    NotificationPanelCardContent(query, showNewBanner, pageIndex, forceScrollToTop, sortMode)
                }
            }
            // This checks the filtered list, so the same message appears when a search matches
            // nothing.
            if (visible.isEmpty()) {
                item { Text(text = appText("Aún no hay notificaciones para mostrar."), color = NotificationPanelMuted) }
            }
            // Rows are keyed by notification id, so remembered per-row state follows its
            // notification when new items shift positions. Ids on a page must be unique, because
            // LazyColumn rejects duplicate keys.
            items(count = pageItems.size, key = { pageItems[it].id }) { i -> NotificationItemContent(pageItems, i) }
        }
        // Previous and next step from the clamped currentPage, not from the stored pageIndex.
        NotificationPagingControls(
            currentPage,
            totalPages,
            NOTIFICATIONS_PAGE_SIZE,
            visible.size,
            onPreviousPage = { pageIndex.value = currentPage - 1 },
            onNextPage = { pageIndex.value = currentPage + 1 },
            onSelectPage = { pageIndex.value = it },
        )
    }
}

/**
 * This is a 24-hour hour:minute pattern; the date is not included.
 */
private val NOTIFICATION_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

/** Local time of day of a notification, as the feed shows and searches it. */
internal fun notificationTimeText(millis: Long): String =
    NOTIFICATION_TIME_FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/**
 * Shows a search field plus one chip per sort mode, with the current mode selected. Changes are
 * only reported to the caller.
 */
@Composable
internal fun NotificationSearchControls(
    query: String,
    onQueryChange: (String) -> Unit,
    sortMode: NotificationSortMode,
    onSortModeChange: (NotificationSortMode) -> Unit,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Buscar") },
        singleLine = true,
        colors = notiOutlinedTextFieldColors(),
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when over all entries is exhaustive, so adding a sort mode requires adding its chip
        // label here.
        NotificationSortMode.entries.forEach { mode ->
            FilterChip(
                selected = mode == sortMode,
                onClick = { onSortModeChange(mode) },
                label = {
                    Text(
                        when (mode) {
                            NotificationSortMode.NewestFirst -> "Recientes"
                            NotificationSortMode.OldestFirst -> "Antiguas"
                            NotificationSortMode.UserAsc -> "Usuario A-Z"
                            NotificationSortMode.UserDesc -> "Usuario Z-A"
                            NotificationSortMode.AppAsc -> "App A-Z"
                            NotificationSortMode.AppDesc -> "App Z-A"
                        }
                    )
                },
            )
        }
    }
}

/**
 * One notification of the feed: app, time, sender and a preview of the message; "Abrir" opens its
 * app or content intent, "Ver completo" the floating window with the whole message and replies.
 */
@Composable
internal fun NotificationCard(item: NotificationItem) {
    val context = LocalContext.current
    var showFullContent by remember { mutableStateOf(false) }
    // This is remembered in the card, not the dialog, so a half-typed reply survives closing and
    // reopening the window.
    var replyText by remember { mutableStateOf(TextFieldValue("")) }
    val appLabel = remember(item.packageName) { NotificationSpeechFormatter.resolveAppLabel(context, item.packageName) }
    // Null or blank text shows the placeholder, both in the preview and in the floating window,
    // which receives this same value.
    val messageText = item.text?.takeIf { it.isNotBlank() } ?: appText("(Sin contenido)")
    NotificationPanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
        NotificationHeading(item, appLabel)
        Text(
            text = messageText,
            color = Color(0xFFEEF2FF),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row {
            // The repository is asked by id to open the notification.
            TextButton(onClick = { NotificationRepository.open(context, item.id) }) { Text("Abrir") }
            // Only the label depends on canReply; both labels open the same window.
            TextButton(onClick = { showFullContent = true }) { Text(if (item.canReply) "Ver y responder" else "Ver completo") }
        }
    }
    if (showFullContent) {
        // Back or a tap outside the window closes it through the same flag.
        Dialog(onDismissRequest = { showFullContent = false }) {
            Column(
                modifier = Modifier
                    .clip(NotificationPanelShape)
                    .background(NotificationPanelBrush)
                    .padding(20.dp),
            ) {
                // onSend returns the repository's answer. The reply field is cleared only on true,
                // and ReplyComposer uses the Boolean to show or hide its error.
                NotificationFullContentColumn(
                    scrollState = rememberScrollState(),
                    item = item,
                    messageText = messageText,
                    replyText = replyText,
                    onReplyTextChange = { replyText = it },
                    onSend = {
                        NotificationRepository.reply(context, item.id, replyText.text)
                            .also { sent -> if (sent) replyText = TextFieldValue("") }
                    },
                    onDismiss = { showFullContent = false },
                )
            }
        }
    }
}

/** App chip and time, then the sender: how the feed's and the history's cards open. */
@Composable
internal fun NotificationHeading(item: NotificationItem, appLabel: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotificationValueChip(text = appLabel)
        Text(notificationTimeText(item.postedAtMillis), color = NotificationPanelMuted)
    }
    Spacer(Modifier.height(6.dp))
    // Fallback order: sender first, then title, then the app label.
    Text(
        text = item.sender ?: item.title ?: appLabel,
        color = Color.White,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** The reply field of the floating window; the text goes out through the notification's own reply action. */
@Composable
internal fun ReplyComposer(
    item: NotificationItem,
    replyText: TextFieldValue,
    onReplyTextChange: (TextFieldValue) -> Unit,
    onSend: () -> Boolean,
) {
    // Keyed on item.id, so the error resets when another notification is shown. Otherwise it
    // persists until the next send attempt.
    var failed by remember(item.id) { mutableStateOf(false) }
    OutlinedTextField(
        value = replyText,
        onValueChange = onReplyTextChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Respuesta") },
        colors = notiOutlinedTextFieldColors(),
    )
    if (failed) {
        Text("No se pudo enviar la respuesta.", color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(8.dp))
    // failed becomes true exactly when onSend returns false. A successful retry clears it. The
    // button stays off while the text is blank.
    Button(onClick = { failed = !onSend() }, enabled = replyText.text.isNotBlank()) { Text("Enviar") }
}
