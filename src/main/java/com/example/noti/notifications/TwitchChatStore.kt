/*
 * Runs one Twitch chat session and publishes its status and recent messages through a StateFlow.
 * beginAuth builds a sign-in URL carrying a random state value, and handleAuthCallback checks that
 * value on the returned app URI, stores the tokens and calls connect. connect validates the token
 * with Twitch's validate endpoint under connectLock, then connectToIrc opens a TLS IRC socket,
 * sends the handshake and starts a listener coroutine that feeds each line to handleIncomingLine.
 * The socket, streams, listenJob, reconnectJob, manualDisconnect and pendingDisconnectMessage are
 * shared by all of these. When the stream ends, handleConnectionLoss either schedules a 3-second
 * retry or goes idle, and nothing is saved to disk until init has set prefs.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.example.noti.debug.RemoteDebugLogger
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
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
import org.json.JSONArray
import org.json.JSONObject

object TwitchChatStore {
    private const val PREFS_NAME = "twitch_chat_settings"
    private const val KEY_STATE = "twitch_chat_state"
    private const val IRC_HOST = "irc.chat.twitch.tv"
    private const val IRC_PORT = 6697
    /**
     * Upper bound on the messages list in state; each new PRIVMSG is put in front, and entries
     * past this count are dropped at that moment.
     */
    private const val MAX_MESSAGES = 50
    /**
     * Base of the sign-in URL returned by beginAuth; the state and force_verify query parameters
     * are appended to it.
     */
    private const val AUTH_BASE_URL = "https://auth.example/twitch/start"
    /**
     * handleAuthCallback accepts a URI only if its scheme matches this value and its host matches
     * APP_CALLBACK_HOST, ignoring case; any other URI returns false.
     */
    private const val APP_CALLBACK_SCHEME = "noti"
    private const val APP_CALLBACK_HOST = "twitch-auth"

    /**
     * SupervisorJob keeps one failing coroutine (a connect, a retry or a listener) from cancelling
     * the scope or its sibling coroutines. Dispatchers.IO lets blocking socket and HTTP calls run
     * inside them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the whole in-memory state. Only the credential and setting fields are written to
     * preferences by persistState; status, status message, connected channel and messages live
     * only here.
     */
    private val _state = MutableStateFlow(TwitchChatState())
    val state: StateFlow<TwitchChatState> = _state.asStateFlow()

    /**
     * Stays null until init runs. Until then persistState writes nothing and readState returns
     * defaults.
     */
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null
    private var listenJob: Job? = null
    private var socket: SSLSocket? = null
    private var writer: BufferedWriter? = null
    private var reader: BufferedReader? = null
    /**
     * disconnect and signOut set this to true at once, before their locked work runs, and connect
     * sets it back to false. Connects already queued on the lock, handleConnectionLoss and the
     * delayed retry all read it to decide whether to go on.
     */
    private var manualDisconnect: Boolean = false
    /**
     * The RECONNECT command sets this so the listener reports Twitch's request instead of a
     * generic loss message. It is cleared when a new connection starts, on disconnect and when the
     * listener ends.
     */
    private var pendingDisconnectMessage: String? = null
    /**
     * The single delayed retry; each scheduleReconnect cancels the previous one before replacing
     * it.
     */
    private var reconnectJob: Job? = null
    // Connects, disconnects and sign-outs run one at a time, so two connects never open two
    // sockets and a disconnect waits for a connect that is still opening.
    private val connectLock = Mutex()

    /**
     * May be called many times. The dependent stores are initialised on every call, but
     * preferences are loaded and state restored only on the first call, so later calls leave the
     * live state as it is.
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
        // Restores the saved credentials and settings, with status forced back to IDLE and
        // messages empty.
        _state.value = readState()
    }

    /**
     * Stores the normalised name, for example "  #MyChan " becomes "mychan", and clears
     * connectedChannel. It does not reconnect; the next connect joins the new channel.
     */
    fun setChannelName(value: String) {
        updateSettings { it.copy(channelName = normalizeChannelName(value), connectedChannel = null) }
    }

    /**
     * The flag is stored as true only while the subscription grants auto-reconnect, so enabled =
     * true without that feature is saved as false.
     */
    fun setAutoReconnectEnabled(enabled: Boolean) {
        updateSettings { it.copy(autoReconnectEnabled = enabled && canUseAutoReconnect()) }
    }

    /**
     * The random state is persisted, so a callback that arrives after the process restarts can
     * still be matched against the value readState restores. force_verify is sent as "true" or
     * "false".
     */
    fun beginAuth(forceVerify: Boolean = false): String {
        val pendingState = UUID.randomUUID().toString()
        // Only the first 8 characters of the state value are logged.
        RemoteDebugLogger.worker("Twitch auth start state=${pendingState.take(8)} forceVerify=$forceVerify")
        _state.value = _state.value.copy(
            pendingAuthState = pendingState,
            status = TwitchConnectionStatus.IDLE,
            statusMessage = "Abriendo inicio de sesión de Twitch..."
        )
        persistState()
        return Uri.parse(AUTH_BASE_URL)
            .buildUpon()
            .appendQueryParameter("state", pendingState)
            .appendQueryParameter("force_verify", forceVerify.toString())
            .build()
            .toString()
    }

    /**
     * Returns false only when the URI is not the app callback; every handled callback returns
     * true, including failures. Checks run in order: error parameter, state match, then token and
     * login. Each outcome clears pendingAuthState, so a state value is accepted once.
     */
    fun handleAuthCallback(uri: Uri?): Boolean {
        if (uri == null) return false
        if (!uri.scheme.equals(APP_CALLBACK_SCHEME, ignoreCase = true)) return false
        if (!uri.host.equals(APP_CALLBACK_HOST, ignoreCase = true)) return false

        val errorMessage = uri.getQueryParameter("error")?.trim()
        // The human-readable error_description is shown when present; otherwise the bare error
        // code is shown.
        if (!errorMessage.isNullOrBlank()) {
            val description = uri.getQueryParameter("error_description")?.trim()
            _state.value = _state.value.copy(
                pendingAuthState = null,
                status = TwitchConnectionStatus.ERROR,
                statusMessage = description ?: errorMessage
            )
            persistState()
            return true
        }

        val callbackState = uri.getQueryParameter("state")?.trim()
        val expectedState = _state.value.pendingAuthState?.trim()
        // With no pending state (never started, or already used), every callback is rejected, even
        // one whose state parameter is missing.
        if (expectedState.isNullOrBlank() || callbackState != expectedState) {
            _state.value = _state.value.copy(
                pendingAuthState = null,
                status = TwitchConnectionStatus.ERROR,
                statusMessage = "La respuesta de Twitch no coincide con la sesión iniciada."
            )
            persistState()
            return true
        }

        // Missing parameters become empty strings. A non-numeric expires_in becomes null.
        val accessToken = uri.getQueryParameter("access_token")?.trim().orEmpty()
        val refreshToken = uri.getQueryParameter("refresh_token")?.trim().orEmpty()
        val login = uri.getQueryParameter("login")?.trim().orEmpty()
        val resolvedUserId = uri.getQueryParameter("user_id")?.trim().orEmpty()
        val backendClientId = uri.getQueryParameter("client_id")?.trim().orEmpty()
        val expiresInSeconds = uri.getQueryParameter("expires_in")?.toIntOrNull()
        // A comma-separated list, trimmed, with blanks dropped; for example "chat:read,
        // ,user:read:chat" gives [chat:read, user:read:chat].
        val scopes = uri.getQueryParameter("scopes")
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        // Only the access token and login are required; refresh token, user id and client id may
        // be blank.
        if (accessToken.isBlank() || login.isBlank()) {
            _state.value = _state.value.copy(
                pendingAuthState = null,
                status = TwitchConnectionStatus.ERROR,
                statusMessage = "Twitch no devolvió una sesión válida para el chat."
            )
            persistState()
            return true
        }

        // channelName is replaced with the signed-in login, so after each sign-in chat points at
        // the user's own channel until setChannelName changes it.
        _state.value = _state.value.copy(
            accessToken = accessToken,
            refreshToken = refreshToken,
            channelName = normalizeChannelName(login),
            resolvedLogin = login,
            lastLoginHint = login,
            resolvedUserId = resolvedUserId,
            resolvedClientId = backendClientId,
            tokenScopes = scopes,
            tokenExpiresInSeconds = expiresInSeconds,
            pendingAuthState = null,
            status = TwitchConnectionStatus.IDLE,
            statusMessage = "Sesión de Twitch lista. Conectando al chat..."
        )
        RemoteDebugLogger.worker("Twitch auth callback ok login=$login user=${resolvedUserId.take(8)} scopes=${scopes.size}")
        persistState()
        // connect checks the token again with Twitch and uses those scopes, not the ones in the
        // callback.
        connect()
        return true
    }

    /**
     * Like disconnect, but also drops the credentials. The flag is set before the lock is taken,
     * so any connect queued ahead of it returns without opening a socket.
     */
    fun signOut() {
        manualDisconnect = true
        scope.launch {
            connectLock.withLock {
                reconnectJob?.cancelAndJoin()
                reconnectJob = null
                // Closing the socket first unblocks the listener's readLine, which coroutine
                // cancellation alone does not interrupt. If the listener then reports a loss,
                // manualDisconnect keeps it from scheduling a retry, and the state set below
                // overwrites its message.
                closeSocketResources()
                listenJob?.cancelAndJoin()
                listenJob = null
                // Only the login hint and the auto-reconnect preference survive. Tokens, scopes,
                // channel, client ids, pending auth state and messages go back to defaults, and
                // the reset is persisted.
                val currentLogin = _state.value.resolvedLogin.ifBlank { _state.value.lastLoginHint }
                val autoReconnectEnabled = _state.value.autoReconnectEnabled
                _state.value = TwitchChatState(
                    lastLoginHint = currentLogin,
                    autoReconnectEnabled = autoReconnectEnabled,
                    status = TwitchConnectionStatus.IDLE,
                    statusMessage = "Sesión de Twitch cerrada."
                )
                persistState()
            }
        }
    }

    /**
     * Changes memory only; messages are never persisted.
     */
    fun clearMessages() {
        _state.value = _state.value.copy(messages = emptyList())
    }

    /**
     * The checks run on the caller's thread and set ERROR without persisting. The snapshot taken
     * here supplies the token and channel for the locked work, even if state changes before the
     * lock is acquired.
     */
    fun connect() {
        val snapshot = _state.value
        if (snapshot.accessToken.isBlank()) {
            _state.value = snapshot.copy(
                status = TwitchConnectionStatus.ERROR,
                statusMessage = "Primero inicia sesión con Twitch."
            )
            return
        }
        // Falls back to resolvedLogin; for example, with channelName "" and resolvedLogin "Foo"
        // the check passes and validation later fills in the channel.
        val resolvedChannelName = snapshot.channelName.ifBlank { snapshot.resolvedLogin }
        if (normalizeChannelName(resolvedChannelName).isBlank()) {
            _state.value = snapshot.copy(
                status = TwitchConnectionStatus.ERROR,
                statusMessage = "No se pudo detectar tu canal. Vuelve a iniciar sesión con Twitch."
            )
            return
        }

        manualDisconnect = false
        // When the delayed retry calls connect, this cancels that retry coroutine itself. The new
        // work is launched as a separate coroutine, so it still runs.
        reconnectJob?.cancel()
        pendingDisconnectMessage = null
        RemoteDebugLogger.server("Twitch connect channel=$resolvedChannelName")
        scope.launch {
            connectLock.withLock {
                // A disconnect or sign-out asked for after this connect has already run.
                if (manualDisconnect) return@withLock
                try {
                    _state.value = _state.value.copy(
                        status = TwitchConnectionStatus.VALIDATING,
                        statusMessage = "Validando token de Twitch..."
                    )
                    val validation = validateAccessToken(snapshot.accessToken)
                    RemoteDebugLogger.server("Twitch token valido login=${validation.login} scopes=${validation.scopes.joinToString(",").take(80)}")
                    // Either chat-reading scope is enough; any other set of scopes fails with a
                    // message asking for chat:read.
                    val hasReadScope = validation.scopes.any {
                        it.equals("chat:read", ignoreCase = true) || it.equals("user:read:chat", ignoreCase = true)
                    }
                    if (!hasReadScope) {
                        throw IllegalStateException("Tu token no tiene permiso para leer chat. Genera uno con chat:read.")
                    }

                    // The channel comes from the snapshot and falls back to the validated login.
                    val normalizedChannelName = normalizeChannelName(snapshot.channelName.ifBlank { validation.login })
                    // clientId and resolvedClientId both take the validated client id, replacing
                    // the one from the auth callback.
                    _state.value = _state.value.copy(
                        clientId = validation.clientId,
                        channelName = normalizedChannelName,
                        resolvedLogin = validation.login,
                        resolvedUserId = validation.userId,
                        resolvedClientId = validation.clientId,
                        tokenScopes = validation.scopes,
                        tokenExpiresInSeconds = validation.expiresInSeconds,
                        status = TwitchConnectionStatus.CONNECTING,
                        statusMessage = "Sesión validada. Conectando al chat...",
                        connectedChannel = null
                    )
                    persistState()

                    // Returns once the handshake lines are sent, and the lock is then released
                    // while the listener keeps running. CONNECTED is set later, when
                    // handleIncomingLine sees the joined channel or a message.
                    connectToIrc(
                        accessToken = snapshot.accessToken,
                        login = validation.login,
                        channelName = normalizedChannelName
                    )
                } catch (throwable: Throwable) {
                    // Any failure here (network, a non-2xx validation, a missing scope, socket
                    // setup) closes a half-open socket and shows ERROR. These failures never
                    // schedule a retry; only a lost listener stream does.
                    closeSocketResources()
                    _state.value = _state.value.copy(
                        status = TwitchConnectionStatus.ERROR,
                        statusMessage = throwable.message ?: "No se pudo conectar al chat de Twitch.",
                        connectedChannel = null
                    )
                }
            }
        }
    }

    /**
     * Keeps the credentials, so connect can be called again without signing in. The final IDLE
     * state overwrites whatever the listener reported while closing.
     */
    fun disconnect() {
        manualDisconnect = true
        scope.launch {
            connectLock.withLock {
                reconnectJob?.cancelAndJoin()
                reconnectJob = null
                pendingDisconnectMessage = null
                closeSocketResources()
                listenJob?.cancelAndJoin()
                listenJob = null
                _state.value = _state.value.copy(
                    status = TwitchConnectionStatus.IDLE,
                    statusMessage = "Desconectado del chat de Twitch.",
                    connectedChannel = null
                )
            }
        }
    }

    /**
     * Called from connect while it holds connectLock. It tears down the previous connection, opens
     * TLS, publishes the streams, sends the handshake and starts the listener.
     */
    private suspend fun connectToIrc(
        accessToken: String,
        login: String,
        channelName: String
    ) = withContext(Dispatchers.IO) {
        RemoteDebugLogger.server("Twitch IRC opening login=$login channel=$channelName")
        // The old reader is cancelled before its socket is closed, so it does not take that close
        // for a connection loss and schedule a reconnect that would tear down the new socket.
        listenJob?.cancel()
        closeSocketResources()
        listenJob?.join()
        listenJob = null
        pendingDisconnectMessage = null

        // The token is accepted with or without the "oauth:" prefix; for example "oauth:abc"
        // becomes "abc" and is sent as "PASS oauth:abc".
        val normalizedToken = accessToken.removePrefix("oauth:").trim()
        val factory = SSLSocketFactory.getDefault()
        val sslSocket = (factory.createSocket(IRC_HOST, IRC_PORT) as SSLSocket).apply {
            // A zero timeout means reads block with no limit; closing the socket is the way to end
            // a read.
            soTimeout = 0
            startHandshake()
        }
        val bufferedWriter = BufferedWriter(OutputStreamWriter(sslSocket.getOutputStream(), Charsets.UTF_8))
        val bufferedReader = BufferedReader(InputStreamReader(sslSocket.getInputStream(), Charsets.UTF_8))

        // The fields are set before the handshake because sendRaw writes through the writer field.
        socket = sslSocket
        writer = bufferedWriter
        reader = bufferedReader

        // The tags capability is what puts the "@" tag section on lines, which supplies
        // display-name, color, id, tmi-sent-ts and bits to the PRIVMSG handling.
        sendRaw("CAP REQ :twitch.tv/membership twitch.tv/tags twitch.tv/commands")
        sendRaw("PASS oauth:$normalizedToken")
        // The nick is lowercased here; the channel in JOIN is already normalised.
        sendRaw("NICK ${login.lowercase(Locale.getDefault())}")
        sendRaw("JOIN #$channelName")

        // Reads the IRC stream until it closes, then reports the loss and releases the socket.
        listenJob = scope.launch {
            try {
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    handleIncomingLine(line, login, channelName)
                }
                // isActive is false after a disconnect or a newer connect has cancelled this job,
                // so closing the socket on purpose is not reported as a loss.
                if (isActive) handleConnectionLoss(pendingDisconnectMessage ?: "La conexión IRC se cerró.")
            } catch (throwable: Throwable) {
                if (isActive) handleConnectionLoss(pendingDisconnectMessage ?: throwable.message ?: "Se perdió la conexión con Twitch IRC.")
            } finally {
                pendingDisconnectMessage = null
                closeSocketResources()
            }
        }
    }

    /**
     * Sends a GET with "Authorization: OAuth <token>" and 15-second connect and read timeouts. A
     * non-2xx reply throws with the body's "message" field or a fallback. A 2xx reply must include
     * login and user_id, and an expires_in that is missing or not above 0 becomes null.
     */
    private suspend fun validateAccessToken(accessToken: String): TwitchTokenValidation = withContext(Dispatchers.IO) {
        RemoteDebugLogger.server("Twitch validate token")
        val connection = (URL("https://id.twitch.tv/oauth2/validate").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Authorization", "OAuth ${accessToken.removePrefix("oauth:").trim()}")
        }
        try {
            val code = connection.responseCode
            // Error replies are read from errorStream, which may be null; readAll then returns ""
            // and extractErrorMessage uses the fallback.
            val body = readAll(if (code in 200..299) connection.inputStream else connection.errorStream)
            RemoteDebugLogger.server("Twitch validate response code=$code")
            if (code !in 200..299) {
                throw IllegalStateException(extractErrorMessage(body, "El token de Twitch no es válido."))
            }
            val json = JSONObject(body)
            val login = json.optString("login").trim()
            val userId = json.optString("user_id").trim()
            val clientId = json.optString("client_id").trim()
            if (login.isBlank() || userId.isBlank()) {
                throw IllegalStateException("Twitch validó el token, pero no devolvió el usuario del chat.")
            }
            TwitchTokenValidation(
                login = login,
                userId = userId,
                clientId = clientId,
                scopes = readScopes(json.optJSONArray("scopes")),
                expiresInSeconds = json.optInt("expires_in").takeIf { it > 0 }
            )
        } finally {
            // Runs on every path, including parse failures.
            connection.disconnect()
        }
    }

    /**
     * Called by the listener one line at a time, in arrival order.
     */
    private fun handleIncomingLine(
        rawLine: String,
        currentLogin: String,
        channelName: String
    ) {
        when {
            rawLine.startsWith("PING ") -> {
                // PING is answered before parsing; only the first "PING" is replaced, so "PING
                // :tmi.twitch.tv" becomes "PONG :tmi.twitch.tv".
                sendRaw(rawLine.replaceFirst("PING", "PONG"))
                return
            }
        }

        // Lines that cannot be parsed are ignored.
        val line = parseIrcLine(rawLine) ?: return
        when (line.command.uppercase(Locale.getDefault())) {
            "001" -> {
                _state.value = _state.value.copy(
                    status = TwitchConnectionStatus.CONNECTING,
                    statusMessage = "Autenticado en Twitch IRC. Uniéndose a #$channelName..."
                )
            }

            "JOIN" -> {
                // The nick is the prefix before "!", so "bob!bob@host" gives "bob". JOINs from
                // other users or for other channels are ignored.
                val joinedUser = line.prefix?.substringBefore("!")?.trim()?.lowercase(Locale.getDefault())
                val joinedChannel = line.params.firstOrNull()?.removePrefix("#")?.lowercase(Locale.getDefault())
                if (
                    joinedUser == currentLogin.lowercase(Locale.getDefault()) &&
                    joinedChannel == channelName.lowercase(Locale.getDefault())
                ) {
                    _state.value = _state.value.copy(
                        status = TwitchConnectionStatus.CONNECTED,
                        statusMessage = "Conectado al chat de #$channelName en tiempo real.",
                        connectedChannel = joinedChannel
                    )
                }
            }

            "PRIVMSG" -> {
                // params[0] is "#channel" and the text is the trailing part; a line with either
                // one blank is dropped.
                val incomingChannel = line.params.firstOrNull()?.removePrefix("#").orEmpty()
                val messageText = line.trailing?.trim().orEmpty()
                if (incomingChannel.isBlank() || messageText.isBlank()) return

                val senderLogin = line.prefix?.substringBefore("!")?.trim().orEmpty()
                val senderDisplayName = line.tags["display-name"]?.trim()?.takeIf { it.isNotBlank() } ?: senderLogin
                // tmi-sent-ts is taken as epoch milliseconds; if it is missing or not numeric, the
                // local clock is used.
                val timestamp = line.tags["tmi-sent-ts"]?.toLongOrNull() ?: System.currentTimeMillis()
                // A positive bits tag turns the message into a gift; for example bits=100 gives
                // kind "gift", label "Cheer · 100 bits" and spoken text "envio 100 bits". Zero,
                // negative or non-numeric values count as plain chat.
                val bits = line.tags["bits"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
                val nextMessage = TwitchChatMessage(
                    id = line.tags["id"]?.trim()?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                    channel = incomingChannel,
                    senderLogin = senderLogin,
                    senderDisplayName = senderDisplayName,
                    text = messageText,
                    colorHex = line.tags["color"]?.trim()?.takeIf { it.isNotBlank() },
                    atMillis = timestamp,
                    kind = if (bits != null) "gift" else "chat",
                    giftLabel = if (bits != null) "Cheer · $bits bits" else null
                )
                val current = _state.value
                // Newest first, without duplicate ids, capped at MAX_MESSAGES.
                val merged = (listOf(nextMessage) + current.messages)
                    .distinctBy { it.id }
                    .take(MAX_MESSAGES)
                // Each message also marks the session CONNECTED, which covers a join confirmation
                // that never arrived.
                _state.value = current.copy(
                    status = TwitchConnectionStatus.CONNECTED,
                    statusMessage = "Recibiendo mensajes de #${incomingChannel.lowercase(Locale.getDefault())}.",
                    connectedChannel = incomingChannel.lowercase(Locale.getDefault()),
                    messages = merged
                )
                RemoteDebugLogger.bump("server", "twitch_messages", "Twitch msg channel=$incomingChannel sender=${nextMessage.senderDisplayName.take(24)} text=${nextMessage.text.take(48)}")
                // The side effects run only after init has set appContext, in this order: record
                // the sender, export the event, play sounds, then queue speech.
                appContext?.let { context ->
                    StreamSilenceStore.recordSeenUser(
                        source = StreamTtsSource.TWITCH,
                        channelKey = nextMessage.channel,
                        channelLabel = "#${nextMessage.channel}",
                        senderKey = nextMessage.senderLogin,
                        displayName = nextMessage.senderDisplayName,
                        secondaryLabel = "@${nextMessage.senderLogin}" + " · " + nextMessage.channel,
                        avatarUrl = null
                    )
                    val eventItem = StreamTtsItem(
                        source = StreamTtsSource.TWITCH,
                        messageId = nextMessage.id,
                        streamerLabel = incomingChannel.lowercase(Locale.getDefault()),
                        senderKey = nextMessage.senderLogin,
                        senderLabel = nextMessage.senderDisplayName,
                        text = if (bits != null) "envio $bits bits" else nextMessage.text,
                        kind = nextMessage.kind
                    )
                    DeveloperDataExport.pushRealtimeStreamIfEnabled(
                        context = context,
                        item = eventItem,
                        atMillis = nextMessage.atMillis
                    )
                    SoundEventSettingsStore.handleStreamEvent(
                        context = context,
                        item = eventItem
                    )
                    NotificationTtsSpeaker.enqueueStream(
                        context = context,
                        item = eventItem
                    )
                }
            }

            "RECONNECT" -> {
                // Closing the socket makes the listener's readLine end or fail, and the listener
                // then reports this message through handleConnectionLoss, which retries if
                // allowed.
                pendingDisconnectMessage = "Twitch solicitó reconexión."
                closeSocketResources()
            }

            "NOTICE" -> {
                val notice = line.trailing?.trim().orEmpty()
                if (notice.isNotBlank()) {
                    _state.value = _state.value.copy(
                        status = if (_state.value.status == TwitchConnectionStatus.CONNECTED) {
                            TwitchConnectionStatus.CONNECTED
                        } else {
                            TwitchConnectionStatus.ERROR
                        },
                        statusMessage = notice
                    )
                }
            }
        }
    }

    // Splits a raw IRC line into tags, prefix, command, params and trailing text.
    private fun parseIrcLine(rawLine: String): ParsedIrcLine? {
        var cursor = rawLine
        // The tag block runs from "@" to the first space; "@" followed directly by a space, or no
        // space at all, rejects the line.
        val tags = if (rawLine.startsWith("@")) {
            val end = rawLine.indexOf(' ')
            if (end <= 1) return null
            cursor = rawLine.substring(end + 1)
            parseTags(rawLine.substring(1, end))
        } else {
            emptyMap()
        }

        val prefix = if (cursor.startsWith(":")) {
            val end = cursor.indexOf(' ')
            if (end <= 1) return null
            val value = cursor.substring(1, end)
            cursor = cursor.substring(end + 1)
            value
        } else {
            null
        }

        // Trailing text starts at the first " :". For example, "PRIVMSG #c :hi :)" gives trailing
        // "hi :)", command PRIVMSG and params [#c].
        val trailingIndex = cursor.indexOf(" :")
        val trailing = if (trailingIndex >= 0) cursor.substring(trailingIndex + 2) else null
        val head = if (trailingIndex >= 0) cursor.substring(0, trailingIndex) else cursor
        // Blank pieces are dropped, so repeated spaces do not produce empty params.
        val parts = head.split(' ').filter { it.isNotBlank() }
        if (parts.isEmpty()) return null

        return ParsedIrcLine(
            tags = tags,
            prefix = prefix,
            command = parts.first(),
            params = parts.drop(1),
            trailing = trailing
        )
    }

    /**
     * Splits on ';' into key=value pairs; a key without '=' maps to "", and a repeated key keeps
     * its last value. For example, "display-name=A\sB;color=" gives display-name "A B" and color
     * "", which is later treated as no color.
     */
    private fun parseTags(rawTags: String): Map<String, String> {
        if (rawTags.isBlank()) return emptyMap()
        return rawTags.split(';').associate { item ->
            val key = item.substringBefore('=')
            val value = item.substringAfter('=', "")
                .replace("\\s", " ")
                .replace("\\:", ";")
                .replace("\\r", "\r")
                .replace("\\n", "\n")
                .replace("\\\\", "\\")
            key to value
        }
    }

    /**
     * Does nothing when no writer is open. Each line ends in CRLF and is flushed at once; write
     * errors are swallowed, so callers never see a failed send.
     */
    private fun sendRaw(message: String) {
        try {
            writer?.apply {
                write(message)
                write("\r\n")
                flush()
            }
        } catch (_: Exception) {
        }
    }

    private fun normalizeChannelName(value: String): String {
        // For example, " #Foo" becomes "foo".
        return value.trim().removePrefix("#").lowercase(Locale.getDefault())
    }

    /**
     * Used for user settings, which are always persisted right after the change.
     */
    private fun updateSettings(transform: (TwitchChatState) -> TwitchChatState) {
        _state.value = transform(_state.value)
        persistState()
    }

    /**
     * Saves only credentials and settings as one JSON string. It does nothing before init, and
     * apply() writes asynchronously.
     */
    private fun persistState() {
        val snapshot = _state.value
        prefs?.edit()?.putString(
            KEY_STATE,
            JSONObject().apply {
                put("clientId", snapshot.clientId)
                put("accessToken", snapshot.accessToken)
                put("refreshToken", snapshot.refreshToken)
                put("channelName", snapshot.channelName)
                put("resolvedLogin", snapshot.resolvedLogin)
                put("lastLoginHint", snapshot.lastLoginHint)
                put("resolvedUserId", snapshot.resolvedUserId)
                put("resolvedClientId", snapshot.resolvedClientId)
                put("autoReconnectEnabled", snapshot.autoReconnectEnabled)
                // org.json drops a key when given null, so a null expiry or pending state is saved
                // as a missing key; readState reads it back as 0 or "" and turns that into null
                // again.
                put("tokenExpiresInSeconds", snapshot.tokenExpiresInSeconds)
                put("pendingAuthState", snapshot.pendingAuthState)
                put("tokenScopes", JSONArray().apply { snapshot.tokenScopes.forEach { put(it) } })
            }.toString()
        )?.apply()
    }

    /**
     * Missing or corrupt saved data yields default state. Even when a token is restored, status
     * starts IDLE with the sign-in prompt and no messages, and the stored channel name is
     * normalised again.
     */
    private fun readState(): TwitchChatState {
        val raw = prefs?.getString(KEY_STATE, null)?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return TwitchChatState()
        return runCatching {
            val json = JSONObject(raw)
            TwitchChatState(
                clientId = json.optString("clientId", "").trim(),
                accessToken = json.optString("accessToken", "").trim(),
                refreshToken = json.optString("refreshToken", "").trim(),
                channelName = normalizeChannelName(json.optString("channelName", "")),
                resolvedLogin = json.optString("resolvedLogin", "").trim(),
                lastLoginHint = json.optString("lastLoginHint", "").trim(),
                resolvedUserId = json.optString("resolvedUserId", "").trim(),
                resolvedClientId = json.optString("resolvedClientId", "").trim(),
                autoReconnectEnabled = json.optBoolean("autoReconnectEnabled", false),
                tokenScopes = readScopes(json.optJSONArray("tokenScopes")),
                tokenExpiresInSeconds = json.optInt("tokenExpiresInSeconds").takeIf { it > 0 },
                pendingAuthState = json.optString("pendingAuthState").trim().takeIf { it.isNotBlank() },
                status = TwitchConnectionStatus.IDLE,
                statusMessage = "Inicia sesión con Twitch para recibir el chat de tu canal.",
                connectedChannel = null,
                messages = emptyList()
            )
        }.getOrDefault(TwitchChatState())
    }

    /**
     * Null arrays give an empty list, and blank entries are skipped.
     */
    private fun readScopes(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optString(index).trim()
                if (item.isNotBlank()) add(item)
            }
        }
    }

    /**
     * A body that is not JSON, or has no message field or a blank one, gives the fallback.
     */
    private fun extractErrorMessage(body: String, fallback: String): String {
        return runCatching {
            JSONObject(body).optString("message").trim().ifBlank { fallback }
        }.getOrDefault(fallback)
    }

    private fun readAll(stream: InputStream?): String {
        if (stream == null) return ""
        // use() closes the reader, which also closes the stream.
        return InputStreamReader(stream, Charsets.UTF_8).buffered().use { it.readText() }
    }

    /**
     * Each close is guarded on its own, so one failure does not skip the others. Nulling the
     * fields makes later sendRaw calls no-ops, and calling this twice is harmless.
     */
    private fun closeSocketResources() {
        runCatching { writer?.close() }
        runCatching { reader?.close() }
        runCatching { socket?.close() }
        writer = null
        reader = null
        socket = null
    }

    private fun handleConnectionLoss(message: String) {
        RemoteDebugLogger.warn("Twitch connection loss: ${message.take(160)}")
        // A retry needs all four conditions: not stopped by the user, the subscription feature,
        // the stored flag, and a token. Otherwise the session goes IDLE and shows the loss
        // message.
        if (!manualDisconnect && canUseAutoReconnect() && _state.value.autoReconnectEnabled && _state.value.accessToken.isNotBlank()) {
            scheduleReconnect(message)
        } else {
            _state.value = _state.value.copy(
                status = TwitchConnectionStatus.IDLE,
                statusMessage = message,
                connectedChannel = null
            )
        }
    }

    /**
     * Replaces any earlier retry, shows CONNECTING with the reason and the 3-second notice, then
     * waits. A disconnect or connect during the wait cancels it.
     */
    private fun scheduleReconnect(message: String) {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            _state.value = _state.value.copy(
                status = TwitchConnectionStatus.CONNECTING,
                statusMessage = "${message.ifBlank { "La conexión de Twitch se cerró." }} Reintentando en 3 segundos...",
                connectedChannel = null
            )
            delay(3_000)
            // The conditions are checked again after the wait, because the user may disconnect,
            // sign out or change settings during it.
            if (!manualDisconnect && canUseAutoReconnect() && _state.value.autoReconnectEnabled && _state.value.accessToken.isNotBlank()) {
                connect()
            }
        }
    }

    /**
     * Checked both when the setting is stored and on each loss and retry, so losing the feature
     * stops retries even while the stored flag is still true.
     */
    private fun canUseAutoReconnect(): Boolean {
        return SubscriptionStore.hasFeature(SubscriptionFeature.STREAM_AUTORECONNECT)
    }
}
