/*
 * Keeps the storage flags in a StateFlow backed by private SharedPreferences. init must run first,
 * because it loads the saved values and sets up persistence. Each setter derives the next state
 * through updateState, which writes all three keys and then publishes the result to collectors.
 * Setters called before init change only the in-memory state, and that state is replaced once init
 * loads the stored values.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source of truth for the settings that decide which records are saved.
 */
object StorageSettingsStore {
    private const val PREFS_NAME = "noti_storage_settings"
    private const val KEY_SAVE_NOTIFICATION_HISTORY = "save_notification_history"
    private const val KEY_SAVE_STREAM_SILENCE = "save_stream_silence"
    private const val KEY_SAVE_STREAM_DONATIONS = "save_stream_donations"

    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(StorageSettingsState())
    val state: StateFlow<StorageSettingsState> = _state.asStateFlow()

    fun init(context: Context) {
        // Later init calls return here, so the first loaded state and its preferences stay in
        // place.
        if (prefs != null) return
        val appPrefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = appPrefs
        // Keys that were never written fall back to true, matching the StorageSettingsState
        // defaults.
        _state.value = StorageSettingsState(
            saveNotificationHistory = appPrefs.getBoolean(KEY_SAVE_NOTIFICATION_HISTORY, true),
            saveStreamSilence = appPrefs.getBoolean(KEY_SAVE_STREAM_SILENCE, true),
            saveStreamDonations = appPrefs.getBoolean(KEY_SAVE_STREAM_DONATIONS, true)
        )
    }

    fun setSaveNotificationHistory(enabled: Boolean) {
        updateState { current -> current.copy(saveNotificationHistory = enabled) }
    }

    fun setSaveStreamSilence(enabled: Boolean) {
        updateState { current -> current.copy(saveStreamSilence = enabled) }
    }

    fun setSaveStreamDonations(enabled: Boolean) {
        updateState { current -> current.copy(saveStreamDonations = enabled) }
    }

    private fun updateState(transform: (StorageSettingsState) -> StorageSettingsState) {
        val nextState = transform(_state.value)
        // Every change rewrites all three keys, not just the one that changed, and apply saves
        // asynchronously. Before init, prefs is null, so the chain skips the write.
        prefs?.edit()
            ?.putBoolean(KEY_SAVE_NOTIFICATION_HISTORY, nextState.saveNotificationHistory)
            ?.putBoolean(KEY_SAVE_STREAM_SILENCE, nextState.saveStreamSilence)
            ?.putBoolean(KEY_SAVE_STREAM_DONATIONS, nextState.saveStreamDonations)
            ?.apply()
        _state.value = nextState
    }
}
