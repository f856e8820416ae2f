/*
 * Renders the Twitch screen in Compose. It has a session card with sign-in, account-switch and
 * sign-out buttons, a chat card with connect and disconnect buttons and an auto-reconnect
 * checkbox, and a list of chat messages. All displayed values come from TwitchChatStore.state and
 * SubscriptionStore.state, collected as Compose state, so each new store value recomposes the
 * panel. The buttons only call back into TwitchChatStore and never change local state. The message
 * card sits above the controls while chat is active and below them otherwise, and each message row
 * shows the sender, the time, a silence action, and either a gift label or the plain text.
 */
package com.example.noti.ui

import android.content.Intent
import android.net.Uri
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.notifications.TwitchChatMessage
import com.example.noti.notifications.TwitchChatStore
import com.example.noti.notifications.TwitchConnectionStatus
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.text.DateFormat
import java.util.Date

@Composable
fun TwitchStreamsPanel(modifier: Modifier = Modifier) {
    // The context is used for two things: initialising both stores and launching the browser
    // intent for sign-in.
    val context = LocalContext.current
    // Keyed on Unit, this effect runs once when the panel enters composition, and again only if
    // the panel leaves and re-enters. Because it runs in a coroutine after the first composition,
    // the first frame shows whatever state the stores held before init.
    LaunchedEffect(Unit) {
        TwitchChatStore.init(context)
        SubscriptionStore.init(context)
    }

    // Every new value emitted by either flow triggers a recomposition of this whole function.
    val state by TwitchChatStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    // Whether auto-reconnect can be used depends on subscription access, not on Twitch state. When
    // this is false, the checkbox below is disabled and the lock message is shown.
    val canUseAutoReconnect = subscriptionState.hasUnlockedAccess
    // Remembered so that a single short-style time formatter is reused across recompositions. Its
    // locale and time zone are the ones in effect when it was created.
    val timeFormatter = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    // A session needs both a token and a resolved login. For example, a non-blank token with a
    // blank login counts as no session, which hides sign-out and disables connect.
    val sessionActive = state.accessToken.isNotBlank() && state.resolvedLogin.isNotBlank()
    // Chat counts as active if the status is CONNECTED or if a connected channel is still set.
    // This keeps the chat layout in place whenever connectedChannel is non-null, even if the
    // status says otherwise.
    val chatActive = state.status == TwitchConnectionStatus.CONNECTED ||
        state.connectedChannel != null

    Column(
        modifier = modifier
    ) {
        // The same message card is also drawn at the bottom when chat is inactive, so exactly one
        // copy of it appears in either state.
        if (chatActive) {
            TwitchRealtimeChatCard(
                messageCount = state.messages.size,
                messages = state.messages,
                timeFormatter = timeFormatter,
                chatActive = true
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            NotificationEyebrow(text = "Twitch")
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Conecta tu live y escucha el chat en tiempo real.",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Branch order matters: an active session wins over the last-login hint, and the hint
            // is shown only while signed out and non-blank.
            Text(
                text = when {
                    sessionActive -> "Sesion iniciada como @${state.resolvedLogin}"
                    state.lastLoginHint.isNotBlank() -> "Ultima cuenta usada: @${state.lastLoginHint}"
                    else -> "Aun no has iniciado sesion con Twitch."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = NotificationPanelMuted
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The session chip uses a light success background with dark text when active, and
                // a grey background with white text when not.
                NotificationValueChip(
                    text = if (sessionActive) "Sesion activa" else "Sin sesion",
                    containerColor = if (sessionActive) NotificationPanelSuccess else Color(0xFF46506A),
                    textColor = if (sessionActive) Color(0xFF0D2217) else Color.White
                )
                if (chatActive) {
                    NotificationConnectedChip(text = "Chat conectado")
                } else {
                    NotificationValueChip(
                        text = "Chat inactivo",
                        containerColor = Color(0xFF46506A)
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // While signed out, both auth buttons are shown. beginAuth(forceVerify = false) may
                // reuse a previous account, and forceVerify = true asks for a different one. In either
                // case the returned URL opens in the browser.
                if (!sessionActive) {
                    Button(
                        onClick = {
                            val url = TwitchChatStore.beginAuth(forceVerify = false)
                            runCatching {
                                // runCatching swallows any exception from startActivity, for
                                // example when no app can open the URL. In that case the click
                                // does nothing visible, although beginAuth has already been
                                // called.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NotificationPanelAccent,
                            contentColor = Color.White
                        )
                    ) { Text("Conectar con Twitch") }
                    OutlinedButton(
                        onClick = {
                            val url = TwitchChatStore.beginAuth(forceVerify = true)
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        ),
                        border = BorderStroke(1.dp, NotificationPanelBorder)
                    ) { Text("Cambiar cuenta") }
                }
                // This condition is the complement of the one above, so a signed-in user sees only
                // the sign-out button.
                if (sessionActive) {
                    OutlinedButton(
                        onClick = { TwitchChatStore.signOut() },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        ),
                        border = BorderStroke(1.dp, NotificationPanelBorder)
                    ) { Text("Cerrar sesion") }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            NotificationEyebrow(text = "Chat")
            // Spacing is tighter while chat is active, because the hint paragraph below is then
            // left out.
            Spacer(modifier = Modifier.height(if (chatActive) 4.dp else 8.dp))
            // This label checks only resolvedLogin, not the token. A login that remains after the
            // token is cleared still shows as the current channel.
            Text(
                text = if (state.resolvedLogin.isNotBlank()) {
                    "Canal actual: @${state.resolvedLogin}"
                } else {
                    "El chat esta pendiente de sesion."
                },
                style = MaterialTheme.typography.titleMedium,
                color = Color.White
            )
            if (!chatActive) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Conecta o reconecta el chat para ver mensajes en tiempo real y manejar la auto-reconexion.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = NotificationPanelMuted
                )
            }
            Spacer(modifier = Modifier.height(if (chatActive) 8.dp else 12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Connecting requires a session and no attempt already in progress. While
                // CONNECTED, the button stays enabled and is labelled as a reconnect, so pressing
                // it calls connect() again.
                val connectEnabled =
                    sessionActive &&
                        state.status != TwitchConnectionStatus.CONNECTING &&
                        state.status != TwitchConnectionStatus.VALIDATING
                Button(
                    onClick = { TwitchChatStore.connect() },
                    modifier = Modifier.height(38.dp),
                    enabled = connectEnabled,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NotificationPanelAccent,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                ) {
                    // The label follows the same status values as the enable rule. Any status not
                    // listed here, including IDLE, reads "Conectar".
                    Text(
                        when {
                            state.status == TwitchConnectionStatus.CONNECTING -> "Conectando..."
                            state.status == TwitchConnectionStatus.VALIDATING -> "Validando..."
                            state.status == TwitchConnectionStatus.CONNECTED -> "Reconectar"
                            else -> "Conectar"
                        }
                    )
                }
                // Disconnect is enabled in every status except IDLE, so it can also cancel a
                // connection that is still CONNECTING or VALIDATING.
                OutlinedButton(
                    onClick = { TwitchChatStore.disconnect() },
                    modifier = Modifier.height(38.dp),
                    enabled = state.status != TwitchConnectionStatus.IDLE,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White
                    ),
                    border = BorderStroke(1.dp, NotificationPanelBorder),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
                ) {
                    Text(text = "Desconectar")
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
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The box is shown checked only when access is unlocked and the stored flag is
                    // on. A stored true flag is therefore displayed as unchecked while locked, but
                    // it is not cleared. Disabling the checkbox prevents any change until access
                    // is unlocked.
                    Checkbox(
                        checked = canUseAutoReconnect && state.autoReconnectEnabled,
                        onCheckedChange = { enabled ->
                            TwitchChatStore.setAutoReconnectEnabled(enabled)
                        },
                        enabled = canUseAutoReconnect
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Auto-reconexion",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White
                        )
                        // Without access, the subtitle explains the lock using the text for the
                        // stream auto-reconnect feature.
                        if (!canUseAutoReconnect) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = lockMessage(SubscriptionFeature.STREAM_AUTORECONNECT),
                                style = MaterialTheme.typography.bodySmall,
                                color = NotificationPanelMuted
                            )
                        }
                    }
                }
            }
        }

        if (!chatActive) {
            Spacer(modifier = Modifier.height(16.dp))
            TwitchRealtimeChatCard(
                messageCount = state.messages.size,
                messages = state.messages,
                timeFormatter = timeFormatter,
                chatActive = false
            )
        }
    }
}

/**
 * Adapts the Twitch message list to the shared chat card. The caller passes messageCount as
 * messages.size. lastMessageKey is the id of the first element, or null when the list is empty.
 * The item content is supplied as a lazy-list block, so rows are composed only as they scroll into
 * view.
 */
@Composable
private fun TwitchRealtimeChatCard(
    messageCount: Int,
    messages: List<TwitchChatMessage>,
    timeFormatter: DateFormat,
    chatActive: Boolean
) {
    StreamChatCard(
        messageCount = messageCount,
        lastMessageKey = messages.firstOrNull()?.id,
        emptyText = "Aun no hay mensajes. Inicia sesion, conecta el chat y espera actividad en el canal.",
        chatActive = chatActive
    ) {
        // Keying each row by message id lets rows keep their identity as messages are added or
        // removed. Compose requires these keys to be unique within the list.
        items(messages, key = { it.id }) { message ->
            TwitchChatMessageRow(message = message, timeFormatter = timeFormatter)
        }
    }
}

@Composable
private fun TwitchChatMessageRow(
    message: TwitchChatMessage,
    timeFormatter: DateFormat
) {
    // The kind check ignores case, so "gift", "Gift" and "GIFT" all take the gift layout. Every
    // other value, including an empty string, takes the plain-text layout.
    val isGift = message.kind.equals("gift", ignoreCase = true)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The avatar is built from the display name, with null passed as the second argument.
        StreamAvatar(
            message.senderDisplayName,
            null,
            modifier = Modifier.padding(top = 2.dp)
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // atMillis is read as epoch milliseconds and formatted with the short time style,
                // giving for example "Ana - 9:05 PM" in an English locale. Long names are cut to
                // one line with an ellipsis, because the silence button takes fixed room on the
                // right.
                Text(
                    text = "${message.senderDisplayName} - ${timeFormatter.format(Date(message.atMillis))}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Silencing is keyed by channel and sender login. The titles and subtitle are only
                // the labels shown for that choice.
                StreamSilenceActionButton(
                    sourceType = StreamTtsSource.TWITCH,
                    sourceKey = message.channel,
                    sourceTitle = "#${message.channel}",
                    senderKey = message.senderLogin,
                    senderTitle = message.senderDisplayName,
                    senderSubtitle = "@${message.senderLogin} - #${message.channel}"
                )
            }
            StreamMessageMeta(
                text = "@${message.senderLogin} - #${message.channel}"
            )
            Spacer(modifier = Modifier.height(4.dp))
            if (isGift) {
                // When a gift message has no label, a fixed fallback text is shown instead.
                Text(
                    text = message.giftLabel ?: "Cheer detectado",
                    style = MaterialTheme.typography.bodyMedium,
                    color = NotificationPanelAccent
                )
                // The message text under a gift appears only if it is non-blank, so gifts without
                // a note show just the label.
                message.text.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFD7DDF0)
                    )
                }
            } else {
                Text(
                    text = message.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFFEEF2FF)
                )
            }
        }
    }
}

/**
 * Turns a list of scope strings into a short label. An empty list gives "-". If any entry matches
 * one of the two chat-read scopes, ignoring case, the result is "Lectura" and all other entries
 * are dropped. Otherwise the entries are joined with ", ". For example, ["chat:edit",
 * "USER:READ:CHAT"] gives "Lectura", while ["chat:edit", "bits:read"] gives "chat:edit,
 * bits:read".
 */
private fun List<String>.toReadableLabel(): String {
    if (isEmpty()) return "-"
    val hasChatRead = any { it.equals("chat:read", ignoreCase = true) || it.equals("user:read:chat", ignoreCase = true) }
    if (hasChatRead) return "Lectura"
    return joinToString()
}
