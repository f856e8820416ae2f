/*
 * Shows an export section whose two buttons each launch a JSON or CSV export in the caller's
 * coroutine scope and pass the returned result to applyResult. That helper writes a status message
 * and an output path into two MutableState holders owned by the caller, which can display them
 * elsewhere. Both buttons stay disabled while selectedCount is zero or less, though the export
 * calls receive only the context.
 */
package com.example.noti.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.noti.notifications.DeveloperDataExport
import com.example.noti.notifications.DeveloperExportResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeveloperExportSection(
    scope: CoroutineScope,
    context: Context,
    selectedCount: Int,
    statusText: MutableState<String>,
    exportPath: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Exportar al almacenamiento", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each launch runs the export and then applyResult in the same coroutine, so the
            // states are written only after the export call returns.
            Button(
                onClick = {
                    scope.launch {
                        val result = DeveloperDataExport.exportAllToJsonFile(context)
                        applyResult(statusText, exportPath, result)
                    }
                },
                enabled = selectedCount > 0
            ) { Text("Exportar JSON") }

            // Follows the same flow as the JSON button and differs only in the export function it
            // calls.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        val result = DeveloperDataExport.exportAllToCsvFile(context)
                        applyResult(statusText, exportPath, result)
                    }
                },
                enabled = selectedCount > 0
            ) { Text("Exportar CSV") }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            "Los archivos se guardan en la carpeta developer_exports de la app para moverlos luego a Sheets, Excel o cualquier flujo externo.",
            style = MaterialTheme.typography.labelMedium
        )
    }
}

private fun applyResult(
    statusText: MutableState<String>,
    exportPath: MutableState<String>,
    result: DeveloperExportResult
) {
    // For example, a successful result with recordCount 12 and a format extension of csv produces
    // "Exportacion completada. 12 registro(s) en CSV."
    statusText.value = if (result.success) {
        "Exportacion completada. ${result.recordCount} registro(s) en ${result.format.extension.uppercase()}."
    } else {
        // Uses the result's own message when it is present and a generic failure text when it is
        // null.
        result.message ?: "La exportacion no se pudo completar."
    }
    // A null path becomes an empty string, so each result replaces any path left by an earlier
    // export.
    exportPath.value = result.outputDisplayPath.orEmpty()
}
