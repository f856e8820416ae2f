/*
 * Builds the webhook section of the developer screen in Compose: a switch for automatic POSTs,
 * three text fields for the endpoint and auth, and a manual send button. Each text edit updates
 * the caller's MutableState so the field redraws, then writes the same text to DeveloperSyncStore.
 * The switch reads from the settings State and writes only to the store. The button starts
 * sendWebhookPost on the caller's scope, which reports back through statusText and exportPath.
 */
package com.example.noti.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.DeveloperSyncSettingsState
import com.example.noti.notifications.DeveloperSyncStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState and State fields are shared with the caller, so edits made here are visible
 * there. selectedCount and realtimeDescription are plain values fixed at construction, so showing
 * new values for them needs a new instance.
 */
internal class DeveloperScreenColumnContent(
    private val endpointUrl: MutableState<String>,
    private val authHeaderName: MutableState<String>,
    private val authHeaderValue: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val selectedCount: Int,
    private val realtimeDescription: String,
    private val settings: State<DeveloperSyncSettingsState>,
    private val statusText: MutableState<String>,
    private val exportPath: MutableState<String>,
) {
    /**
     * Because this is an operator extension on ColumnScope, it can only be called where a
     * ColumnScope receiver is in scope, for example as content() inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Webhook en tiempo real",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives this column the width the Switch leaves over, so a long
                // realtimeDescription wraps instead of pushing the Switch out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Activar POST automatico",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = realtimeDescription,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // onCheckedChange sets no local state, so the switch shows its new position only
                // after the store's change comes back through settings.
                Switch(
                    checked = settings.value.realtimeEnabled,
                    onCheckedChange = { enabled ->
                        DeveloperSyncStore.setRealtimeEnabled(enabled)
                    },
                    colors = notiSwitchColors(),
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // This runs on every keystroke, so partly typed URLs are also saved to the store. The
            // local state is set first so the field shows the typed text.
            OutlinedTextField(
                value = endpointUrl.value,
                onValueChange = {
                    endpointUrl.value = it
                    DeveloperSyncStore.setEndpointUrl(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL del backend o n8n") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The name is stored exactly as typed; nothing here trims it or checks that it is
            // empty.
            OutlinedTextField(
                value = authHeaderName.value,
                onValueChange = {
                    authHeaderName.value = it
                    DeveloperSyncStore.setAuthHeaderName(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nombre del header o query") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = authHeaderValue.value,
                onValueChange = {
                    authHeaderValue.value = it
                    DeveloperSyncStore.setAuthHeaderValue(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Valor del API key o secreto") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Each click launches its own coroutine, so quick repeated clicks can run several
            // sends at once. The button is disabled when selectedCount is 0 and enabled from 1
            // upward.
            Button(
                onClick = {
                    scope.launch { sendWebhookPost(context, statusText, exportPath) }
                },
                enabled = selectedCount > 0,
            ) {
                Text(text = "Enviar seleccionados ahora")
            }
        }
    }
}
