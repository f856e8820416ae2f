/*
 * Groups badge labels, crypto pricing and the plan list, each with a default when omitted.
 */
package com.example.noti.subscription

data class SubscriptionCatalogConfig(
    val badges: SubscriptionBadgeCatalog = SubscriptionBadgeCatalog(),
    val cryptoPricing: SubscriptionCryptoPricing = SubscriptionCryptoPricing(),
    val plans: List<SubscriptionCatalogPlan> = defaultSubscriptionCatalogPlans()
)
