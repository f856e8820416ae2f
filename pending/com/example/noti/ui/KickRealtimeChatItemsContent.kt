package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.noti.notifications.KickChatMessage
import java.text.DateFormat

// Renders the chat message row for one list position.
class KickRealtimeChatItemsContent(
    private val items: List<KickChatMessage>,
    private val timeFormatter: DateFormat,
) {
    /**
     * The scope parameter is unused. The row depends only on the indexed message and the shared
     * formatter, and an out-of-range index throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The formatter is passed on to every row, so all rows share one DateFormat instance.
        KickChatMessageRow(items[index], timeFormatter)
    }
}
