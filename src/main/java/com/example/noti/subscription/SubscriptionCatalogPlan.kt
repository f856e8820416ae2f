/*
 * Describes one plan: its price in cents with a currency, its display labels, and isActive and
 * sortOrder, which default to true and 0.
 */
package com.example.noti.subscription

data class SubscriptionCatalogPlan(
    val id: String,
    val title: String,
    val duration: SubscriptionDuration,
    val amountCents: Int,
    val currency: String,
    val savingsLabel: String,
    val monthlyPriceLabel: String,
    val templateTag: String,
    val templateDiscount: String,
    val shortBadge: String,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
