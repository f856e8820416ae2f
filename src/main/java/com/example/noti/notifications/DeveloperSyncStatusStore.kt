/*
 * Keeps developer sync diagnostics (counters, the latest outcome and a capped list of recent
 * events) in a StateFlow and mirrors each change into SharedPreferences as one JSON string. Each
 * public record call goes through appendEvent, which builds an event, and then through
 * updateState, which publishes the new state and writes it to disk. init must run first to load
 * the stored state; before that, updates change only the in-memory flow, and init then replaces
 * them with whatever was stored. readState and serialize use the same JSON keys, and missing or
 * malformed data falls back to defaults.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object DeveloperSyncStatusStore {
    private const val PREFS_NAME = "noti_developer_sync_status"
    private const val KEY_STATE = "developer_sync_status_state"
    /**
     * Upper bound on stored events, so newest-first lists drop the oldest: with 25 held, a 26th
     * record keeps the new one plus the 24 most recent.
     */
    private const val MAX_EVENTS = 25

    /**
     * Null until init runs; every write uses safe calls, so it is skipped while this is null.
     */
    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(DeveloperSyncStatusState())
    val state: StateFlow<DeveloperSyncStatusState> = _state.asStateFlow()

    fun init(context: Context) {
        // Repeated init calls return here, so a later call does not reload and overwrite the live
        // state.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _state.value = readState()
    }

    fun recordRealtimeSuccess(
        endpointUrl: String,
        recordCount: Int,
        payloadBytes: Int,
        responseCode: Int,
    ) {
        appendEvent(
            type = "realtime",
            success = true,
            endpointUrl = endpointUrl,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = responseCode,
            message = "Realtime enviado correctamente.",
        ) { current ->
            current.copy(totalRealtimeSuccess = current.totalRealtimeSuccess + 1)
        }
    }

    /**
     * Failures pass a null response code, so appendEvent keeps the previous lastResponseCode
     * rather than clearing it.
     */
    fun recordRealtimeFailure(
        endpointUrl: String,
        recordCount: Int,
        payloadBytes: Int,
        message: String,
    ) {
        appendEvent(
            type = "realtime",
            success = false,
            endpointUrl = endpointUrl,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = null,
            message = message,
        ) { current ->
            current.copy(totalRealtimeFailed = current.totalRealtimeFailed + 1)
        }
    }

    fun recordBatchSuccess(
        endpointUrl: String,
        recordCount: Int,
        payloadBytes: Int,
        responseCode: Int,
    ) {
        appendEvent(
            type = "batch_api",
            success = true,
            endpointUrl = endpointUrl,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = responseCode,
            message = "Historial completo enviado al API.",
        ) { current ->
            current.copy(totalBatchSuccess = current.totalBatchSuccess + 1)
        }
    }

    fun recordBatchFailure(
        endpointUrl: String,
        recordCount: Int,
        payloadBytes: Int,
        message: String,
    ) {
        appendEvent(
            type = "batch_api",
            success = false,
            endpointUrl = endpointUrl,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = null,
            message = message,
        ) { current ->
            current.copy(totalBatchFailed = current.totalBatchFailed + 1)
        }
    }

    /**
     * The file path goes into the endpointUrl slot, so export events show the path where sync
     * events show a URL.
     */
    fun recordJsonExport(
        filePath: String,
        recordCount: Int,
        payloadBytes: Int,
    ) {
        appendEvent(
            type = "export_json",
            success = true,
            endpointUrl = filePath,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = null,
            message = "JSON exportado.",
        ) { current ->
            current.copy(totalJsonExports = current.totalJsonExports + 1)
        }
    }

    fun recordCsvExport(
        filePath: String,
        recordCount: Int,
        payloadBytes: Int,
    ) {
        appendEvent(
            type = "export_csv",
            success = true,
            endpointUrl = filePath,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = null,
            message = "CSV exportado.",
        ) { current ->
            current.copy(totalCsvExports = current.totalCsvExports + 1)
        }
    }

    /**
     * Only the event list is emptied; the counters and the last* fields stay as they are.
     */
    fun clearRecentEvents() {
        updateState { current ->
            current.copy(recentEvents = emptyList())
        }
    }

    private fun appendEvent(
        type: String,
        success: Boolean,
        endpointUrl: String?,
        recordCount: Int,
        payloadBytes: Int,
        responseCode: Int?,
        message: String,
        transform: (DeveloperSyncStatusState) -> DeveloperSyncStatusState,
    ) {
        // One timestamp is shared by the event and by all the last* fields, so they match exactly.
        val now = System.currentTimeMillis()
        val event = DeveloperSyncEvent(
            id = UUID.randomUUID().toString(),
            type = type,
            success = success,
            atMillis = now,
            endpointUrl = endpointUrl,
            recordCount = recordCount,
            payloadBytes = payloadBytes,
            responseCode = responseCode,
            message = message,
        )

        // The caller's transform bumps its own counter first, and the shared fields below are then
        // applied on top of that result. A success updates lastSuccessAtMillis and lastMessage,
        // while a failure updates lastFailureAtMillis and lastErrorMessage.
        updateState { current ->
            val updated = transform(current)
            updated.copy(
                lastAttemptAtMillis = now,
                lastSuccessAtMillis = if (success) now else updated.lastSuccessAtMillis,
                lastFailureAtMillis = if (success) updated.lastFailureAtMillis else now,
                lastMessage = if (success) message else updated.lastMessage,
                lastErrorMessage = if (success) updated.lastErrorMessage else message,
                lastResponseCode = responseCode ?: updated.lastResponseCode,
                lastRecordCount = recordCount,
                recentEvents = (listOf(event) + updated.recentEvents).take(MAX_EVENTS),
            )
        }
    }

    /**
     * This is the single write path: the transformed state is published and then serialized in
     * full and written with apply, which does not block on disk.
     */
    private fun updateState(transform: (DeveloperSyncStatusState) -> DeveloperSyncStatusState) {
        _state.value = transform(_state.value).also { next ->
            prefs?.edit()?.putString(KEY_STATE, serialize(next).toString())?.apply()
        }
    }

    private fun readState(): DeveloperSyncStatusState {
        // A missing or blank value returns defaults without trying to parse.
        val rawValue = prefs?.getString(KEY_STATE, null)?.trim()?.takeIf { value -> value.isNotBlank() } ?: return DeveloperSyncStatusState()
        return try {
            // Any parse failure lands in the catch block, so a corrupt entry resets everything to
            // defaults rather than crashing init.
            val json = JSONObject(rawValue)
            // optLong and optInt return 0 for missing keys, and takeIf turns that into null.
            // Response codes and timestamps of zero or below therefore read back as absent.
            DeveloperSyncStatusState(
                totalRealtimeSuccess = json.optInt("totalRealtimeSuccess", 0),
                totalRealtimeFailed = json.optInt("totalRealtimeFailed", 0),
                totalBatchSuccess = json.optInt("totalBatchSuccess", 0),
                totalBatchFailed = json.optInt("totalBatchFailed", 0),
                totalJsonExports = json.optInt("totalJsonExports", 0),
                totalCsvExports = json.optInt("totalCsvExports", 0),
                lastAttemptAtMillis = json.optLong("lastAttemptAtMillis").takeIf { value -> value > 0L },
                lastSuccessAtMillis = json.optLong("lastSuccessAtMillis").takeIf { value -> value > 0L },
                lastFailureAtMillis = json.optLong("lastFailureAtMillis").takeIf { value -> value > 0L },
                lastMessage = json.optString("lastMessage").ifBlank { null },
                lastErrorMessage = json.optString("lastErrorMessage").ifBlank { null },
                lastResponseCode = json.optInt("lastResponseCode").takeIf { value -> value > 0 },
                lastRecordCount = json.optInt("lastRecordCount", 0),
                recentEvents = json.optJSONArray("recentEvents").readEvents(),
            )
        } catch (e: Exception) {
            // The stored string is left as it is; the next updateState overwrites it.
            DeveloperSyncStatusState()
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent and read
     * back through the opt defaults in readState.
     */
    private fun serialize(state: DeveloperSyncStatusState): JSONObject {
        return JSONObject().apply {
            put("totalRealtimeSuccess", state.totalRealtimeSuccess)
            put("totalRealtimeFailed", state.totalRealtimeFailed)
            put("totalBatchSuccess", state.totalBatchSuccess)
            put("totalBatchFailed", state.totalBatchFailed)
            put("totalJsonExports", state.totalJsonExports)
            put("totalCsvExports", state.totalCsvExports)
            put("lastAttemptAtMillis", state.lastAttemptAtMillis)
            put("lastSuccessAtMillis", state.lastSuccessAtMillis)
            put("lastFailureAtMillis", state.lastFailureAtMillis)
            put("lastMessage", state.lastMessage)
            put("lastErrorMessage", state.lastErrorMessage)
            put("lastResponseCode", state.lastResponseCode)
            put("lastRecordCount", state.lastRecordCount)
            put("recentEvents", state.recentEvents.toJsonArray())
        }
    }

    private fun JSONArray?.readEvents(): List<DeveloperSyncEvent> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                val event = optJSONObject(index) ?: continue
                add(
                    DeveloperSyncEvent(
                        id = event.optString("id").ifBlank { UUID.randomUUID().toString() },
                        type = event.optString("type", "unknown"),
                        success = event.optBoolean("success", false),
                        atMillis = event.optLong("atMillis", System.currentTimeMillis()),
                        endpointUrl = event.optString("endpointUrl").ifBlank { null },
                        recordCount = event.optInt("recordCount", 0),
                        payloadBytes = event.optInt("payloadBytes", 0),
                        responseCode = event.optInt("responseCode").takeIf { value -> value > 0 },
                        message = event.optString("message", ""),
                    )
                )
            }
        }.take(MAX_EVENTS)
    }

    private fun List<DeveloperSyncEvent>.toJsonArray(): JSONArray {
        return JSONArray().apply {
            this@toJsonArray.forEach { event ->
                put(
                    JSONObject().apply {
                        put("id", event.id)
                        put("type", event.type)
                        put("success", event.success)
                        put("atMillis", event.atMillis)
                        put("endpointUrl", event.endpointUrl)
                        put("recordCount", event.recordCount)
                        put("payloadBytes", event.payloadBytes)
                        put("responseCode", event.responseCode)
                        put("message", event.message)
                    }
                )
            }
        }
    }
}
