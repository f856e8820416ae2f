/*
 * Renders a silence settings screen with two chip-selected sections. One section reuses the
 * notification premium settings in a silence-only mode. The other manages per-user silencing for
 * stream sources. The stream section reads two store state flows and derives filtered,
 * plan-limited and paged lists in remembered blocks. It changes data only through
 * StreamSilenceStore mute and unmute calls, and their results come back through the collected
 * state. Silenced users are grouped into channel cards by source and channel key, opening a card
 * shows that channel's users in a searchable, paged card, and effects keep page indexes and the
 * open channel valid after each list change.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.example.noti.notifications.StreamRecentUser
import com.example.noti.notifications.StreamSilenceStore
import com.example.noti.notifications.StreamSilencedUser
import com.example.noti.subscription.SubscriptionStore

/**
 * Page size shared by the channel list and the per-channel user list, and used by pageCountFor and
 * paginateItems, so changing it changes both views at once.
 */
private const val STREAM_SILENCE_PAGE_SIZE = 10
/**
 * Free plans show at most this many filtered recent users; the rest are dropped by take() and
 * cannot be reached.
 */
private const val FREE_STREAM_RECENT_VISIBLE_LIMIT = 10
/**
 * Unlocked access raises the recent-user cap to this value; the choice is made from
 * hasUnlockedAccess in StreamSilenceSection.
 */
private const val PRO_STREAM_RECENT_VISIBLE_LIMIT = 50
/**
 * Free plans see only the first channel groups up to this count, newest mute first, with no
 * paging.
 */
private const val FREE_STREAM_CHANNEL_VISIBLE_LIMIT = 3

@Composable
fun NotificationSilenceScreen(
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the chosen section resets to NOTIFICATIONS whenever this screen
    // leaves composition.
    var selectedSection by remember { mutableStateOf(SilenceSection.NOTIFICATIONS) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per enum entry, in declaration order; tapping a chip only swaps the section
            // below, and the section that is hidden leaves composition along with its remembered
            // state.
            SilenceSection.values().forEach { section ->
                FilterChip(
                    selected = selectedSection == section,
                    onClick = { selectedSection = section },
                    label = { Text(section.label) },
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Exhaustive over the enum, so adding a section requires adding a branch here.
        when (selectedSection) {
            SilenceSection.NOTIFICATIONS -> {
                NotificationPremiumSettingsSection(
                    mode = NotificationPremiumScreenMode.SILENCE_ONLY,
                )
            }
            SilenceSection.STREAMS -> {
                StreamSilenceSection()
            }
        }
    }
}

@Composable
private fun StreamSilenceSection() {
    val context = LocalContext.current

    // Keyed on Unit, so both stores are initialised once each time this section enters
    // composition, including each return to the Streams chip.
    LaunchedEffect(Unit) {
        StreamSilenceStore.init(context)
        SubscriptionStore.init(context)
    }

    // Collecting both flows recomposes this section on every store change; that is how mute and
    // unmute calls below show up in the lists.
    val state by StreamSilenceStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    // Read once per composition and used for every plan decision below: recent-user cap, channel
    // search, channel paging and the free channel cap.
    val hasUnlockedAccess = subscriptionState.hasUnlockedAccess

    // All of this UI state lives in remember, so leaving the Streams section resets filters,
    // searches, pages and the open channel.
    var selectedFilter by remember { mutableStateOf(StreamSilenceFilter.ALL) }
    var recentSearch by remember { mutableStateOf("") }
    var silencedSearch by remember { mutableStateOf("") }
    var selectedGroupId by remember { mutableStateOf<String?>(null) }
    var channelPage by remember { mutableIntStateOf(0) }
    var channelUserPage by remember { mutableIntStateOf(0) }
    var channelUserSearch by remember { mutableStateOf("") }

    // Trimming and lowercasing makes matching case-insensitive and ignores surrounding spaces, so
    // "  Ana " finds a user named "ANA".
    val normalizedRecentSearch = recentSearch.trim().lowercase()
    val normalizedSilencedSearch = silencedSearch.trim().lowercase()
    val normalizedChannelUserSearch = channelUserSearch.trim().lowercase()
    val recentVisibleLimit = if (hasUnlockedAccess) {
        PRO_STREAM_RECENT_VISIBLE_LIMIT
    } else {
        FREE_STREAM_RECENT_VISIBLE_LIMIT
    }

    // Recomputed only when the recent list, the source filter or the normalized search changes; a
    // null filter source matches every source.
    val filteredRecentUsers = remember(state.recentUsers, selectedFilter, normalizedRecentSearch) {
        state.recentUsers.filter { user ->
            val filterMatches = selectedFilter.source == null || user.source == selectedFilter.source
            val searchMatches = if (normalizedRecentSearch.isBlank()) {
                true
            } else {
                // Substring match over display name, channel label, secondary label and sender
                // key; a blank query keeps every user.
                user.displayName.lowercase().contains(normalizedRecentSearch) ||
                    user.channelLabel.lowercase().contains(normalizedRecentSearch) ||
                    user.secondaryLabel.lowercase().contains(normalizedRecentSearch) ||
                    user.senderKey.lowercase().contains(normalizedRecentSearch)
            }
            filterMatches && searchMatches
        }
    }
    // Applies the plan cap after filtering and keeps store order; with 73 matches, a free plan
    // shows the first 10 and unlocked access shows the first 50.
    val filteredVisibleRecentUsers = remember(filteredRecentUsers, recentVisibleLimit) {
        filteredRecentUsers.take(recentVisibleLimit)
    }

    // Searching muted channels is only available with unlocked access.
    val silencedSearchQuery = if (hasUnlockedAccess) normalizedSilencedSearch else ""

    // Builds channel cards from silenced users, so the channel list is recomputed on store
    // updates, filter changes and (for unlocked access) search changes.
    val channelGroups = remember(state.silencedUsers, selectedFilter, silencedSearchQuery) {
        state.silencedUsers
            .filter { user ->
                val filterMatches = selectedFilter.source == null || user.source == selectedFilter.source
                val searchMatches = if (silencedSearchQuery.isBlank()) {
                    true
                } else {
                    // Silenced-channel search looks at channel label, channel key and source
                    // label, not at user names; user-name search is in the detail card.
                    user.channelLabel.lowercase().contains(silencedSearchQuery) ||
                        user.channelKey.lowercase().contains(silencedSearchQuery) ||
                        user.source.label.lowercase().contains(silencedSearchQuery)
                }
                filterMatches && searchMatches
            }
            .groupBy { "${it.source.name}|${it.channelKey}" }
            .map { (groupKey, users) ->
                StreamMutedChannelGroup(
                    id = groupKey,
                    source = users.first().source,
                    channelKey = users.first().channelKey,
                    channelLabel = users.first().channelLabel,
                    users = users.sortedBy { it.displayName.lowercase() },
                    latestMutedAtMillis = users.maxOf { it.mutedAtMillis },
                )
            }
            .sortedByDescending { it.latestMutedAtMillis }
    }

    // pageCountFor never returns less than 1, so the coerceIn calls below always get a valid
    // range; free plans are fixed at one page.
    val channelPageCount = if (hasUnlockedAccess) pageCountFor(channelGroups.size) else 1
    // Unlocked access shows the current page of groups, while free plans always show the first
    // three groups no matter what channelPage holds.
    val channelPageGroups = remember(channelGroups, channelPage, hasUnlockedAccess) {
        if (hasUnlockedAccess) {
            paginateItems(channelGroups, channelPage)
        } else {
            channelGroups.take(FREE_STREAM_CHANNEL_VISIBLE_LIMIT)
        }
    }

    // Keeps the page index in range and the selected channel on the visible page.
    LaunchedEffect(channelPageGroups, channelPageCount) {
        // When no group is visible, every selection and paging value is reset so a later non-empty
        // list starts from page 0 with no stale search.
        if (channelPageGroups.isEmpty()) {
            selectedGroupId = null
            channelPage = 0
            channelUserPage = 0
            channelUserSearch = ""
        } else {
            if (!hasUnlockedAccess) {
                if (channelPage != 0) {
                    channelPage = 0
                }
            } else {
                // For example, if the channel list shrinks from 25 to 15 groups while on page 2,
                // the count drops to 2 and the page is clamped to 1; paginateItems returns an
                // empty list for the frame before this runs.
                val clampedPage = channelPage.coerceIn(0, channelPageCount - 1)
                if (clampedPage != channelPage) {
                    channelPage = clampedPage
                }
            }

            // If the open group is not on the visible page (including the first run, when the id
            // is null), the first visible group opens automatically and the user page and search
            // are cleared.
            if (channelPageGroups.none { it.id == selectedGroupId }) {
                selectedGroupId = channelPageGroups.firstOrNull()?.id
                channelUserPage = 0
                channelUserSearch = ""
            }
        }
    }

    // Looked up across all groups, not just the visible page, so the detail card can remain for a
    // frame until the effect above moves the selection.
    val selectedGroup = remember(channelGroups, selectedGroupId) {
        channelGroups.firstOrNull { it.id == selectedGroupId }
    }
    // Channel label is not searched here because every user in the group shares it.
    val selectedGroupUsers = remember(selectedGroup, normalizedChannelUserSearch) {
        val users = selectedGroup?.users.orEmpty()
        if (normalizedChannelUserSearch.isBlank()) {
            users
        } else {
            users.filter { user ->
                user.displayName.lowercase().contains(normalizedChannelUserSearch) ||
                    user.secondaryLabel.lowercase().contains(normalizedChannelUserSearch) ||
                    user.senderKey.lowercase().contains(normalizedChannelUserSearch)
            }
        }
    }
    // For example, 23 matching users give 3 pages: 10, 10 and 3.
    val channelUserPageCount = pageCountFor(selectedGroupUsers.size)
    val visibleSelectedGroupUsers = remember(selectedGroupUsers, channelUserPage) {
        paginateItems(selectedGroupUsers, channelUserPage)
    }

    // Keyed on the filtered user list, so removing users or changing the search clamps the page;
    // with 21 users on page index 2, removing one leaves 20 users, 2 pages, and the page moves to
    // 1.
    LaunchedEffect(selectedGroupUsers) {
        val clampedPage = channelUserPage.coerceIn(0, channelUserPageCount - 1)
        if (clampedPage != channelUserPage) {
            channelUserPage = clampedPage
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Filtros de silenciado para Streams",
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The intro text depends on unlocked access; its numbers repeat
            // FREE_STREAM_CHANNEL_VISIBLE_LIMIT and FREE_STREAM_RECENT_VISIBLE_LIMIT as literals.
            Text(
                text = if (subscriptionState.hasUnlockedAccess) {
                    "Los silenciados se organizan por canal abierto y ahora acumulan bloqueos reales por usuario."
                } else {
                    "Plan gratis: en silenciados se muestran hasta 3 canales y en recientes hasta 10 usuarios."
                },
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StreamSilenceFilter.values().forEach { filter ->
                    FilterChip(
                        selected = selectedFilter == filter,
                        onClick = {
                            selectedFilter = filter
                            channelPage = 0
                            channelUserPage = 0
                            channelUserSearch = ""
                        },
                        label = { Text(filter.label) },
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // This field drives only the recent-users list; silenced channels have their own
            // search field.
            OutlinedTextField(
                value = recentSearch,
                onValueChange = { recentSearch = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Buscar usuario reciente") },
            )
        }
    }

    Spacer(modifier = Modifier.height(16.dp))

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Usuarios recientes",
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = when {
                    // Pro is checked before beta, so a state with both flags shows the Pro text;
                    // the actual cap is chosen from hasUnlockedAccess, not from these two flags.
                    subscriptionState.isProActive -> "Plan Pro: se muestran hasta 50 usuarios recientes."
                    subscriptionState.isBetaAccess -> "Beta activa: se muestran hasta 50 usuarios recientes."
                    else -> "Plan gratis: se muestran hasta 10 usuarios recientes."
                },
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(10.dp))

            if (filteredVisibleRecentUsers.isEmpty()) {
                Text(
                    text = "Aun no hay usuarios recientes para este filtro.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                filteredVisibleRecentUsers.forEachIndexed { index, user ->
                    val alreadySilenced = state.silencedUsers.any { it.id == user.id }
                    StreamRecentUserRow(
                        user = user,
                        alreadySilenced = alreadySilenced,
                        onSilence = {
                            StreamSilenceStore.muteUser(
                                source = user.source,
                                channelKey = user.channelKey,
                                channelLabel = user.channelLabel,
                                senderKey = user.senderKey,
                                displayName = user.displayName,
                                secondaryLabel = user.secondaryLabel,
                                avatarUrl = user.avatarUrl,
                            )
                        },
                        onUnsilence = {
                            StreamSilenceStore.unmuteUser(
                                source = user.source,
                                channelKey = user.channelKey,
                                senderKey = user.senderKey,
                                displayName = user.displayName,
                            )
                        },
                    )

                    if (index != filteredVisibleRecentUsers.lastIndex) {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(16.dp))

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Silenciados por canal",
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = when {
                    // The free-plan message is checked first, so free users see it even when no
                    // channel is silenced.
                    !hasUnlockedAccess -> "Plan gratis: se muestran hasta 3 canales silenciados."
                    channelGroups.isEmpty() -> "Cuando silencies un usuario en un canal aparecera una tarjeta aqui."
                    else -> "${channelGroups.size} canal(es) con usuarios silenciados."
                },
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "Siempre se muestran 10 canales por pagina para mantener clara la vista.",
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The channel search field appears only when at least one group exists; typing resets
            // the channel page to 0.
            if (channelGroups.isEmpty()) {
                Text(
                    text = "Todavia no hay usuarios silenciados por canal.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                OutlinedTextField(
                    value = silencedSearch,
                    onValueChange = {
                        silencedSearch = it
                        channelPage = 0
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Buscar canal silenciado") },
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Shows the page count against the total; for example, unlocked access with 25
                // groups on page index 2 reads 5 of 25.
                Text(
                    text = "Mostrando ${channelPageGroups.size} de ${channelGroups.size} canal(es) en esta pagina.",
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Paging controls appear only for unlocked access with more than one page of
                // groups, which is the same as more than 10 groups at this page size.
                if (hasUnlockedAccess && channelGroups.size > 10) {
                    NotificationPagingControls(
                        currentPage = channelPage,
                        totalPages = channelPageCount,
                        pageSize = STREAM_SILENCE_PAGE_SIZE,
                        totalItems = channelGroups.size,
                        onPreviousPage = {
                            channelPage = (channelPage - 1).coerceAtLeast(0)
                        },
                        onNextPage = {
                            channelPage = (channelPage + 1).coerceAtMost(channelPageCount - 1)
                        },
                        onSelectPage = { newPage -> channelPage = newPage },
                    )

                    Spacer(modifier = Modifier.height(10.dp))
                }

                // Shown when the free cap hides groups; for example, 5 groups on a free plan show
                // 3 of them with this notice.
                if (!hasUnlockedAccess && channelGroups.size > channelPageGroups.size) {
                    Text(
                        text = "Estas viendo ${channelPageGroups.size} canal(es) del plan gratis. El plan con cobro permite ampliar esta vista hasta silenciados ilimitados.",
                        style = MaterialTheme.typography.bodySmall,
                    )

                    Spacer(modifier = Modifier.height(10.dp))
                }

                // The open button selects a group and clears its user page and search, so each
                // opened channel starts on page 0 without a filter.
                channelPageGroups.forEachIndexed { index, group ->
                    StreamMutedChannelButton(
                        group = group,
                        selected = group.id == selectedGroupId,
                        onOpen = {
                            selectedGroupId = group.id
                            channelUserPage = 0
                            channelUserSearch = ""
                        },
                        onUnsilenceAll = {
                            group.users.forEach { user ->
                                StreamSilenceStore.unmuteUser(
                                    source = user.source,
                                    channelKey = user.channelKey,
                                    senderKey = user.senderKey,
                                    displayName = user.displayName,
                                )
                            }
                            if (selectedGroupId == group.id) {
                                selectedGroupId = null
                                channelUserPage = 0
                                channelUserSearch = ""
                            }
                        },
                    )
                    if (index != channelPageGroups.lastIndex) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

                // A second free-plan notice, shown whenever more groups exist than the free cap,
                // placed after the group buttons.
                if (!hasUnlockedAccess && channelGroups.size > FREE_STREAM_CHANNEL_VISIBLE_LIMIT) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "El plan con cobro permite revisar todos los canales y sus usuarios silenciados sin tope.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    // The detail card is drawn only when the selected id matches a current group.
    selectedGroup?.let { group ->
        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Silenciados en ${group.channelLabel}",
                    style = MaterialTheme.typography.titleMedium,
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "Esta vista muestra 10 usuarios por pagina para el canal seleccionado.",
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Typing resets the user page to 0 so results always start from the first page.
                OutlinedTextField(
                    value = channelUserSearch,
                    onValueChange = {
                        channelUserSearch = it
                        channelUserPage = 0
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Buscar usuario en este canal") },
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Paging controls and rows appear only when the search leaves at least one user;
                // otherwise an empty-result message names the channel.
                if (selectedGroupUsers.isEmpty()) {
                    Text(
                        text = "No hay usuarios silenciados para esta busqueda en ${group.channelLabel}.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    NotificationPagingControls(
                        currentPage = channelUserPage,
                        totalPages = channelUserPageCount,
                        pageSize = STREAM_SILENCE_PAGE_SIZE,
                        totalItems = selectedGroupUsers.size,
                        onPreviousPage = {
                            channelUserPage = (channelUserPage - 1).coerceAtLeast(0)
                        },
                        onNextPage = {
                            channelUserPage = (channelUserPage + 1).coerceAtMost(channelUserPageCount - 1)
                        },
                        onSelectPage = { newPage -> channelUserPage = newPage },
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Only the current page of at most 10 users is drawn; each remove call unmutes
                    // that user in the store, and the clamp effect adjusts the page if it empties.
                    visibleSelectedGroupUsers.forEachIndexed { index, user ->
                        StreamMutedUserRow(
                            user = user,
                            onRemove = {
                                StreamSilenceStore.unmuteUser(
                                    source = user.source,
                                    channelKey = user.channelKey,
                                    senderKey = user.senderKey,
                                    displayName = user.displayName,
                                )
                            },
                        )
                        if (index != visibleSelectedGroupUsers.lastIndex) {
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel card as a weighted open button plus a remove-all button; the parent decides
 * what both actions do.
 */
@Composable
internal fun StreamMutedChannelButton(
    group: StreamMutedChannelGroup,
    selected: Boolean,
    onOpen: () -> Unit,
    onUnsilenceAll: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.weight(1f),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = buildString {
                        // The title joins source and channel labels and adds an open marker for
                        // the selected group, cut with an ellipsis at one line.
                        append(group.source.label)
                        append(" - ")
                        append(group.channelLabel)
                        if (selected) {
                            append(" (Abierto)")
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Uses the singular wording only for exactly one user.
                Text(
                    text = if (group.users.size == 1) {
                        "1 usuario silenciado"
                    } else {
                        "${group.users.size} usuarios silenciados"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        OutlinedButton(
            onClick = onUnsilenceAll,
        ) {
            Text("Remover todos")
        }
    }
}

/**
 * Draws a recent user with avatar, name and a subtitle, and picks a filled silence button or an
 * outlined remove button from alreadySilenced.
 */
@Composable
private fun StreamRecentUserRow(
    user: StreamRecentUser,
    alreadySilenced: Boolean,
    onSilence: () -> Unit,
    onUnsilence: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StreamAvatar(
            displayName = user.displayName,
            avatarUrl = user.avatarUrl,
        )

        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = user.displayName,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining, so a user with no secondary label shows only
            // source and channel, separated by a dash.
            Text(
                text = listOf(user.source.label, user.channelLabel, user.secondaryLabel)
                    .filter { it.isNotBlank() }
                    .joinToString(" - "),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (alreadySilenced) {
            OutlinedButton(onClick = onUnsilence) {
                Text("Quitar")
            }
        } else {
            Button(onClick = onSilence) {
                Text("Silenciar")
            }
        }
    }
}

/**
 * Draws one silenced user in the channel detail list with a remove button that runs the parent's
 * unmute call.
 */
@Composable
private fun StreamMutedUserRow(
    user: StreamSilencedUser,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StreamAvatar(
            displayName = user.displayName,
            avatarUrl = user.avatarUrl,
        )

        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = user.displayName,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = user.secondaryLabel.ifBlank { user.senderKey },
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Entries whose channel key is the literal "__legacy__" marker get an extra note line
            // below the subtitle.
            if (user.channelKey == "__legacy__") {
                Text(
                    text = "Este silenciado es anterior al cambio por canal.",
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        OutlinedButton(onClick = onRemove) {
            Text("Remover")
        }
    }
}

/**
 * Ceiling division with at least one page: 0 items give 1, 10 give 1, 11 give 2 and 25 give 3. The
 * minimum of 1 keeps the callers' coerceIn upper bound at or above 0.
 */
private fun pageCountFor(totalItems: Int): Int {
    val safeTotal = totalItems.coerceAtLeast(1)
    return (safeTotal + STREAM_SILENCE_PAGE_SIZE - 1) / STREAM_SILENCE_PAGE_SIZE
}

/**
 * Returns one page as a subList view, or an empty list for an empty input or a page past the end.
 * For example, 25 items on page 2 give indexes 20 to 24.
 */
private fun <T> paginateItems(items: List<T>, page: Int): List<T> {
    if (items.isEmpty()) {
        return emptyList()
    }

    // A negative page is treated as page 0 instead of producing a negative start index.
    val safePage = page.coerceAtLeast(0)
    val startIndex = safePage * STREAM_SILENCE_PAGE_SIZE
    // An out-of-range page yields an empty list rather than throwing; the clamp effects move the
    // page back on the next pass.
    if (startIndex >= items.size) {
        return emptyList()
    }

    val endIndex = (startIndex + STREAM_SILENCE_PAGE_SIZE).coerceAtMost(items.size)
    return items.subList(startIndex, endIndex)
}
