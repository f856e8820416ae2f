/*
 * Shows notifications saved in the history store, grouped by day. Three flows from
 * NotificationHistoryStore (stored days, total count and the chosen day's items) are collected on
 * the main dispatcher. A chip row picks the day, and NotificationPagingControls with pageSlice cut
 * that day's items into pages. Cards are drawn in a scrolled Column rather than a lazy list, so
 * only one page's cards are composed.
 */
package com.example.noti.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.NotificationHistoryStore
import com.example.noti.notifications.NotificationItem
import com.example.noti.notifications.NotificationSpeechFormatter
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers

/**
 * The stored history: one chip per saved day, newest first, and the chosen day's notifications,
 * read from the history database, so they outlast the live feed and the app.
 */
@Composable
fun NotificationHistoryScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The database answers on its own threads; the states are written on the main thread.
    val days by remember {
        // This runs inside the remember block, so the store is initialised once for this screen,
        // before observeDays is first called.
        NotificationHistoryStore.init(context)
        NotificationHistoryStore.observeDays()
    }.collectAsState(emptyList(), Dispatchers.Main)
    // This is the total stored count shown in the header chip, not the selected day's count.
    val count by remember { NotificationHistoryStore.observeCount() }.collectAsState(0, Dispatchers.Main)
    // Null means the user has not chosen a day.
    var selectedDay by remember { mutableStateOf<Long?>(null) }
    // The newest day until the user picks another one that is still stored.
    val day = selectedDay?.takeIf { it in days } ?: days.firstOrNull()
    val dayItems by remember(day) {
        // With no day at all, -1 is passed. Keyed on day, so picking a day starts a new
        // observation of that day.
        NotificationHistoryStore.observeDay(day ?: -1)
    }.collectAsState(emptyList(), Dispatchers.Main)
    // Keyed on day, so switching days returns to the first page.
    var pageIndex by remember(day) { mutableIntStateOf(0) }
    val totalPages = pageCount(dayItems.size)
    // This clamps like the feed does. If rows of the day go away, a high page index shows the last
    // page without being rewritten.
    val currentPage = pageIndex.coerceAtMost(totalPages - 1)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NotificationEyebrow(text = "Historial", modifier = Modifier.weight(1f))
                // This shows the total number of stored notifications across all days.
                NotificationValueChip(text = "$count")
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                days.forEach { storedDay ->
                    FilterChip(
                        selected = storedDay == day,
                        onClick = { selectedDay = storedDay },
                        label = { Text(historyDayText(storedDay)) },
                    )
                }
            }
        }
        // This checks days, not dayItems, so a stored day with no rows shows no message.
        if (days.isEmpty()) {
            Text(text = appText("Aún no hay notificaciones para mostrar."), color = NotificationPanelMuted)
        }
        NotificationPagingControls(
            currentPage,
            totalPages,
            NOTIFICATIONS_PAGE_SIZE,
            dayItems.size,
            onPreviousPage = { pageIndex = currentPage - 1 },
            onNextPage = { pageIndex = currentPage + 1 },
            onSelectPage = { pageIndex = it },
        )
        // Only the current page's items are composed, and they appear below the paging controls.
        pageSlice(dayItems, currentPage).forEach { item -> HistoryItemCard(item) }
    }
}

/**
 * Converts an epoch day to day/month/year. Example: 0 becomes 01/01/1970.
 */
private fun historyDayText(dayEpoch: Long): String =
    LocalDate.ofEpochDay(dayEpoch).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

@Composable
private fun HistoryItemCard(item: NotificationItem) {
    val context = LocalContext.current
    // The app label is resolved once per package for each card.
    val appLabel = remember(item.packageName) { NotificationSpeechFormatter.resolveAppLabel(context, item.packageName) }
    NotificationPanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
        NotificationHeading(item, appLabel)
        // Null or blank text shows the same placeholder as the live feed.
        Text(text = item.text?.takeIf { it.isNotBlank() } ?: appText("(Sin contenido)"), color = Color(0xFFEEF2FF))
        // Each reply the user sent appears on its own line with an arrow. An empty list adds
        // nothing.
        item.userReplies.forEach { reply -> Text(text = "↳ ${reply.text}", color = Color(0xFFDDE5FF)) }
    }
}
