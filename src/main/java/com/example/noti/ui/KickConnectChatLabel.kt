/*
 * Callable composable whose chat-button text follows the shared chat state, offering reconnect
 * when already connected and connect otherwise.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.noti.notifications.KickChatState
import com.example.noti.notifications.KickConnectionStatus

private class KickConnectChatLabel(
    private val state: State<KickChatState>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading state.value during composition makes this text recompose whenever the chat
        // status changes.
        Text(
            if (state.value.status == KickConnectionStatus.CONNECTED) {
                "Reconectar chat"
            } else {
                "Conectar chat"
            }
        )
    }
}
