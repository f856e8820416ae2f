/*
 * Disconnects the realtime subscription-status store when the Compose effect that returned this
 * result is disposed.
 */
package com.example.noti.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.noti.subscription.SubscriptionStatusRealtimeStore

internal class SubscriptionStatusRealtimeDisposable : DisposableEffectResult {
    override fun dispose() {
        SubscriptionStatusRealtimeStore.disconnect()
    }
}
