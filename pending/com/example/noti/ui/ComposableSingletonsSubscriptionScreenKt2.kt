package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SubscriptionScreenKt$2` {
    @Composable
    fun RowScope.invoke() {
        // Shared tab or button label for the free plan, shown inside a Row.
        Text(text = appText("Gratis"))
    }
}
