/*
 * Holds the text labels for free, beta and pro badges.
 */
package com.example.noti.subscription

data class SubscriptionBadgeCatalog(
    val freeLabel: String = "FREE",
    val betaLabel: String = "BETA",
    val proLabel: String = "PRO"
)
