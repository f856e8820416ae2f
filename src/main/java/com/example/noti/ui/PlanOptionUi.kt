/*
 * Describes one purchasable plan: its duration, a price in cents with its currency, preformatted
 * labels, and an optional separate crypto price.
 */
package com.example.noti.ui

import com.example.noti.subscription.SubscriptionDuration

data class PlanOptionUi(
    val id: String,
    val title: String,
    val duration: SubscriptionDuration,
    val amountCents: Int,
    val currency: String,
    val savingsLabel: String,
    val monthlyPriceLabel: String,
    val templateTagLabel: String,
    val templateDiscountLabel: String,
    val shortBadgeLabel: String,
    val cryptoAmountCents: Int? = null,
    val cryptoOnly: Boolean = false
)
