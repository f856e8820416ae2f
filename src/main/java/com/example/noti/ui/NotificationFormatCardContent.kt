/*
 * Builds the notification-format section of a settings card from a Compose State of the premium
 * settings, and sends every change the user makes straight to NotificationPremiumSettingsStore.
 * Because the body reads premiumState.value, the rows are rebuilt whenever the store publishes a
 * new state.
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
internal fun ColumnScope.NotificationFormatCardContent(
    premiumState: State<NotificationPremiumSettingsState>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Formato de notificaciones",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Activa las partes que quieres leer, cambia su orden y agrega un texto antes de cada parte si lo necesitas.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        PremiumSwitchRow(
            title = "Leer mensaje completo",
            checked = premiumState.value.readFullMessage,
            onCheckedChange = { NotificationPremiumSettingsStore.setReadFullMessage(it) }
        )

        // The character-limit row is shown only while full-message reading is off, so switching
        // the toggle on removes the row on the next recomposition.
        if (!premiumState.value.readFullMessage) {
            Spacer(Modifier.height(10.dp))
            NumberSettingRow(
                title = "Maximo de caracteres a leer",
                value = premiumState.value.maxReadCharacters,
                suffix = "chars",
                onValueChange = { NotificationPremiumSettingsStore.setMaxReadCharacters(it) }
            )
        }

        // Rows follow readPartOrder, so on-screen position matches list index. Being enabled is
        // checked separately against enabledReadParts, so a disabled part still gets a row and can
        // be reordered.
        premiumState.value.readPartOrder.forEachIndexed { index, part ->
            Spacer(Modifier.height(10.dp))
            // Move buttons are limited by index: with three parts, index 0 can only move down and
            // index 2 only up, and a lone part can move neither way. Each callback captures its
            // own part, so reordering never sends a stale index to the store.
            ReadPartOrderRow(
                part = part,
                checked = part in premiumState.value.enabledReadParts,
                prefix = NotificationPremiumSettingsStore.prefixFor(part),
                canMoveUp = index > 0,
                canMoveDown = index < premiumState.value.readPartOrder.lastIndex,
                onCheckedChange = { NotificationPremiumSettingsStore.setReadPartEnabled(part, it) },
                onPrefixChange = { NotificationPremiumSettingsStore.setPartPrefix(part, it) },
                onMoveUp = { NotificationPremiumSettingsStore.moveReadPart(part, moveUp = true) },
                onMoveDown = { NotificationPremiumSettingsStore.moveReadPart(part, moveUp = false) }
            )
        }
    }
}
