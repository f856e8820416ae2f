package com.example.noti.subscription

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Process-wide cache of the subscription catalog, persisted in shared preferences and exposed as a
 * flow.
 */
object SubscriptionCatalogStore {
    private const val PREFS_NAME = "noti_subscription_catalog"
    private const val KEY_CONFIG_JSON = "config_json"
    private const val KEY_UPDATED_AT = "updated_at"
    private const val KEY_SOURCE = "source"

    private lateinit var prefs: SharedPreferences
    private var didInit = false

    private val _state = MutableStateFlow(SubscriptionCatalogState())
    val state: StateFlow<SubscriptionCatalogState> = _state.asStateFlow()

    fun init(context: Context) {
        // Repeated calls are ignored, so the first context wins.
        if (didInit) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        didInit = true
        // Published only after prefs is assigned, because readCachedState needs it.
        _state.value = readCachedState()
    }

    // A failed fetch keeps the cached state untouched.
    suspend fun refresh() {
        ensureInit()
        // Any exception or null result returns early, leaving prefs and state as they were.
        val remote = runCatching { SupabaseSubscriptionCatalogApi.fetchCatalog() }.getOrNull() ?: return
        // Persist before publishing so the cache is never older than what observers saw.
        writeState(remote)
        _state.value = remote
    }

    private fun readCachedState(): SubscriptionCatalogState {
        // A missing or blank entry falls through to the default config.
        val raw = prefs.getString(KEY_CONFIG_JSON, null)?.takeIf(String::isNotBlank)
        // Unparseable JSON is swallowed and also yields the default config.
        val config = raw
            ?.let { rawJson -> runCatching { JSONObject(rawJson) }.getOrNull() }
            ?.toSubscriptionCatalogConfig()
            ?: SubscriptionCatalogConfig()
        // Zero is the "never updated" marker written by writeState, mapped back to null.
        val updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L).takeIf { it > 0L }
        val sourceLabel = prefs.getString(KEY_SOURCE, "Local") ?: "Local"
        return SubscriptionCatalogState(
            initialized = true,
            config = config,
            updatedAtMillis = updatedAt,
            sourceLabel = sourceLabel,
        )
    }

    private fun writeState(state: SubscriptionCatalogState) {
        prefs.edit()
            .putString(KEY_CONFIG_JSON, state.config.toJson().toString())
            .putLong(KEY_UPDATED_AT, state.updatedAtMillis ?: 0L)
            .putString(KEY_SOURCE, state.sourceLabel)
            .apply()
    }

    private fun ensureInit() {
        check(didInit) { "SubscriptionCatalogStore.init(context) must be called first." }
    }
}
