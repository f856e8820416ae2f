/*
 * Picks the plan button's text from two flags, and the current-plan case is checked first.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SubscriptionPlanButtonLabel(
    isCurrent: Boolean,
    isProActive: Boolean,
) {
    Text(
        when {
            // The current plan wins even when Pro is active.
            isCurrent -> appText("Plan actual")
            isProActive -> appText("Actualizar")
            else -> appText("Comprar")
        },
    )
}
