/*
 * Shows a stream's chat in a card: a count line, then either emptyText or a LazyColumn filled by
 * the caller's content. A LaunchedEffect keyed on lastMessageKey scrolls the list to its first
 * item each time that key changes.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A stream panel's live chat: the message count, then the messages (newest first) in a list that
 * goes back to the top when a newer message arrives. The list is taller while the chat is active.
 */
@Composable
fun StreamChatCard(
    messageCount: Int,
    lastMessageKey: String?,
    emptyText: String,
    chatActive: Boolean,
    content: LazyListScope.() -> Unit
) {
    val listState = rememberLazyListState()
    // Runs again only when the key changes, so recompositions with the same last message leave the
    // user's scroll alone. A null key skips the scroll.
    LaunchedEffect(lastMessageKey) {
        if (lastMessageKey != null) animateScrollToFirstItem(listState)
    }
    NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
        NotificationEyebrow("Chat en vivo")
        Spacer(modifier = Modifier.height(4.dp))
        Text("$messageCount mensajes", style = MaterialTheme.typography.titleMedium, color = Color.White)
        Spacer(modifier = Modifier.height(12.dp))
        // Only messageCount decides this: with 0 the content lambda is never used, even if it
        // would emit items.
        if (messageCount == 0) {
            Text(emptyText, style = MaterialTheme.typography.bodyMedium, color = NotificationPanelMuted)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = if (chatActive) 480.dp else 240.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        }
    }
}
