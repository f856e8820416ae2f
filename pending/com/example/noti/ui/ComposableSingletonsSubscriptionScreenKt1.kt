package com.example.noti.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept as a single object so the spacer content is shared rather than rebuilt on each
 * recomposition.
 */
internal object `ComposableSingletons$SubscriptionScreenKt$1` {
    @Composable
    fun invoke() {
        Spacer(modifier = Modifier.height(2.dp))
    }
}
