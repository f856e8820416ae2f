/*
 * Shows the label of the selected app, or a prompt when none matches.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SelectedAppLabel(
    knownApps: List<KnownAppOption>,
    selectedIgnorePackage: MutableState<String?>,
) {
        // A null or unknown package finds no match, so the prompt text appears.
        val app = knownApps.firstOrNull { it.packageName == selectedIgnorePackage.value }
        Text(text = app?.displayLabel ?: "Seleccionar app")
}
