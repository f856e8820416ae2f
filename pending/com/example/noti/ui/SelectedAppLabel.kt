package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class SelectedAppLabel(
    private val knownApps: List<KnownAppOption>,
    private val selectedIgnorePackage: MutableState<String>,
) : Function3<androidx.compose.foundation.layout.RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$OutlinedButton`: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Skips only when bits 0x11 of $changed equal 16 (no changed inputs reported) and the
        // composer allows skipping; otherwise the label is recomposed.
        if (!(`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            1253078490,
            `$changed`,
            -1,
            "com.example.noti.ui.NotificationPremiumSettingsSection.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationPremiumSettingsSection.kt:1236)",
        )
        // Reads the selected package inside this lambda, so a change to that state recomposes only
        // this label; an unmatched package falls back to the placeholder text.
        val app = knownApps.firstOrNull { it.packageName == readSelectedIgnorePackage(selectedIgnorePackage) }
        Text(text = app?.displayLabel ?: "Seleccionar app")
        if (isTraceInProgress()) traceEventEnd()
    }
}
