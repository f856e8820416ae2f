/*
 * Renders the TikTok live-chat panel from two shared stores. TikTokChatStore supplies the
 * connection status, the messages and the latest join text. SubscriptionStore decides whether
 * auto-reconnect may be offered. The top-level composable initialises both stores once and
 * collects their state flows. While connected it places the chat card above the connection
 * controls, and otherwise below them. The chat card feeds messages into a lazy list keyed by id,
 * and each row shows avatar, sender, time, a per-sender silence button and either gift details or
 * the message text.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.notifications.TikTokChatMessage
import com.example.noti.notifications.TikTokChatStore
import com.example.noti.notifications.TikTokConnectionStatus
import com.example.noti.subscription.SubscriptionStore
import java.text.DateFormat
import java.util.Date

@Composable
fun TikTokStreamsPanel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A LaunchedEffect keyed on Unit runs only when this composable first enters composition, so
    // both init calls happen once per entry and not on every recomposition.
    LaunchedEffect(Unit) { TikTokChatStore.init(context); SubscriptionStore.init(context) }
    val state by TikTokChatStore.state.collectAsState()
    val subscription by SubscriptionStore.state.collectAsState()
    val hasUnlockedAccess = subscription.hasUnlockedAccess
    // Keyed on the store's uniqueId, so the editable value resets whenever the store's id changes,
    // while local edits survive other recompositions.
    val uniqueId = remember(state.uniqueId) { mutableStateOf(state.uniqueId) }
    // Remembered so the formatter is built once rather than per recomposition. The SHORT time
    // style follows the default locale.
    val timeFormatter = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    val isConnected = state.status == TikTokConnectionStatus.CONNECTED

    Column(modifier = modifier) {
        // This block and the one under the !isConnected check are identical except for
        // collapsedAfterConnection, so the chat card moves above or below the controls with the
        // connection state. A change to one block must be mirrored in the other.
        if (isConnected) {
            TikTokRealtimeChatCard(
                totalMessages = state.messages.size,
                messages = state.messages,
                timeFormatter = timeFormatter,
                collapsedAfterConnection = true,
            )
            // A null or blank join text shows no chip and no spacer.
            state.latestJoinText?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth()) {
                    NotificationValueChip(it, Modifier.fillMaxWidth(), Color(0xFF46506A))
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            // The chatStateOf lambda reads the delegated state each time it is called, so the
            // content sees the latest collected value rather than a snapshot taken here.
            TikTokStreamsPanelContent(
                uniqueId = uniqueId,
                isChatConnected = isConnected,
                chatStateOf = { state },
                canUseAutoReconnect = hasUnlockedAccess,
            )
        }

        if (!isConnected) {
            Spacer(Modifier.height(16.dp))
            TikTokRealtimeChatCard(
                totalMessages = state.messages.size,
                messages = state.messages,
                timeFormatter = timeFormatter,
                collapsedAfterConnection = false,
            )
            state.latestJoinText?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth()) {
                    NotificationValueChip(it, Modifier.fillMaxWidth(), Color(0xFF46506A))
                }
            }
        }
    }
}

@Composable
private fun TikTokRealtimeChatCard(
    totalMessages: Int,
    messages: List<TikTokChatMessage>,
    timeFormatter: DateFormat,
    collapsedAfterConnection: Boolean,
) {
    // The first list element is treated as the latest, which assumes the store keeps messages
    // newest-first. On an empty list this is null.
    val latestId = messages.firstOrNull()?.id
    StreamChatCard(
        messageCount = totalMessages,
        lastMessageKey = latestId,
        emptyText = "Aun no hay mensajes. Conecta un live de TikTok y espera actividad.",
        chatActive = collapsedAfterConnection,
    ) {
        // Lazy list keys must be unique, so two messages sharing an id cannot both be shown.
        items(messages, key = { it.id }) { item ->
            TikTokChatMessageRow(item, timeFormatter)
        }
    }
}

@Composable
private fun TikTokChatMessageRow(message: TikTokChatMessage, timeFormatter: DateFormat) {
    // Kind matching ignores case, and any kind other than gift, including unknown ones, falls
    // through to the plain-text branch.
    val isEmote = message.kind.equals("emote", ignoreCase = true)
    val isGift = message.kind.equals("gift", ignoreCase = true)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StreamAvatar(
            displayName = message.senderDisplayName,
            avatarUrl = message.senderAvatarUrl,
            modifier = Modifier.padding(top = 2.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${message.senderDisplayName} - ${timeFormatter.format(Date(message.atMillis))}",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                StreamSilenceActionButton(
                    sourceType = StreamTtsSource.TIKTOK,
                    sourceKey = message.streamerUniqueId,
                    sourceTitle = "@${message.streamerUniqueId}",
                    senderKey = message.senderUniqueId?.takeIf { it.isNotBlank() } ?: message.senderDisplayName,
                    senderTitle = message.senderDisplayName,
                    senderSubtitle = message.senderUniqueId?.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty(),
                    avatarUrl = message.senderAvatarUrl,
                )
            }
            StreamMessageMeta(message.senderUniqueId?.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty())
            Spacer(Modifier.height(4.dp))
            if (isGift) {
                Text(
                    buildString {
                        append("Regalo: "); append(message.giftName ?: "Regalo")
                        // The repeat suffix appears only above 1. For example, giftName "Rose"
                        // with count 3 gives "Regalo: Rose x3", while count 1 or null gives
                        // "Regalo: Rose". A null giftName gives "Regalo: Regalo".
                        message.giftRepeatCount?.takeIf { it > 1 }?.let { append(" x"); append(it) }
                    },
                    color = NotificationPanelAccent,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Any text attached to a gift is shown beneath it only when non-blank.
                message.text.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(it, color = Color(0xFFD7DDF0), style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Only a blank emote gets the sticker placeholder. A blank message of any other
                // non-gift kind renders as an empty Text.
                val text = if (isEmote && message.text.isBlank()) "${message.senderDisplayName} envio un sticker" else message.text
                Text(text, color = Color(0xFFEEF2FF), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
