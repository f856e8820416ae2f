package com.example.noti.config

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class AppAccessFlags(val betaEnabled: Boolean = false)

/**
 * Server-side switches for the whole app, cached in shared preferences; beta stays off until the
 * backend says otherwise.
 */
object AppAccessFlagsStore {
    private const val PREFS_NAME = "noti_app_access_flags"
    private const val KEY_BETA_ENABLED = "beta_enabled"

    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(AppAccessFlags())
    val state: StateFlow<AppAccessFlags> = _state.asStateFlow()

    fun init(context: Context) {
        if (prefs != null) return
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        _state.value = AppAccessFlags(betaEnabled = preferences.getBoolean(KEY_BETA_ENABLED, false))
    }

    // A failed fetch keeps the cached flags; a table without rows means every flag is off.
    suspend fun refresh() {
        val preferences = checkNotNull(prefs) { "AppAccessFlagsStore.init(context) must be called first." }
        val row = SupabaseAppConfigApi.fetchFirstRow("app_access_flags", "beta_enabled")
        val flags = AppAccessFlags(betaEnabled = row?.optBoolean("beta_enabled", false) ?: false)
        preferences.edit().putBoolean(KEY_BETA_ENABLED, flags.betaEnabled).apply()
        _state.value = flags
    }
}
