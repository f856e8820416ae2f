package com.example.noti.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.noti.notifications.TwitchChatMessage
import java.text.DateFormat

/**
 * Shows only items[index]; an index outside the list throws instead of drawing nothing.
 */
@Composable
fun LazyItemScope.TwitchChatItem(
    items: List<TwitchChatMessage>,
    index: Int,
    timeFormatter: DateFormat,
) {
    TwitchChatMessageRow(
        message = items[index],
        timeFormatter = timeFormatter,
    )
}
