/*
 * Shows a replacement rule's enabled flag as a Spanish status label inside a row.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.noti.notifications.StreamSpeechReplacementRule

/**
 * Being a RowScope extension, it can only be called within a Row's content.
 */
@Composable
internal fun RowScope.StreamSpeechReplacementRuleRowContent(
    rule: StreamSpeechReplacementRule
) {
    Text(
        text = if (rule.enabled) "Activa" else "Inactiva"
    )
}
