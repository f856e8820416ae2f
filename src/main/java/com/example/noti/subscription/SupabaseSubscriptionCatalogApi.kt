package com.example.noti.subscription

import com.example.noti.config.SupabaseAppConfigApi
import java.time.Instant

object SupabaseSubscriptionCatalogApi {
    // Null when the backend holds no catalog row; the store then keeps its cache.
    suspend fun fetchCatalog(): SubscriptionCatalogState? {
        val row = SupabaseAppConfigApi.fetchFirstRow(
            table = "subscription_catalog",
            select = "config,updated_at",
            order = "updated_at.desc",
        ) ?: return null
        val config = row.optJSONObject("config") ?: return null
        return SubscriptionCatalogState(
            initialized = true,
            config = config.toSubscriptionCatalogConfig(),
            updatedAtMillis = runCatching { Instant.parse(row.optString("updated_at")).toEpochMilli() }.getOrNull(),
            sourceLabel = "Supabase",
        )
    }
}
