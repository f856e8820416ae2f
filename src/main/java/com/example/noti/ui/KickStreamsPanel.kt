/*
 * Draws a Compose panel for signing in to Kick, connecting or disconnecting its live chat,
 * toggling auto-reconnect and reading incoming chat messages. KickStreamsPanel initialises
 * KickChatStore and SubscriptionStore when it enters composition, then collects both stores'
 * state, so each new state value recomposes the panel. Buttons call straight into KickChatStore,
 * and the resulting state changes come back through that same collection. The message list is
 * placed above the controls, expanded, while chat is connected, and below them, collapsed,
 * otherwise; KickRealtimeChatCard and KickChatMessageRow render it one row per message.
 */
package com.example.noti.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.KickChatStore
import com.example.noti.notifications.KickConnectionStatus
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.text.DateFormat
import java.util.Date

@Composable
fun KickStreamsPanel(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // LaunchedEffect(Unit) runs once when the panel enters composition, not on each recomposition,
    // and only after the first composition, which therefore reads whatever state the stores hold
    // before init runs.
    LaunchedEffect(Unit) {
        KickChatStore.init(context)
        SubscriptionStore.init(context)
    }
    // Each value the store's state flow emits recomposes everything below that reads it.
    val state by KickChatStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    // Auto-reconnect is available only with unlocked subscription access, independent of the Kick
    // session itself.
    val canUseAutoReconnect = subscriptionState.hasUnlockedAccess
    val format = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    // Both token and slug are required; a saved token with a blank slug still counts as signed out
    // and shows the sign-in button.
    val isAuthenticated = state.accessToken.isNotBlank() && state.channelSlug.isNotBlank()
    // A non-null connectedChannel counts as connected even when status is not CONNECTED, so the
    // layout can show connected while the connect button still reads "Conectar".
    val isChatConnected = state.status == KickConnectionStatus.CONNECTED || state.connectedChannel != null

    Column(modifier = modifier) {
        // This branch and the one at the end are complementary, so exactly one chat card is
        // composed at a time, here with expanded true.
        if (isChatConnected) {
            KickRealtimeChatCard(
                count = state.messages.size,
                messages = state.messages,
                format = format,
                expanded = true
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            NotificationEyebrow("Kick")
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Conecta tu live y escucha el chat en tiempo real.",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The when picks the first matching branch: an active session hides the last-channel
            // hint even when a hint is stored.
            Text(
                text = when {
                    isAuthenticated -> "Sesion iniciada para ${state.channelSlug}"
                    state.lastChannelHint.isNotBlank() -> "Ultimo canal usado: ${state.lastChannelHint}"
                    else -> "Aun no has iniciado sesion con Kick."
                },
                color = NotificationPanelMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NotificationValueChip(
                    text = if (isAuthenticated) "Sesion activa" else "Sin sesion",
                    containerColor = if (isAuthenticated) NotificationPanelSuccess else Color(0xFF46506A),
                    textColor = if (isAuthenticated) Color(0xFF0D2217) else Color.White
                )
                if (isChatConnected) {
                    NotificationConnectedChip("Chat conectado")
                } else {
                    NotificationValueChip(
                        text = "Chat inactivo",
                        containerColor = Color(0xFF46506A)
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!isAuthenticated) {
                    // The value returned by beginAuth is handed to launchExternalUrl on each
                    // click; this button and the sign-out button below have opposite conditions,
                    // so only one shows.
                    Button(
                        onClick = { launchExternalUrl(context, KickChatStore.beginAuth()) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NotificationPanelAccent,
                            contentColor = Color.White
                        )
                    ) {
                        Text("Iniciar sesion con Kick")
                    }
                }
                if (isAuthenticated) {
                    OutlinedButton(
                        onClick = { KickChatStore.signOut() },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                        border = BorderStroke(1.dp, NotificationPanelBorder)
                    ) {
                        Text("Cerrar sesion")
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            NotificationEyebrow("Chat")
            // Connected layouts use tighter spacing here and below because the explanatory
            // paragraph is omitted.
            Spacer(modifier = Modifier.height(if (isChatConnected) 4.dp else 8.dp))
            Text(
                text = if (state.channelSlug.isNotBlank()) {
                    "Canal actual: ${state.channelSlug}"
                } else {
                    "El chat esta pendiente de sesion."
                },
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            if (!isChatConnected) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Conecta o reconecta el chat para ver mensajes en tiempo real y controlar la auto-reconexion.",
                    color = NotificationPanelMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(modifier = Modifier.height(if (isChatConnected) 8.dp else 12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled without a session and while status is CONNECTING or AUTHORIZING, so a
                // second connect cannot be started mid-handshake.
                Button(
                    onClick = { KickChatStore.connect() },
                    modifier = Modifier.height(38.dp),
                    enabled = isAuthenticated &&
                            state.status != KickConnectionStatus.CONNECTING &&
                            state.status != KickConnectionStatus.AUTHORIZING,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NotificationPanelAccent,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                ) {
                    // The label depends only on status, not on connectedChannel.
                    Text(
                        text = if (state.status == KickConnectionStatus.CONNECTED) "Reconectar" else "Conectar",
                        maxLines = 1
                    )
                }
                // Enabled for every status except IDLE, so a connect still in progress can be
                // cancelled.
                OutlinedButton(
                    onClick = { KickChatStore.disconnect() },
                    modifier = Modifier.height(38.dp),
                    enabled = state.status != KickConnectionStatus.IDLE,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    border = BorderStroke(1.dp, NotificationPanelBorder),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                ) {
                    Text("Desconectar", maxLines = 1)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(NotificationPanelSurfaceAlt)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                val canReconnect = canUseAutoReconnect
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When locked, the box shows unchecked even if the stored preference is true;
                    // being disabled, it fires no change, so the stored value stays as it was.
                    Checkbox(
                        checked = canReconnect && state.autoReconnectEnabled,
                        onCheckedChange = { KickChatStore.setAutoReconnectEnabled(it) },
                        enabled = canReconnect
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Auto-reconexion",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Only the locked case shows the subscription message explaining why the
                        // checkbox is disabled.
                        if (!canReconnect) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = lockMessage(SubscriptionFeature.STREAM_AUTORECONNECT),
                                color = NotificationPanelMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }

        if (!isChatConnected) {
            Spacer(modifier = Modifier.height(16.dp))
            KickRealtimeChatCard(
                count = state.messages.size,
                messages = state.messages,
                format = format,
                expanded = false
            )
        }
    }
}

@Composable
private fun KickRealtimeChatCard(
    count: Int,
    messages: List<com.example.noti.notifications.KickChatMessage>,
    format: DateFormat,
    expanded: Boolean
) {
    // The first list element's id is passed as the latest key, so the list is read as
    // newest-first; for an empty list the key is null.
    val latestMessageId = messages.firstOrNull()?.id
    StreamChatCard(
        messageCount = count,
        lastMessageKey = latestMessageId,
        emptyText = "Aun no hay mensajes. Inicia sesion, conecta el chat y espera actividad en el canal.",
        chatActive = expanded
    ) {
        // Keys come from message ids, which must be unique within the list because a lazy list
        // rejects duplicate keys.
        items(
            items = messages,
            key = { it.id }
        ) { message ->
            KickChatMessageRow(message = message, format = format)
        }
    }
}

@Composable
private fun KickChatMessageRow(
    message: com.example.noti.notifications.KickChatMessage,
    format: DateFormat
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        StreamAvatar(
            displayName = message.senderDisplayName,
            avatarUrl = message.senderAvatarUrl,
            modifier = Modifier.padding(top = 2.dp)
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The timestamp uses the short time format of the default locale, so a message at
                // 21:41 from Ana may read "Ana - 9:41 PM" or "Ana - 21:41".
                Text(
                    text = "${message.senderDisplayName} - ${format.format(Date(message.atMillis))}",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Silencing is keyed by channel slug for the source and by the sender's slug for
                // the sender, falling back to the display name when that slug is blank.
                StreamSilenceActionButton(
                    sourceType = StreamTtsSource.KICK,
                    sourceTitle = message.channelSlug,
                    sourceKey = message.channelSlug,
                    senderKey = message.senderChannelSlug.ifBlank { message.senderDisplayName },
                    senderTitle = message.senderDisplayName,
                    senderSubtitle = "${message.senderChannelSlug.ifBlank { "-" }} - ${message.channelSlug}",
                    avatarUrl = message.senderAvatarUrl
                )
            }
            // A blank sender slug is shown as "-", so a guest in channel "demo" gets "- - demo".
            StreamMessageMeta("${message.senderChannelSlug.ifBlank { "-" }} - ${message.channelSlug}")
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = message.text,
                color = Color(0xFFEEF2FF),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Maps OAuth scope strings to Spanish labels: empty input gives "-"; the three known scopes match
 * case-insensitively and always come out in this fixed order, each at most once because any() is
 * used, so ["events:subscribe", "USER:READ", "USER:READ"] gives "Lectura de usuario, Eventos".
 */
private fun List<String>.toKickReadableLabel(): String {
    if (isEmpty()) return "-"
    val labels = buildList {
        if (this@toKickReadableLabel.any { it.equals("user:read", ignoreCase = true) }) add("Lectura de usuario")
        if (this@toKickReadableLabel.any { it.equals("channel:read", ignoreCase = true) }) add("Lectura de canal")
        if (this@toKickReadableLabel.any { it.equals("events:subscribe", ignoreCase = true) }) add("Eventos")
    }
    // If none of the known scopes matched, the raw scopes are joined instead, so ["chat:write"]
    // gives "chat:write".
    return labels.joinToString().ifBlank { joinToString() }
}
