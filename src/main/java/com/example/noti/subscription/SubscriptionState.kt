/*
 * Immutable snapshot of one subscription, defaulting to an uninitialized free user. Access is
 * computed on each read: PRO tier in ACTIVE or GRACE status before expiry, or BETA tier and status
 * while BetaAccessConfig is enabled.
 */
package com.example.noti.subscription

data class SubscriptionState(
    val initialized: Boolean = false,
    val identity: String? = null,
    val tier: SubscriptionTier = SubscriptionTier.FREE,
    val duration: SubscriptionDuration = SubscriptionDuration.NONE,
    val startsAtMillis: Long? = null,
    val expiresAtMillis: Long? = null,
    val status: SubscriptionRecordStatus = SubscriptionRecordStatus.FREE,
    val sourceLabel: String = "Cache local"
) {
    val isProActive: Boolean
        get() = tier == SubscriptionTier.PRO &&
            status in setOf(SubscriptionRecordStatus.ACTIVE, SubscriptionRecordStatus.GRACE) &&
            !isExpired()

    val isBetaAccess: Boolean
        get() = BetaAccessConfig.isEnabled && tier == SubscriptionTier.BETA && status == SubscriptionRecordStatus.BETA

    val hasUnlockedAccess: Boolean
        get() = isProActive || isBetaAccess

    /**
     * Null expiry never expires; an expiry exactly equal to now already counts as expired.
     */
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        return expiresAtMillis != null && expiresAtMillis <= nowMillis
    }
}
