/*
 * Shows the donors kept by StreamDonationsStore as cards, one per source and channel, filtered by
 * a source chip and a search box and split into pages. Data flows from the store's state through a
 * source-and-text filter, then grouping into DonationChannelGroup values sorted by latest
 * donation, then slicing into the current page. Changing the filter or the search text resets the
 * page to zero. An effect pulls the page index back into range when the number of groups shrinks.
 * DonationChannelCard and DonationEntryRow draw a group and one donor, and pageCountFor and
 * paginateItems do the page arithmetic.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.StreamDonationEntry
import com.example.noti.notifications.StreamDonationsStore
import java.util.Locale

/**
 * Counts channel groups per page, not donors; pageCountFor and paginateItems both use it, so the
 * page count and the slice agree.
 */
private const val DONATIONS_PAGE_SIZE = 10

@Composable
fun StreamDonationsScreen(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on Unit, so init runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        StreamDonationsStore.init(context)
    }
    // Any new value emitted by the store's state recomposes the screen and re-runs the keyed
    // computations below.
    val state by StreamDonationsStore.state.collectAsState()
    // These three values live in remember, so they survive recomposition but start over when the
    // screen leaves composition.
    var selectedFilter by remember { mutableStateOf(StreamDonationFilter.ALL) }
    var searchQuery by remember { mutableStateOf("") }
    var pageIndex by remember { mutableIntStateOf(0) }
    // Lowercasing with Locale.ROOT makes matching independent of the device language; the same
    // rule is applied to every compared field.
    val normalizedQuery = searchQuery.trim().lowercase(Locale.ROOT)
    // The filter is recomputed only when the entries, the chip or the normalized query change. A
    // filter whose source is null lets every source through.
    val filteredDonors = remember(state.entries, selectedFilter, normalizedQuery) {
        state.entries.filter { entry ->
            val sourceMatch = selectedFilter.source == null || entry.source == selectedFilter.source
            if (!sourceMatch) {
                false
            } else if (normalizedQuery.isBlank()) {
                true
            } else {
                // This is a substring match on any of three fields. For example, the query "ana"
                // matches a display name "Ana" or a channel label "Banana".
                entry.displayName.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                    entry.channelLabel.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                    entry.lastDonationText.lowercase(Locale.ROOT).contains(normalizedQuery)
            }
        }
    }
    // One card per source and channel, newest activity first.
    val groupedForCards = remember(filteredDonors) {
        // The key joins the source name and channelKey. The same channelKey on two sources
        // therefore forms two separate cards. The channel label comes from whichever donor appears
        // first in filtered order.
        filteredDonors
            .groupBy { donor -> "${donor.source.name}|${donor.channelKey}" }
            .map { (key, donors) ->
                val firstDonor = donors.first()
                // groupBy never yields an empty list, so first() and maxOf here cannot throw.
                // Donors inside a card are sorted newest first, and the cards are then ordered by
                // each group's newest donation.
                DonationChannelGroup(
                    id = key,
                    source = firstDonor.source,
                    channelLabel = firstDonor.channelLabel,
                    donors = donors.sortedByDescending { it.lastDonatedAtMillis },
                    totalDonationCount = donors.sumOf { it.donationCount },
                    latestDonationAtMillis = donors.maxOf { it.lastDonatedAtMillis },
                )
            }
            .sortedByDescending { it.latestDonationAtMillis }
    }
    // With 23 groups this gives (23 - 1) / 10 + 1 = 3 pages.
    val totalPages = pageCountFor(totalItems = groupedForCards.size, pageSize = DONATIONS_PAGE_SIZE)
    val paginatedChannels = remember(groupedForCards, pageIndex) {
        paginateItems(
            items = groupedForCards,
            pageIndex = pageIndex,
            pageSize = DONATIONS_PAGE_SIZE,
        )
    }

    // Keep the current page valid when the number of groups changes.
    LaunchedEffect(groupedForCards.size) {
        // totalPages is at least 1, so the range 0..totalPages-1 is never empty. Example: on page
        // 2, if the groups drop from 23 to 8, totalPages becomes 1 and the page is clamped to 0.
        // Until this runs, paginateItems returns an empty slice for the stale page.
        val clampedPage = pageIndex.coerceIn(0, totalPages - 1)
        if (clampedPage != pageIndex) {
            pageIndex = clampedPage
        }
    }

    // The whole screen scrolls as one column. The cards are drawn in a plain loop rather than a
    // lazy list, so every card on the current page is composed.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Donaciones",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Aqui aparecen los usuarios que ya donaron en streams. Si activas el modo por donaciones en Modo TTS > Streams, el chat general solo se leera para ellos en su canal.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is one chip per enum entry, in declaration order. Picking a chip also
                    // jumps back to the first page, because the old page may no longer exist.
                    StreamDonationFilter.entries.forEach { filter ->
                        FilterChip(
                            selected = selectedFilter == filter,
                            onClick = {
                                selectedFilter = filter
                                pageIndex = 0
                            },
                            label = {
                                Text(
                                    text = when (filter) {
                                        // The when covers all four entries with no else branch.
                                        // Adding a filter entry therefore requires a label here
                                        // before the code compiles.
                                        StreamDonationFilter.ALL -> "Todos"
                                        StreamDonationFilter.TWITCH -> "Twitch"
                                        StreamDonationFilter.KICK -> "Kick"
                                        StreamDonationFilter.TIKTOK -> "TikTok"
                                    },
                                )
                            },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Every keystroke resets the page to 0, so results always start from their first
                // page.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = {
                        searchQuery = it
                        pageIndex = 0
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Buscar donador") },
                    singleLine = true,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // This card appears both when the store has no entries and when the filter or search
        // matches none, with the same text in both cases.
        if (groupedForCards.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Aun no hay donadores para mostrar.",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Deja el snapshot activo y usa la pantalla en vivo de streams con soporte de donaciones. NotiApp mostrara aqui quienes donaron en chat general y, si lo activas en Modo TTS > Streams, podran hablar tambien en su canal en modo donacion.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
            )
        } else {
            // Previous and next clamp to the page range. The page number from onSelectPage is
            // stored as given.
            NotificationPagingControls(
                currentPage = pageIndex,
                totalPages = totalPages,
                pageSize = DONATIONS_PAGE_SIZE,
                totalItems = groupedForCards.size,
                onPreviousPage = { pageIndex = (pageIndex - 1).coerceAtLeast(0) },
                onNextPage = { pageIndex = (pageIndex + 1).coerceAtMost(totalPages - 1) },
                onSelectPage = { pageIndex = it },
            )
            Spacer(Modifier.height(12.dp))
            // A spacer is placed between cards but not after the last one.
            paginatedChannels.forEachIndexed { index, group ->
                DonationChannelCard(group = group)
                if (index != paginatedChannels.lastIndex) {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

/**
 * Expects group.donors already sorted newest first; the card draws them in the order given.
 */
@Composable
private fun DonationChannelCard(group: DonationChannelGroup) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "${group.source.label} - ${group.channelLabel}",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // The first number counts donor entries in the group, while the second adds up their
            // donationCount values.
            Text(
                text = "${group.donors.size} donadores · ${group.totalDonationCount} donaciones",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            group.donors.forEachIndexed { index, donor ->
                DonationEntryRow(entry = donor)
                if (index != group.donors.lastIndex) {
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

/**
 * Draws one donor's name, their donation count (singular wording only when it is exactly 1) and
 * their last donation text.
 */
@Composable
private fun DonationEntryRow(entry: StreamDonationEntry) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = entry.displayName,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = if (entry.donationCount == 1) {
                "1 donacion"
            } else {
                "${entry.donationCount} donaciones"
            },
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = "Ultima: ${entry.lastDonationText}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Always at least one page, even with no items.
private fun pageCountFor(totalItems: Int, pageSize: Int): Int {
    // Zero or negative totals give 1 page, so callers that clamp to totalPages - 1 always get a
    // valid range.
    if (totalItems <= 0) {
        return 1
    }
    // This is ceiling division for positive pageSize: 10 items give 1 page and 11 give 2.
    return (totalItems - 1) / pageSize + 1
}

/**
 * Returns a subList view over items rather than a new list.
 */
private fun <T> paginateItems(items: List<T>, pageIndex: Int, pageSize: Int): List<T> {
    if (items.isEmpty()) {
        return emptyList()
    }
    // A negative page is treated as 0. The start is capped at items.size, so a page past the end
    // yields an empty list instead of throwing. Example: 23 items on page 2 give fromIndex 20 and
    // end min(30, 23) = 23, which is 3 items.
    val fromIndex = (pageIndex.coerceAtLeast(0) * pageSize).coerceAtMost(items.lastIndex + 1)
    return items.subList(fromIndex, (pageSize + fromIndex).coerceAtMost(items.size))
}
