/*
 * Immutable catalog snapshot the store publishes; the defaults mean nothing has been loaded yet.
 */
package com.example.noti.subscription

data class SubscriptionCatalogState(
    val initialized: Boolean = false,
    val config: SubscriptionCatalogConfig = SubscriptionCatalogConfig(),
    val updatedAtMillis: Long? = null,
    val sourceLabel: String = "Local",
)
