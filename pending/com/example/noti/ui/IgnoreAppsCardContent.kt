package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3
import kotlin.text.isBlank

internal class IgnoreAppsCardContent(
    private val filteredIgnoreApps: List<KnownAppOption>,
    private val knownApps: List<KnownAppOption>,
    private val ignoreAppSearchQuery: androidx.compose.runtime.MutableState<String>,
    private val selectedIgnorePackage: androidx.compose.runtime.MutableState<String>,
    private val senderSearchQuery: androidx.compose.runtime.MutableState<String>,
    private val senderPageIndex: androidx.compose.runtime.MutableState<Int>,
    private val ignoreMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
) : Function3<androidx.compose.foundation.layout.ColumnScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$Card`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Same skip rule as the other content lambdas: return early only when nothing changed and
        // skipping is allowed.
        if (!(`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            -1148779403,
            `$changed`,
            -1,
            "com.example.noti.ui.NotificationPremiumSettingsSection.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationPremiumSettingsSection.kt:1251)",
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
        ) {
            OutlinedTextField(
                value = readIgnoreAppSearchQuery(ignoreAppSearchQuery),
                onValueChange = remember {
                    { newValue: String ->
                        writeIgnoreAppSearchQuery(ignoreAppSearchQuery, newValue)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                colors = notiOutlinedTextFieldColors(),
                label = { Text("Buscar app") },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // An empty filtered list shows a message instead of buttons.
            if (filteredIgnoreApps.isEmpty()) {
                Text(text = "No se encontraron apps.", style = MaterialTheme.typography.bodySmall)
            } else {
                filteredIgnoreApps.forEach { app ->
                    TextButton(
                        // Picking an app resets the sender filter and closes the picker
                        onClick = remember(app) {
                            {
                                writeSelectedIgnorePackage(selectedIgnorePackage, app.packageName)
                                // Clearing the sender search and resetting the page to 0 avoids a
                                // page index left over from the previous app's sender list.
                                writeSenderSearchQuery(senderSearchQuery, "")
                                writeSenderPageIndex(senderPageIndex, 0)
                                writeIgnoreMenuExpanded(ignoreMenuExpanded, false)
                                // Clearing the app search last means the next time the picker
                                // opens it shows the unfiltered list.
                                writeIgnoreAppSearchQuery(ignoreAppSearchQuery, "")
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(text = app.displayLabel)
                    }
                }
                // The hint appears only when the list is truncated without a search query, e.g. 40
                // known apps with 20 shown and an empty or blank query shows "Mostrando 20 apps".
                if (knownApps.size > filteredIgnoreApps.size && readIgnoreAppSearchQuery(ignoreAppSearchQuery).isBlank()) {
                    Text(
                        text = "Mostrando ${filteredIgnoreApps.size} apps. Usa el buscador para encontrar otra.",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
