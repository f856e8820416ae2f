/*
 * Shows a rule's active state in a row as "Activa" when enabled is true and "Inactiva" otherwise.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.noti.notifications.NotificationSpeechReplacementRule

@Composable
internal fun RowScope.SpeechReplacementRuleRowContent(
    rule: NotificationSpeechReplacementRule
) {
                Text(if (rule.enabled) "Activa" else "Inactiva")
}
