/*
 * Holds the chat-connected flag, and its Label extension shows either a reconnect or a connect
 * prompt.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TikTokConnectButtonLabel(
    private val isChatConnected: Boolean,
) {
    @Composable
    fun RowScope.Label() {
        Text(if (isChatConnected) "Reconectar chat" else "Conectar chat")
    }
}
