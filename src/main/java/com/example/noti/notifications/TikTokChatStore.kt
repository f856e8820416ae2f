/*
 * Keeps one process-wide connection to a server-sent-events chat relay and publishes its
 * connection status and recent messages through a StateFlow. init loads the saved settings (unique
 * id, last id hint, auto-reconnect flag) from SharedPreferences. connect and disconnect take turns
 * under connectLock. connect opens the HTTP stream and starts a reader coroutine that parses event
 * lines and hands each event to dispatchEvent. Chat, gift, member and emote events become messages
 * that are recorded as seen users, sent to the export, sound and speech queues, and added to a
 * capped newest-first list. A lost connection either leaves the store idle or, when the
 * subscription feature and the setting both allow it, schedules a retry after three seconds.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.example.noti.debug.RemoteDebugLogger
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Every field is shared state for the whole process, written from the caller's thread, from
 * connect and disconnect coroutines, and from the reader coroutine.
 */
object TikTokChatStore {
    private const val PREFS_NAME = "tiktok_chat_settings"
    private const val KEY_STATE = "tiktok_chat_state"
    /**
     * Caps the stored list of chat, gift and emote messages. Member events are never added to it.
     */
    private const val MAX_MESSAGES = 50
    private const val STREAM_BASE_URL = "https://chat-relay.example/tiktok/events/stream"

    /**
     * SupervisorJob keeps a failed reader or reconnect coroutine from cancelling the other jobs
     * launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(TikTokChatState())
    val state: StateFlow<TikTokChatState> = _state.asStateFlow()

    /**
     * Stays null until init, so persistState does nothing before then.
     */
    private var prefs: SharedPreferences? = null
    /**
     * While this is null, dispatchEvent still updates the state but records, speaks and exports
     * nothing.
     */
    private var appContext: Context? = null
    private var listenJob: Job? = null
    private var reconnectJob: Job? = null
    private var streamConnection: HttpURLConnection? = null
    /**
     * Set by disconnect before it takes the lock and cleared by connect. handleConnectionLoss and
     * the pending retry read it so they do not reconnect after the user has stopped.
     */
    private var manualDisconnect = false
    // Connects and disconnects run one at a time, so two connects never open two streams and a
    // disconnect waits for a connect that is still opening.
    private val connectLock = Mutex()

    /**
     * The dependent stores are initialised on every call, but prefs is read only on the first
     * call. A later init therefore never replaces the live state with the saved one.
     */
    fun init(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        TtsSettingsStore.init(applicationContext)
        NotificationTtsSpeaker.init(applicationContext)
        StreamSilenceStore.init(applicationContext)
        SubscriptionStore.init(applicationContext)
        if (prefs != null) return
        prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _state.value = readState()
    }

    fun setUniqueId(value: String) {
        updateSettings { current ->
            val normalized = normalizeUniqueId(value)
            current.copy(
                uniqueId = normalized,
                lastUniqueIdHint = normalized.ifBlank { current.lastUniqueIdHint },
            )
        }
    }

    /**
     * Stores true only while the subscription feature is active, so asking to enable it without
     * the feature saves false.
     */
    fun setAutoReconnectEnabled(enabled: Boolean) {
        updateSettings { current ->
            current.copy(autoReconnectEnabled = enabled && canUseAutoReconnect())
        }
    }

    /**
     * Changes only the in-memory state. Messages and join text are never persisted.
     */
    fun clearMessages() {
        _state.value = _state.value.copy(
            latestJoinText = null,
            messages = emptyList(),
        )
    }

    /**
     * Uses uniqueId, or the hint when uniqueId is blank. If both are blank it reports ERROR at
     * once and launches nothing. Otherwise the actual opening happens later, under connectLock.
     */
    fun connect() {
        val current = _state.value
        val targetUniqueId = normalizeUniqueId(current.uniqueId.ifBlank { current.lastUniqueIdHint })
        if (targetUniqueId.isBlank()) {
            _state.value = current.copy(
                status = TikTokConnectionStatus.ERROR,
                statusMessage = "Primero escribe el usuario de TikTok que quieres escuchar.",
            )
            return
        }

        manualDisconnect = false
        // A delayed retry that was still waiting would otherwise start a second connect after this
        // one.
        reconnectJob?.cancel()
        RemoteDebugLogger.server("TikTok connect uniqueId=@$targetUniqueId")

        scope.launch {
            connectLock.withLock {
                // A disconnect asked for after this connect has already run.
                if (manualDisconnect) return@withLock
                try {
                    _state.value = _state.value.copy(
                        uniqueId = targetUniqueId,
                        lastUniqueIdHint = targetUniqueId,
                        status = TikTokConnectionStatus.CONNECTING,
                        statusMessage = "Conectando al relay del chat de TikTok...",
                    )
                    // Saves the resolved id so it is loaded again after a restart.
                    persistState()

                    connectToStream(targetUniqueId)
                } catch (error: Throwable) {
                    // Any failure while opening, such as a timeout or the exception thrown for a
                    // non-2xx response, ends here with the exception's message as the status.
                    closeStreamResources()
                    _state.value = _state.value.copy(
                        roomId = "",
                        status = TikTokConnectionStatus.ERROR,
                        statusMessage = error.message ?: "No se pudo conectar al chat de TikTok.",
                    )
                }
            }
        }
    }

    /**
     * The flag is set before the lock so that a connect still queued, or a loss being handled,
     * sees it at once. The connection is closed before the reader is cancelled because a blocked
     * readLine does not react to cancellation, and the close unblocks it.
     */
    fun disconnect() {
        manualDisconnect = true
        scope.launch {
            connectLock.withLock {
                reconnectJob?.cancelAndJoin()
                reconnectJob = null
                closeStreamResources()
                // If the reader reports a loss after the close, manualDisconnect turns that into
                // IDLE, and the write below then replaces its message.
                listenJob?.cancelAndJoin()
                listenJob = null
                _state.value = _state.value.copy(
                    roomId = "",
                    latestJoinText = null,
                    status = TikTokConnectionStatus.IDLE,
                    statusMessage = "Desconectado del chat de TikTok.",
                )
            }
        }
    }

    /**
     * Called only from connect while connectLock is held. It returns once the reader is launched,
     * so the lock is released while the stream keeps running.
     */
    private suspend fun connectToStream(uniqueId: String) {
        withContext(Dispatchers.IO) {
            // Any previous stream is torn down first so at most one reader writes to the state at
            // a time. Its reader is cancelled before the close, so it does not take that close for
            // a connection loss and schedule a reconnect that would tear down the new stream.
            listenJob?.cancel()
            closeStreamResources()
            listenJob?.join()
            listenJob = null

            // The Uri builder encodes the id as the unique_id query parameter.
            val requestUrl = Uri.parse(STREAM_BASE_URL).buildUpon()
                .appendQueryParameter("unique_id", uniqueId)
                .build()
                .toString()

            val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                // Zero means reads wait with no limit, so a quiet stream is not dropped. The
                // reader blocks until data arrives or the connection is closed.
                readTimeout = 0
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Cache-Control", "no-cache")
            }

            // Reading responseCode sends the request and blocks for up to connectTimeout while
            // connecting.
            val code = connection.responseCode
            RemoteDebugLogger.server("TikTok stream open code=$code uniqueId=@$uniqueId")
            if (code !in 200..299) {
                // For a non-2xx response the body comes from errorStream. Its JSON "message", if
                // present, becomes the exception text that connect shows.
                val body = readAll(if (code in 200..299) connection.inputStream else connection.errorStream)
                connection.disconnect()
                throw IllegalStateException(extractErrorMessage(body, "No se pudo abrir el stream del chat de TikTok."))
            }

            // Kept so that closeStreamResources, called from disconnect or a later connect, can
            // close this connection from another coroutine.
            streamConnection = connection
            // Launched on the store's scope rather than as a child of the connect coroutine, so
            // the reader outlives the lock.
            listenJob = scope.launch {
                try {
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                        var eventName = "message"
                        val dataLines = StringBuilder()

                        // Server-sent events: an empty line ends the current event.
                        while (true) {
                            val line = reader.readLine() ?: break
                            when {
                                line.startsWith("event:") -> {
                                    eventName = line.substringAfter("event:").trim().ifBlank { "message" }
                                }

                                // Several data lines are joined with newlines, so "data: a"
                                // followed by "data: b" gives "a\nb". Other lines, such as those
                                // starting with ":" or "id:", are ignored.
                                line.startsWith("data:") -> {
                                    if (dataLines.isNotEmpty()) dataLines.append('\n')
                                    dataLines.append(line.substringAfter("data:").trim())
                                }

                                line.isBlank() -> {
                                    dispatchEvent(
                                        eventName = eventName,
                                        rawData = dataLines.toString(),
                                        fallbackUniqueId = uniqueId,
                                    )
                                    eventName = "message"
                                    dataLines.clear()
                                }
                            }
                        }
                    }
                    // Reached when the server ends the stream normally (readLine returns null), so
                    // a clean close is also treated as a loss and may trigger a reconnect, unless
                    // this reader was cancelled because the store replaced its stream.
                    if (isActive) handleConnectionLoss(reason = "La conexión de TikTok se cerró.")
                } catch (error: Throwable) {
                    // When a cancel from connectToStream or disconnect is followed by a close,
                    // isActive is false here, so no reconnect is scheduled.
                    if (isActive) handleConnectionLoss(reason = error.message ?: "Se perdió la conexión con TikTok.")
                } finally {
                    // connectToStream joins the old reader before it stores a new connection, so
                    // this cleanup cannot clear the replacement.
                    closeStreamResources()
                }
            }
        }
    }

    /**
     * Runs on the reader coroutine. Events with blank data, including a ping with no data line,
     * and unknown event names change nothing.
     */
    private fun dispatchEvent(
        eventName: String,
        rawData: String,
        fallbackUniqueId: String,
    ) {
        if (rawData.isBlank()) return
        when (eventName) {
            "ping" -> Unit
            "connected" -> {
                // If the payload is not JSON, roomId becomes empty but the status still turns
                // CONNECTED.
                val json = runCatching { JSONObject(rawData) }.getOrNull()
                _state.value = _state.value.copy(
                    roomId = json?.optString("room_id").orEmpty(),
                    latestJoinText = _state.value.latestJoinText,
                    status = TikTokConnectionStatus.CONNECTED,
                    statusMessage = "Recibiendo mensajes de @${fallbackUniqueId.lowercase(Locale.getDefault())}.",
                )
                RemoteDebugLogger.server(
                    "TikTok stream conectado uniqueId=@${fallbackUniqueId.lowercase(Locale.getDefault())} room=${json?.optString("room_id").orEmpty()}"
                )
            }
            "disconnected" -> {
                RemoteDebugLogger.warn("TikTok event=disconnected uniqueId=@$fallbackUniqueId")
                // A disconnect announced by the server takes the same path as a dropped socket. If
                // the stream then ends, the reader reports the loss again and scheduleReconnect
                // starts its delay over.
                handleConnectionLoss(reason = "La conexión de TikTok se cerró.")
            }
            "error" -> {
                val json = runCatching { JSONObject(rawData) }.getOrNull()
                RemoteDebugLogger.warn("TikTok event=error data=${rawData.take(140)}")
                handleConnectionLoss(reason = json?.optString("message").orEmpty().ifBlank { "No se pudo conectar al chat de TikTok." })
            }
            "chat", "gift", "member", "emote" -> {
                // A payload that is not valid JSON is dropped.
                val json = runCatching { JSONObject(rawData) }.getOrNull() ?: return
                val message = TikTokChatMessage(
                    id = json.optString("id").trim().ifBlank { UUID.randomUUID().toString() },
                    streamerUniqueId = normalizeUniqueId(json.optString("streamer_unique_id", fallbackUniqueId)),
                    senderUniqueId = normalizeUniqueId(json.optString("sender_unique_id", "")),
                    senderDisplayName = json.optString("sender_display_name").trim().ifBlank {
                        json.optString("sender_unique_id").trim().ifBlank { "TikTok" }
                    },
                    text = json.optString("text").trim(),
                    atMillis = json.optLong("at_millis").takeIf { it > 0L } ?: System.currentTimeMillis(),
                    senderAvatarUrl = json.optString("sender_avatar_url").trim().ifBlank { null },
                    giftName = json.optString("gift_name").trim().ifBlank { null },
                    giftPictureUrl = json.optString("gift_picture_url").trim().ifBlank { null },
                    giftRepeatCount = json.optInt("gift_repeat_count").takeIf { it > 1 },
                    kind = json.optString("kind").trim().ifBlank { eventName },
                )
                // Gifts are kept when they have a gift name or text. Members are always kept.
                // Every other kind needs text, so a chat with empty text is dropped.
                if (
                    if (message.kind.equals("gift", ignoreCase = true)) {
                        message.giftName.isNullOrBlank() && message.text.isBlank()
                    } else {
                        !message.kind.equals("member", ignoreCase = true) && message.text.isBlank()
                    }
                ) {
                    return
                }
                RemoteDebugLogger.bump(
                    area = "server",
                    name = "tiktok_messages",
                    message = "TikTok ${message.kind} uniqueId=@${message.streamerUniqueId} sender=${message.senderDisplayName.take(24)} text=${message.text.take(48)}",
                )
                // Recording, export, sound and speech happen only after init has set appContext.
                appContext?.let { context ->
                    StreamSilenceStore.recordSeenUser(
                        StreamTtsSource.TIKTOK,
                        message.streamerUniqueId,
                        "@${message.streamerUniqueId}",
                        message.senderUniqueId.ifBlank { message.senderDisplayName },
                        message.senderDisplayName,
                        message.senderUniqueId.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty(),
                        message.senderAvatarUrl,
                    )
                    // For a gift named "Rose" with a repeat count of 3 this gives "envio Rose x3".
                    // A gift with no name falls through to its text.
                    val spokenText = when {
                        message.kind.equals("gift", ignoreCase = true) && !message.giftName.isNullOrBlank() -> {
                            buildString {
                                append("envio ")
                                append(message.giftName)
                                if ((message.giftRepeatCount ?: 0) > 1) {
                                    append(" x")
                                    append(message.giftRepeatCount)
                                }
                            }
                        }
                        message.kind.equals("member", ignoreCase = true) -> {
                            "se ha unido al chat"
                        }
                        else -> message.text
                    }
                    // When the sender has no unique id, the display name is used as the key.
                    val streamItem = StreamTtsItem(
                        source = StreamTtsSource.TIKTOK,
                        messageId = message.id,
                        streamerLabel = message.streamerUniqueId,
                        senderKey = message.senderUniqueId.ifBlank { message.senderDisplayName },
                        senderLabel = message.senderDisplayName,
                        text = spokenText,
                        kind = message.kind,
                    )
                    DeveloperDataExport.pushRealtimeStreamIfEnabled(
                        context = context,
                        item = streamItem,
                        atMillis = message.atMillis,
                        avatarUrl = message.senderAvatarUrl,
                        giftName = message.giftName,
                        giftRepeatCount = message.giftRepeatCount,
                    )
                    SoundEventSettingsStore.handleStreamEvent(context, streamItem)
                    NotificationTtsSpeaker.enqueueStream(
                        context = context,
                        item = streamItem,
                    )
                }

                // Member events change only latestJoinText and the status. They never enter the
                // message list.
                if (message.kind.equals("member", ignoreCase = true)) {
                    _state.value = _state.value.copy(
                        roomId = _state.value.roomId,
                        latestJoinText = "${message.senderDisplayName} se ha unido al chat",
                        status = TikTokConnectionStatus.CONNECTED,
                        statusMessage = "Recibiendo mensajes de @${message.streamerUniqueId}.",
                    )
                    return
                }

                // The new message goes first, and distinctBy keeps the first copy, so a repeated
                // id keeps the newest version. When the list already holds 50 messages, take drops
                // the oldest.
                val nextMessages = (
                    listOf(message) + _state.value.messages
                    ).distinctBy { it.id }
                    .take(MAX_MESSAGES)

                _state.value = _state.value.copy(
                    roomId = _state.value.roomId,
                    latestJoinText = _state.value.latestJoinText,
                    status = TikTokConnectionStatus.CONNECTED,
                    statusMessage = "Recibiendo mensajes de @${message.streamerUniqueId}.",
                    messages = nextMessages,
                )
            }
        }
    }

    private fun normalizeUniqueId(value: String): String {
        return value
            .trim()
            .removePrefix("@")
    }

    /**
     * Applies the transform to the current value and persists the result. Only the three setting
     * fields reach storage.
     */
    private fun updateSettings(transform: (TikTokChatState) -> TikTokChatState) {
        _state.value = transform(_state.value)
        persistState()
    }

    /**
     * Saves uniqueId, lastUniqueIdHint and autoReconnectEnabled as a JSON string. It does nothing
     * while prefs is null.
     */
    private fun persistState() {
        val state = _state.value
        prefs?.edit()?.putString(KEY_STATE, JSONObject().apply {
            put("uniqueId", state.uniqueId)
            put("lastUniqueIdHint", state.lastUniqueIdHint)
            put("autoReconnectEnabled", state.autoReconnectEnabled)
        }.toString())?.apply()
    }

    /**
     * Only the settings are restored. Status returns to IDLE with room and messages empty, and
     * missing or unreadable JSON gives the default state.
     */
    private fun readState(): TikTokChatState {
        val raw = prefs?.getString(KEY_STATE, null)?.trim().orEmpty()
        if (raw.isBlank()) return TikTokChatState()
        return try {
            val json = JSONObject(raw)
            TikTokChatState(
                uniqueId = normalizeUniqueId(json.optString("uniqueId", "")),
                lastUniqueIdHint = normalizeUniqueId(json.optString("lastUniqueIdHint", "")),
                roomId = "",
                autoReconnectEnabled = json.optBoolean("autoReconnectEnabled", false),
                latestJoinText = null,
                status = TikTokConnectionStatus.IDLE,
                statusMessage = "Escribe el usuario de TikTok que está en vivo para leer su chat.",
                messages = emptyList(),
            )
        } catch (_: Throwable) {
            TikTokChatState()
        }
    }

    /**
     * Returns the fallback when the body is not JSON or has no non-blank "message".
     */
    private fun extractErrorMessage(body: String, fallback: String): String {
        return try {
            JSONObject(body).optString("message").trim().ifBlank { fallback }
        } catch (_: Throwable) {
            fallback
        }
    }

    /**
     * A null stream, which happens when the server sends no error body, reads as an empty string.
     */
    private fun readAll(stream: InputStream?): String {
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Can be called any number of times from any coroutine. Errors from disconnect are ignored and
     * the field always ends null.
     */
    private fun closeStreamResources() {
        try {
            streamConnection?.disconnect()
        } catch (_: Throwable) {
        }
        streamConnection = null
    }

    /**
     * The store goes idle, showing the reason, when the user disconnected, the subscription
     * feature is missing, or the setting is off. In every other case a retry is scheduled.
     */
    private fun handleConnectionLoss(reason: String) {
        RemoteDebugLogger.warn("TikTok connection loss: ${reason.take(160)}")
        if (manualDisconnect || !canUseAutoReconnect() || !_state.value.autoReconnectEnabled) {
            _state.value = _state.value.copy(
                roomId = "",
                latestJoinText = _state.value.latestJoinText,
                status = TikTokConnectionStatus.IDLE,
                statusMessage = reason,
            )
            return
        }
        scheduleReconnect(reason)
    }

    /**
     * At most one retry waits at a time, because a new loss cancels the previous one. The status
     * shows the reason followed by a retry notice of 3 seconds.
     */
    private fun scheduleReconnect(reason: String) {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            val reconnectDelayMs = 3_000L
            _state.value = _state.value.copy(
                roomId = "",
                status = TikTokConnectionStatus.CONNECTING,
                statusMessage = "$reason Reintentando en ${reconnectDelayMs / 1000} segundos...",
            )
            delay(reconnectDelayMs)
            // The conditions are checked again after the wait, because a disconnect, a setting
            // change or a change in the subscription can happen during it.
            if (!manualDisconnect && canUseAutoReconnect() && _state.value.autoReconnectEnabled) {
                connect()
            }
        }
    }

    /**
     * Checked when the setting is stored, on each loss, and again before each retry.
     */
    private fun canUseAutoReconnect(): Boolean =
        SubscriptionStore.hasFeature(SubscriptionFeature.STREAM_AUTORECONNECT)
}
