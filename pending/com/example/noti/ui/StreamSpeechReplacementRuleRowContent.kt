package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.noti.notifications.StreamSpeechReplacementRule

internal class StreamSpeechReplacementRuleRowContent(
    private val rule: StreamSpeechReplacementRule
) {
    @Composable
    operator fun RowScope.invoke() {
        // Shows only the enabled state, not the rule's content; the label is fixed Spanish text,
        // not a string resource.
        Text(
            text = if (rule.enabled) "Activa" else "Inactiva"
        )
    }
}
