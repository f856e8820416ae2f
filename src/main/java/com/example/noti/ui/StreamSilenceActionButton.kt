package com.example.noti.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.noti.notifications.StreamSilenceStore
import com.example.noti.notifications.StreamTtsSource

/**
 * Silences a chat sender in this channel from one of its messages, or lifts that silence. The
 * label follows StreamSilenceStore, so a change made on the silence screen shows here too.
 */
@Composable
fun StreamSilenceActionButton(
    sourceType: StreamTtsSource,
    sourceKey: String,
    sourceTitle: String,
    senderKey: String,
    senderTitle: String,
    senderSubtitle: String,
    avatarUrl: String? = null
) {
    // Collecting the whole store state recomposes this button on any silence change. silence is
    // also a remember key below, so muted is recomputed whenever that happens.
    val silence by StreamSilenceStore.state.collectAsState()
    val muted = remember(silence, sourceType, sourceKey, senderKey) {
        StreamSilenceStore.isMuted(sourceType, sourceKey, senderKey, senderTitle)
    }
    TextButton(
        onClick = {
            if (muted) {
                // Unmuting needs only the keys and the sender title. Muting also stores the source
                // title, subtitle and avatar alongside them.
                StreamSilenceStore.unmuteUser(sourceType, sourceKey, senderKey, senderTitle)
            } else {
                StreamSilenceStore.muteUser(sourceType, sourceKey, sourceTitle, senderKey, senderTitle, senderSubtitle, avatarUrl)
            }
        }
    ) {
        // The label comes from muted, so it flips only once the store state changes, not at the
        // click itself.
        Text(if (muted) "Quitar" else "Silenciar", color = if (muted) NotificationPanelMuted else Color.White)
    }
}
