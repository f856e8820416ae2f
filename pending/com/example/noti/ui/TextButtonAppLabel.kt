package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class TextButtonAppLabel(
    private val app: KnownAppOption,
) : Function3<androidx.compose.foundation.layout.RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$TextButton`: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Skips when $changed reports nothing changed and the composer is skipping; the label then
        // keeps its last output.
        if (!(`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            `$composer`.skipToGroupEnd()
            return
        }
        // Trace start and end are both guarded by isTraceInProgress, so each start is paired with
        // an end on the non-skipped path.
        if (isTraceInProgress()) traceEventStart(
            -577979100,
            `$changed`,
            -1,
            "com.example.noti.ui.NotificationPremiumSettingsSection.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotificationPremiumSettingsSection.kt:1283)",
        )
        // Shows the display label of the app captured at construction; this class holds no state
        // of its own.
        Text(text = app.displayLabel)
        if (isTraceInProgress()) traceEventEnd()
    }
}
