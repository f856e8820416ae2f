package com.example.noti.ui

import android.content.Context
import com.example.noti.notifications.AppFilterStore
import com.example.noti.notifications.NotificationPremiumSettingsStore
import com.example.noti.notifications.StreamSpeechSettingsStore
import com.example.noti.subscription.SubscriptionStore
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a suspend block so callers can launch it from a coroutine scope before the settings
 * screen reads these stores.
 */
private class NotificationPremiumSettingsStoreInitializer(
    private val context: Context
) : (suspend CoroutineScope.() -> Unit) {
    override suspend fun CoroutineScope.invoke() {
        // Each store is initialized with the same context, one after another, in this fixed order.
        AppFilterStore.init(context)
        NotificationPremiumSettingsStore.init(context)
        StreamSpeechSettingsStore.init(context)
        SubscriptionStore.init(context)
    }
}
