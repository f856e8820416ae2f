/*
 * Holds a subscription record's tier, duration, status and optional start and end times, and turns
 * it into a SubscriptionState.
 */
package com.example.noti.subscription

data class RemoteSubscriptionRecord(
    val tier: SubscriptionTier,
    val duration: SubscriptionDuration,
    val status: SubscriptionRecordStatus,
    val startsAtMillis: Long? = null,
    val endsAtMillis: Long? = null,
    val sourceLabel: String = "Supabase"
) {
    fun toSubscriptionState(identity: String): SubscriptionState {
        // Arguments are positional, so their order must match SubscriptionState's constructor;
        // status comes after both time bounds.
        return SubscriptionState(
            true,
            identity,
            tier,
            duration,
            startsAtMillis,
            endsAtMillis,
            status,
            sourceLabel
        )
    }
}
