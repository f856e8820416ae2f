package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SubscriptionScreenKt$3` {
    @Composable
    fun RowScope.invoke() {
        // Shared label for the paid plan, shown inside a Row.
        Text(text = appText("Pro"))
    }
}
