/*
 * Describes one subscription payment as plain data: tier, duration, amount in cents, currency and
 * typed status.
 */
package com.example.noti.subscription

/**
 * Timestamps default to null, and the source label defaults to Supabase.
 */
data class RemoteSubscriptionPaymentRecord(
    val tier: SubscriptionTier,
    val duration: SubscriptionDuration,
    val amountCents: Int,
    val currency: String,
    val status: SubscriptionPaymentStatus,
    val paidAtMillis: Long? = null,
    val createdAtMillis: Long? = null,
    val periodStartsAtMillis: Long? = null,
    val periodEndsAtMillis: Long? = null,
    val sourceLabel: String = "Supabase",
    val providerPaymentId: String? = null
)
