/*
 * Renders the TikTok live-chat controls in a column: a status line, a username field, connect and
 * disconnect buttons, and an auto-reconnect toggle. Every read of chat state goes through
 * chatStateOf, and every user action writes straight to TikTokChatStore. The caller supplies
 * isChatConnected and canUseAutoReconnect; they are not derived here. While connected, the
 * username field becomes read-only and the connect button turns into a reconnect button.
 */
package com.example.noti.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.TikTokChatState
import com.example.noti.notifications.TikTokChatStore
import com.example.noti.notifications.TikTokConnectionStatus
import com.example.noti.subscription.SubscriptionFeature

/**
 * chatStateOf is a lambda rather than a value, and it is called again at each use below, so each
 * check reads the store's state at that moment. uniqueId is the caller's text state; it is kept in
 * step with the store on every edit.
 */
@Composable
internal fun ColumnScope.TikTokStreamsPanelContent(
    uniqueId: MutableState<String>,
    isChatConnected: Boolean,
    chatStateOf: () -> TikTokChatState,
    canUseAutoReconnect: Boolean
) {
    NotificationEyebrow("TikTok")
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = "Conecta tu live y escucha el chat en tiempo real.",
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = when {
            // isNotBlank treats a whitespace-only hint as empty. For example, a hint of "  " falls
            // through to the generic prompt instead of showing "@  ".
            chatStateOf().lastUniqueIdHint.isNotBlank() -> {
                "Ultimo usuario usado: @${chatStateOf().lastUniqueIdHint}"
            }

            else -> "Escribe el usuario de TikTok y conecta el live para empezar a leer el chat."
        },
        color = NotificationPanelMuted,
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(modifier = Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // isChatConnected takes priority over status. When it is true, the connected chip shows
        // whatever status holds. Otherwise CONNECTING and ERROR get their own labels, and every
        // other status, IDLE included, reads "Sin conectar".
        if (isChatConnected) {
            NotificationConnectedChip(text = "Conectado")
        } else {
            NotificationValueChip(
                text = when (chatStateOf().status) {
                    TikTokConnectionStatus.CONNECTING -> "Conectando"
                    TikTokConnectionStatus.ERROR -> "Con error"
                    else -> "Sin conectar"
                },
                containerColor = Color(0xFF46506A)
            )
        }
    }
    Spacer(modifier = Modifier.height(14.dp))
    // Each keystroke is written both to local state and to TikTokChatStore.setUniqueId, untrimmed.
    // Input such as "@usuario" reaches the store exactly as typed. While connected, readOnly
    // blocks edits to the id of the active session.
    OutlinedTextField(
        value = uniqueId.value,
        onValueChange = {
            uniqueId.value = it
            TikTokChatStore.setUniqueId(it)
        },
        modifier = Modifier.fillMaxWidth(),
        readOnly = isChatConnected,
        singleLine = true,
        label = { Text("Usuario TikTok") },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = NotificationPanelSurfaceAlt,
            unfocusedContainerColor = NotificationPanelSurfaceAlt,
            disabledContainerColor = NotificationPanelSurfaceAlt,
            cursorColor = NotificationPanelAccent,
            focusedIndicatorColor = NotificationPanelAccent,
            unfocusedIndicatorColor = NotificationPanelBorder
        )
    )
    Spacer(modifier = Modifier.height(8.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(NotificationPanelSurfaceAlt)
            .padding(12.dp)
    ) {
        Text(
            text = "Ejemplo: `usuario` o `@usuario`. El usuario debe estar en vivo.",
            color = NotificationPanelMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button is disabled only while CONNECTING, which prevents overlapping attempts. When
        // already connected it stays enabled and calls connect() again, which is why its label
        // switches to "Reconectar".
        Button(
            onClick = { TikTokChatStore.connect() },
            modifier = Modifier.height(38.dp),
            enabled = chatStateOf().status != TikTokConnectionStatus.CONNECTING,
            colors = ButtonDefaults.buttonColors(
                containerColor = NotificationPanelAccent,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
        ) {
            Text(if (isChatConnected) "Reconectar" else "Conectar")
        }
        // The button is disabled only in IDLE. It stays enabled during CONNECTING and ERROR, so a
        // pending attempt or a failed one can still be stopped.
        OutlinedButton(
            onClick = { TikTokChatStore.disconnect() },
            modifier = Modifier.height(38.dp),
            enabled = chatStateOf().status != TikTokConnectionStatus.IDLE,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color.White
            ),
            border = BorderStroke(1.dp, NotificationPanelBorder),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
        ) {
            Text("Desconectar")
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
            // The box is checked only when the feature is unlocked and the stored flag is true. A
            // stored true therefore shows unchecked while locked, and the stored value itself is
            // not changed. The box is disabled when locked, so setAutoReconnectEnabled cannot be
            // called from here.
            Checkbox(
                checked = canUseAutoReconnect && chatStateOf().autoReconnectEnabled,
                onCheckedChange = TikTokChatStore::setAutoReconnectEnabled,
                enabled = canUseAutoReconnect
            )
            // weight(1f) gives the label column all the width the checkbox leaves, so a long lock
            // message wraps instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Auto-reconexion",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The lock explanation appears only when the feature is unavailable, so unlocked
                // users see just the title.
                if (!canUseAutoReconnect) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        lockMessage(SubscriptionFeature.STREAM_AUTORECONNECT),
                        color = NotificationPanelMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
