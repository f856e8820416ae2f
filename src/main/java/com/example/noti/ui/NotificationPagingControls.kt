package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Page switcher for the app's lists: previous, one button per page (the current one in bold) and
 * next. Nothing shows while everything fits on one page.
 */
@Composable
fun NotificationPagingControls(
    currentPage: Int,
    totalPages: Int,
    pageSize: Int,
    totalItems: Int,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
    onSelectPage: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Also hidden when the items fit in one page, even if totalPages reports more.
    if (totalPages <= 1 || totalItems <= pageSize) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onPreviousPage, enabled = currentPage > 0) { Text("<") }
        // At most five page buttons, in a window that keeps the current page inside.
        val first = (currentPage - 2).coerceIn(0, (totalPages - 5).coerceAtLeast(0))
        for (page in first until minOf(totalPages, first + 5)) {
            TextButton(onClick = { onSelectPage(page) }) {
                // Pages are 0-based internally and shown 1-based.
                Text("${page + 1}", fontWeight = if (page == currentPage) FontWeight.ExtraBold else FontWeight.Normal)
            }
        }
        TextButton(onClick = onNextPage, enabled = currentPage < totalPages - 1) { Text(">") }
    }
}
