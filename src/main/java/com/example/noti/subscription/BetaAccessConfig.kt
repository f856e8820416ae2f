package com.example.noti.subscription

import com.example.noti.config.AppAccessFlagsStore

/**
 * Beta access follows the server's beta flag (AppAccessFlagsStore, off by default). The default
 * state is always FREE: beta unlocks only a user's own BETA record while the flag is on.
 */
internal object BetaAccessConfig {
    val isEnabled: Boolean
        get() = AppAccessFlagsStore.state.value.betaEnabled

    fun defaultState(identity: String?): SubscriptionState =
        SubscriptionState(initialized = true, identity = identity)

    fun fallbackState(identity: String?): SubscriptionState = defaultState(identity)

    // A BETA record left over from a time the flag was on falls back to the default state.
    fun shouldUseFallback(state: SubscriptionState): Boolean =
        state.tier == SubscriptionTier.BETA && !isEnabled
}
