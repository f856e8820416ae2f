/*
 * Refreshes the auth session, bumps the shared payment-request tick, then rebinds the subscription
 * store to the resulting session.
 */
package com.example.noti.ui

import androidx.compose.runtime.MutableState
import com.example.noti.auth.AuthSession
import com.example.noti.auth.AuthStore
import com.example.noti.subscription.SubscriptionStore

internal class SubscriptionSessionRefresh(
    private val session: AuthSession,
    private val paymentRequestsRefreshTick: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // If the refresh fails, the session passed in at construction is used instead.
        val refreshedSession = runCatching { AuthStore.refreshIfNeeded() }.getOrElse { session }
        paymentRequestsRefreshTick.value += 1
        // Errors from binding are discarded here.
        runCatching {
            SubscriptionStore.bindSession(refreshedSession)
        }
    }
}
