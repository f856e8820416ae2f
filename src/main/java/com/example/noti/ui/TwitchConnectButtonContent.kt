/*
 * Renders a Twitch chat button caption chosen from the shared chat connection state.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.noti.notifications.TwitchChatState
import com.example.noti.notifications.TwitchConnectionStatus

@Composable
internal fun RowScope.TwitchConnectButtonContent(
    twitchChatState: State<TwitchChatState>,
) {
    // Reading State.value recomposes on status changes; only CONNECTED shows the reconnect
    // caption, every other status shows connect.
    Text(
        if (twitchChatState.value.status == TwitchConnectionStatus.CONNECTED) {
            "Reconectar chat"
        } else {
            "Conectar chat"
        }
    )
}
