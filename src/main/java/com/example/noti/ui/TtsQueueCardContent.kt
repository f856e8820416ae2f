/*
 * Builds the body of the TTS queue settings card: a heading, a short explanation, a numeric row
 * for the delay between readings and a switch for high-priority interruption. Both controls show
 * values from the passed State and send edits to NotificationPremiumSettingsStore, so they show
 * new values only after that State changes.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.NotificationPremiumSettingsState
import com.example.noti.notifications.NotificationPremiumSettingsStore

@Composable
fun ColumnScope.TtsQueueCardContent(premiumState: State<NotificationPremiumSettingsState>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Cola TTS", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Configura la espera entre lecturas y si una prioridad alta puede tomar primero la cola.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // Reading premiumState.value during composition makes this row recompose when queueDelayMs
        // changes; the method reference hands each edit to the store.
        NumberSettingRow(
            title = "Espera entre lecturas",
            value = premiumState.value.queueDelayMs,
            suffix = "ms",
            onValueChange = NotificationPremiumSettingsStore::setQueueDelayMs
        )
        Spacer(Modifier.height(12.dp))
        // Same pattern as the delay row: checked comes from the State, and toggles go to the
        // store.
        PremiumSwitchRow(
            title = "Interrumpir por prioridad alta",
            checked = premiumState.value.interruptForHighPriority,
            onCheckedChange = NotificationPremiumSettingsStore::setInterruptForHighPriority
        )
    }
}
