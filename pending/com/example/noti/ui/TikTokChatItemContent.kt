package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.noti.notifications.TikTokChatMessage
import java.text.DateFormat

/**
 * Index-based item content; items and the formatter are captured at construction, so index must
 * refer to this same list.
 */
private class TikTokChatItemContent(
    private val items: List<TikTokChatMessage>,
    private val timeFormatter: DateFormat,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        TikTokChatMessageRow(message = items[index], timeFormatter = timeFormatter)
    }
}
