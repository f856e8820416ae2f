/*
 * Keeps the text-to-speech settings in one app-wide object, backed by a private SharedPreferences
 * file and published as a StateFlow. init must run first: it opens the preferences, reads each key
 * with a default and clamps it, and seeds the flow. Every setter then goes through updateState,
 * which applies one change to the current snapshot, writes the whole snapshot back to disk and
 * only then publishes it. Observers of state see either the built-in defaults, before init, or
 * values already sanitized by the same rules used on load.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TtsSettingsStore {
    private const val PREFS_NAME = "noti_tts_settings"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_OUTPUT_MODE = "output_mode"
    private const val KEY_PRIORITY_AUDIO_ENABLED = "priority_audio_enabled"
    private const val KEY_PRIORITY_AUDIO_MODE = "priority_audio_mode"
    private const val KEY_PRIORITY_AUDIO_VOLUME_PERCENT = "priority_audio_volume_percent"
    private const val KEY_VOICE = "voice"
    private const val KEY_SPEECH_RATE = "speech_rate"
    private const val KEY_PITCH = "pitch"
    private const val KEY_STREAM_VOICE = "stream_voice"
    private const val KEY_STREAM_SPEECH_RATE = "stream_speech_rate"
    private const val KEY_STREAM_PITCH = "stream_pitch"
    private const val KEY_STREAM_DONOR_MODE_ENABLED = "stream_donor_mode_enabled"
    private const val KEY_STREAM_READ_CHAT = "stream_read_chat"
    private const val KEY_STREAM_READ_GIFTS = "stream_read_gifts"
    private const val KEY_STREAM_READ_JOINS = "stream_read_joins"

    /**
     * Starts with TtsSettingsState defaults, so collectors before init see those values rather
     * than stored ones.
     */
    private val _state = MutableStateFlow(TtsSettingsState())
    val state: StateFlow<TtsSettingsState> = _state.asStateFlow()
    /**
     * Stays null until init; while null, every setter returns without saving or publishing its
     * change.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Repeat calls are no-ops, so a later init cannot overwrite changes made since the first
        // load.
        if (prefs != null) return
        // The application context keeps this singleton from holding on to an activity or service
        // context.
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        // Loaded values get the same clamping as the setters; for example, a stored volume of 150
        // loads as 100, a rate of 3.0 as 2.0, and a blank voice name as null.
        _state.value = TtsSettingsState(
            enabled = p.getBoolean(KEY_ENABLED, false),
            outputMode = parseOutputMode(p.getString(KEY_OUTPUT_MODE, null)),
            priorityAudioEnabled = p.getBoolean(KEY_PRIORITY_AUDIO_ENABLED, false),
            priorityAudioMode = parseAudioPriorityMode(p.getString(KEY_PRIORITY_AUDIO_MODE, null)),
            priorityAudioVolumePercent = p.getInt(KEY_PRIORITY_AUDIO_VOLUME_PERCENT, 90).coerceIn(10, 100),
            notificationVoiceName = p.getString(KEY_VOICE, null)?.trim()?.ifBlank { null },
            notificationSpeechRate = p.getFloat(KEY_SPEECH_RATE, 1.0f).coerceIn(0.5f, 2.0f),
            notificationPitch = p.getFloat(KEY_PITCH, 1.0f).coerceIn(0.5f, 2.0f),
            streamVoiceName = p.getString(KEY_STREAM_VOICE, null)?.trim()?.ifBlank { null },
            streamSpeechRate = p.getFloat(KEY_STREAM_SPEECH_RATE, 1.0f).coerceIn(0.5f, 2.0f),
            streamPitch = p.getFloat(KEY_STREAM_PITCH, 1.0f).coerceIn(0.5f, 2.0f),
            streamDonorModeEnabled = p.getBoolean(KEY_STREAM_DONOR_MODE_ENABLED, false),
            streamReadChat = p.getBoolean(KEY_STREAM_READ_CHAT, true),
            streamReadGifts = p.getBoolean(KEY_STREAM_READ_GIFTS, true),
            streamReadJoins = p.getBoolean(KEY_STREAM_READ_JOINS, false)
        )
    }

    fun setEnabled(enabled: Boolean) = updateState { it.copy(enabled = enabled) }
    fun setOutputMode(mode: TtsOutputMode) = updateState { it.copy(outputMode = mode) }
    fun setPriorityAudioEnabled(enabled: Boolean) = updateState { it.copy(priorityAudioEnabled = enabled) }
    fun setPriorityAudioMode(mode: TtsAudioPriorityMode) = updateState { it.copy(priorityAudioMode = mode) }
    /**
     * For example, 5 becomes 10 and 120 becomes 100.
     */
    fun setPriorityAudioVolumePercent(volumePercent: Int) =
        updateState { it.copy(priorityAudioVolumePercent = volumePercent.coerceIn(10, 100)) }
    /**
     * Trims the name and turns blank input into null, which means no voice is chosen.
     */
    fun setNotificationVoiceName(voiceName: String?) =
        updateState { it.copy(notificationVoiceName = voiceName?.trim()?.ifBlank { null }) }
    fun setNotificationSpeechRate(rate: Float) =
        updateState { it.copy(notificationSpeechRate = rate.coerceIn(0.5f, 2.0f)) }
    fun setNotificationPitch(pitch: Float) =
        updateState { it.copy(notificationPitch = pitch.coerceIn(0.5f, 2.0f)) }
    fun setStreamVoiceName(voiceName: String?) =
        updateState { it.copy(streamVoiceName = voiceName?.trim()?.ifBlank { null }) }
    fun setStreamSpeechRate(rate: Float) =
        updateState { it.copy(streamSpeechRate = rate.coerceIn(0.5f, 2.0f)) }
    fun setStreamPitch(pitch: Float) =
        updateState { it.copy(streamPitch = pitch.coerceIn(0.5f, 2.0f)) }
    fun setStreamDonorModeEnabled(enabled: Boolean) =
        updateState { it.copy(streamDonorModeEnabled = enabled) }
    fun setStreamReadChat(enabled: Boolean) =
        updateState { it.copy(streamReadChat = enabled) }
    fun setStreamReadGifts(enabled: Boolean) =
        updateState { it.copy(streamReadGifts = enabled) }
    fun setStreamReadJoins(enabled: Boolean) =
        updateState { it.copy(streamReadJoins = enabled) }

    /**
     * Builds the next snapshot from the current one and rewrites all keys, not only the changed
     * one.
     */
    private fun updateState(transform: (TtsSettingsState) -> TtsSettingsState) {
        val p = prefs ?: return
        val next = transform(_state.value)
        p.edit()
            .putBoolean(KEY_ENABLED, next.enabled)
            .putString(KEY_OUTPUT_MODE, next.outputMode.name)
            .putBoolean(KEY_PRIORITY_AUDIO_ENABLED, next.priorityAudioEnabled)
            .putString(KEY_PRIORITY_AUDIO_MODE, next.priorityAudioMode.name)
            .putInt(KEY_PRIORITY_AUDIO_VOLUME_PERCENT, next.priorityAudioVolumePercent)
            .putString(KEY_VOICE, next.notificationVoiceName)
            .putFloat(KEY_SPEECH_RATE, next.notificationSpeechRate)
            .putFloat(KEY_PITCH, next.notificationPitch)
            .putString(KEY_STREAM_VOICE, next.streamVoiceName)
            .putFloat(KEY_STREAM_SPEECH_RATE, next.streamSpeechRate)
            .putFloat(KEY_STREAM_PITCH, next.streamPitch)
            .putBoolean(KEY_STREAM_DONOR_MODE_ENABLED, next.streamDonorModeEnabled)
            .putBoolean(KEY_STREAM_READ_CHAT, next.streamReadChat)
            .putBoolean(KEY_STREAM_READ_GIFTS, next.streamReadGifts)
            .putBoolean(KEY_STREAM_READ_JOINS, next.streamReadJoins)
            .apply()
        _state.value = next
    }

    /**
     * valueOf throws for any unknown name, and for an empty string when nothing is stored, so
     * those cases fall back to BOTH; saved values use the enum name, so they parse back.
     */
    private fun parseOutputMode(value: String?): TtsOutputMode {
        return runCatching { TtsOutputMode.valueOf(value?.trim().orEmpty()) }
            .getOrDefault(TtsOutputMode.BOTH)
    }

    /**
     * Same fallback rule as parseOutputMode, with DUCK as the default.
     */
    private fun parseAudioPriorityMode(value: String?): TtsAudioPriorityMode {
        return runCatching { TtsAudioPriorityMode.valueOf(value?.trim().orEmpty()) }
            .getOrDefault(TtsAudioPriorityMode.DUCK)
    }
}
