package com.example.noti.notifications

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the app's data to the developer's own tools: each stream event is POSTed as JSON to the
 * endpoint set in DeveloperSyncStore while realtime is on, and the stored notifications and stream events of the chosen data source are written to files
 * in developer_exports. Every outcome is recorded in DeveloperSyncStatusStore.
 */
object DeveloperDataExport {
    private const val EXPORT_FOLDER = "developer_exports"
    private const val MAX_STREAM_RECORDS = 500

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val streamRecords = ArrayDeque<DeveloperStreamRecord>()

    fun pushRealtimeStreamIfEnabled(
        context: Context,
        item: StreamTtsItem,
        atMillis: Long,
        avatarUrl: String? = null,
        giftName: String? = null,
        giftRepeatCount: Int? = null,
    ) {
        DeveloperSyncStore.init(context)
        DeveloperSyncStatusStore.init(context)
        val record = DeveloperStreamRecord(
            id = item.messageId,
            platform = item.source.name.lowercase(),
            channel = item.streamerLabel,
            senderKey = item.senderKey,
            senderLabel = item.senderLabel,
            text = item.text,
            kind = item.kind,
            atMillis = atMillis,
            avatarUrl = avatarUrl,
            giftName = giftName,
            giftRepeatCount = giftRepeatCount,
        )
        // Newest first; the oldest events drop off past MAX_STREAM_RECORDS.
        synchronized(streamRecords) {
            streamRecords.addFirst(record)
            while (streamRecords.size > MAX_STREAM_RECORDS) streamRecords.removeLast()
        }
        val settings = DeveloperSyncStore.state.value
        if (!settings.realtimeEnabled || settings.endpointUrl.isBlank()) return
        if (settings.dataSource == DeveloperDataSource.NOTIFICATIONS) return
        val payload = toJson(record).toString()
        val payloadBytes = payload.toByteArray(Charsets.UTF_8).size
        scope.launch {
            try {
                val code = postJson(settings, payload)
                DeveloperSyncStatusStore.recordRealtimeSuccess(settings.endpointUrl, 1, payloadBytes, code)
            } catch (e: Exception) {
                DeveloperSyncStatusStore.recordRealtimeFailure(
                    settings.endpointUrl, 1, payloadBytes, e.message ?: "No se pudo enviar el evento."
                )
            }
        }
    }

    suspend fun exportAllToJsonFile(context: Context): DeveloperExportResult =
        exportToFile(context, DeveloperExportFormat.JSON)

    suspend fun exportAllToCsvFile(context: Context): DeveloperExportResult =
        exportToFile(context, DeveloperExportFormat.CSV)

    /**
     * The records of the data source chosen in DeveloperSyncStore: notifications from the history
     * database, stream events from those seen since the process started, newest first.
     */
    internal suspend fun collectRecords(context: Context): List<JSONObject> {
        DeveloperSyncStore.init(context)
        NotificationHistoryStore.init(context)
        val source = DeveloperSyncStore.state.value.dataSource
        val notifications = if (source == DeveloperDataSource.STREAMS) emptyList() else {
            NotificationHistoryStore.getAll().map(::toJson)
        }
        val streams = if (source == DeveloperDataSource.NOTIFICATIONS) emptyList() else {
            synchronized(streamRecords) { streamRecords.toList() }.map(::toJson)
        }
        return notifications + streams
    }

    /** How many records collectRecords would hand on, counted without building them. */
    internal suspend fun countRecords(context: Context): Int {
        DeveloperSyncStore.init(context)
        NotificationHistoryStore.init(context)
        val source = DeveloperSyncStore.state.value.dataSource
        val notifications = if (source == DeveloperDataSource.STREAMS) 0 else NotificationHistoryStore.observeCount().first()
        val streams = if (source == DeveloperDataSource.NOTIFICATIONS) 0 else synchronized(streamRecords) { streamRecords.size }
        return notifications + streams
    }

    /**
     * POSTs the body to the configured endpoint with the auth header when it has a value; returns
     * the response code, and throws on a non-2xx answer.
     */
    internal fun postJson(settings: DeveloperSyncSettingsState, body: String): Int {
        val connection = (URL(settings.endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (settings.authHeaderValue.isNotBlank()) {
                setRequestProperty(settings.authHeaderName.trim(), settings.authHeaderValue)
            }
        }
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("El endpoint respondió HTTP $code.")
            return code
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun exportToFile(
        context: Context,
        format: DeveloperExportFormat,
    ): DeveloperExportResult = withContext(Dispatchers.IO) {
        DeveloperSyncStatusStore.init(context)
        try {
            val records = collectRecords(context)
            val content = when (format) {
                DeveloperExportFormat.JSON -> JSONArray(records).toString(2)
                DeveloperExportFormat.CSV -> toCsv(records)
            }
            val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, EXPORT_FOLDER)
            folder.mkdirs()
            val file = File(folder, "noti-export-${System.currentTimeMillis()}.${format.extension}")
            file.writeText(content)
            val bytes = file.length().toInt()
            when (format) {
                DeveloperExportFormat.JSON -> DeveloperSyncStatusStore.recordJsonExport(file.absolutePath, records.size, bytes)
                DeveloperExportFormat.CSV -> DeveloperSyncStatusStore.recordCsvExport(file.absolutePath, records.size, bytes)
            }
            DeveloperExportResult(true, "Exportacion completada.", file.absolutePath, format, records.size)
        } catch (e: Exception) {
            DeveloperExportResult(false, e.message ?: "La exportacion no se pudo completar.", format = format)
        }
    }

    /** One column per key in order of first appearance; values are quoted where CSV needs it. */
    private fun toCsv(records: List<JSONObject>): String {
        val columns = records.flatMap { it.keys().asSequence().toList() }.distinct()
        fun cell(value: String) =
            if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${value.replace("\"", "\"\"")}\"" else value
        return (listOf(columns.joinToString(",")) + records.map { record ->
            columns.joinToString(",") { cell(record.opt(it)?.toString().orEmpty()) }
        }).joinToString("\n", postfix = "\n")
    }

    private fun toJson(record: DeveloperStreamRecord) = JSONObject().apply {
        put("type", "stream")
        put("id", record.id)
        put("platform", record.platform)
        put("channel", record.channel)
        put("senderKey", record.senderKey)
        put("senderLabel", record.senderLabel)
        put("text", record.text)
        put("kind", record.kind)
        put("atMillis", record.atMillis)
        put("avatarUrl", record.avatarUrl)
        put("giftName", record.giftName)
        put("giftRepeatCount", record.giftRepeatCount)
    }

    private fun toJson(entity: NotificationHistoryEntity) = JSONObject().apply {
        put("type", "notification")
        put("id", entity.id)
        put("packageName", entity.packageName)
        put("title", entity.title)
        put("sender", entity.sender)
        put("text", entity.text)
        put("mediaMimeType", entity.mediaMimeType)
        put("mediaUri", entity.mediaUri)
        put("canReply", entity.canReply)
        put("isRedacted", entity.isRedacted)
        put("atMillis", entity.postedAtMillis)
        put("userReplies", JSONArray(UserReplyConverters().toReplies(entity.userRepliesEncoded).map { it.text }))
    }
}
