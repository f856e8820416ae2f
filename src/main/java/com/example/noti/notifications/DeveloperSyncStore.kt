/*
 * Holds the developer sync settings (data source, realtime switch, endpoint and auth header) in a
 * StateFlow backed by one JSON string in SharedPreferences. Each setter changes one field through
 * updateState, which normalizes the result, publishes it and persists it. init loads the stored
 * value once, and until it runs, changes are kept only in memory. Loaded and updated states both
 * pass through normalize, so the endpoint is always trimmed and the header name is never blank.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object DeveloperSyncStore {
    private const val PREFS_NAME = "noti_developer_sync"
    private const val KEY_STATE = "developer_sync_state"

    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(DeveloperSyncSettingsState())
    val state: StateFlow<DeveloperSyncSettingsState> = _state.asStateFlow()

    fun init(context: Context) {
        // Later calls return early, so only the first context given is used and the state is
        // loaded once.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _state.value = readState()
    }

    fun setRealtimeEnabled(enabled: Boolean) {
        updateState { current -> current.copy(realtimeEnabled = enabled) }
    }

    fun setDataSource(dataSource: DeveloperDataSource) {
        updateState { current -> current.copy(dataSource = dataSource) }
    }

    fun setEndpointUrl(value: String) {
        // Surrounding whitespace is trimmed here, and normalize trims it again on every update and
        // load.
        updateState { current -> current.copy(endpointUrl = value.trim()) }
    }

    fun setAuthHeaderName(value: String) {
        // A blank name is allowed here but becomes "Authorization" in normalize before it is
        // stored.
        updateState { current -> current.copy(authHeaderName = value) }
    }

    fun setAuthHeaderValue(value: String) {
        updateState { current -> current.copy(authHeaderValue = value) }
    }

    /**
     * normalize runs before publishing, so observers and the stored JSON both see the cleaned
     * state.
     */
    private fun updateState(transform: (DeveloperSyncSettingsState) -> DeveloperSyncSettingsState) {
        _state.value = normalize(transform(_state.value)).also { next ->
            prefs?.edit()?.putString(KEY_STATE, serialize(next).toString())?.apply()
        }
    }

    private fun readState(): DeveloperSyncSettingsState {
        // A missing or blank stored value returns defaults directly.
        val rawValue = prefs?.getString(KEY_STATE, null)?.trim()?.takeIf { value -> value.isNotBlank() } ?: return DeveloperSyncSettingsState()
        return try {
            val json = JSONObject(rawValue)
            normalize(
                DeveloperSyncSettingsState(
                    dataSource = DeveloperDataSource.fromKey(json.optString("dataSource", DeveloperDataSource.NOTIFICATIONS.key)),
                    realtimeEnabled = json.optBoolean("realtimeEnabled", false),
                    endpointUrl = json.optString("endpointUrl", ""),
                    authHeaderName = json.optString("authHeaderName", "Authorization"),
                    authHeaderValue = json.optString("authHeaderValue", ""),
                )
            )
        } catch (e: Exception) {
            DeveloperSyncSettingsState()
        }
    }

    private fun serialize(state: DeveloperSyncSettingsState): JSONObject {
        return JSONObject().apply {
            put("dataSource", state.dataSource.key)
            put("realtimeEnabled", state.realtimeEnabled)
            put("endpointUrl", state.endpointUrl)
            put("authHeaderName", state.authHeaderName)
            put("authHeaderValue", state.authHeaderValue)
        }
    }

    private fun normalize(state: DeveloperSyncSettingsState): DeveloperSyncSettingsState {
        val normalizedEndpoint = state.endpointUrl.trim()

        return state.copy(
            endpointUrl = normalizedEndpoint,
            authHeaderName = state.authHeaderName.ifBlank { "Authorization" },
        )
    }
}
