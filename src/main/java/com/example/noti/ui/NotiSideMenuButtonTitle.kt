/*
 * Shows one centered text line that joins the update-notice config's title and button label with a
 * middle dot and fills the row's width; being private and a RowScope extension, it is callable
 * only inside a Row in this file.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.example.noti.config.AppUpdateNoticeConfig

@Composable
private fun RowScope.NotiSideMenuButtonTitle(config: AppUpdateNoticeConfig) {
    Text(
        "${config.title} · ${config.buttonLabel}",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}
