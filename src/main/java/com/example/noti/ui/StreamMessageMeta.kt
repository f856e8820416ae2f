package com.example.noti.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** The small line under a chat sender's name: its handle and channel. */
@Composable
fun StreamMessageMeta(text: String) {
    // One line with an ellipsis, so a long handle or channel cannot push the message body down.
    // The muted colour keeps it below the sender name visually.
    Text(text, style = MaterialTheme.typography.bodySmall, color = NotificationPanelMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
