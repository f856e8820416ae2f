/*
 * Keeps one realtime websocket open for the signed-in user and calls a callback whenever rows in
 * payment_requests or user_subscriptions change for that user. connect builds a client and socket.
 * On open, the shared listener joins a channel with Phoenix-style frames, starts a heartbeat and
 * routes incoming frames; join replies are matched against the stored join ref. Failures and
 * closes of the current socket go through scheduleReconnect, which tears everything down with
 * closeSocket and calls connect again after a delay, using the saved session and callback.
 * disconnect clears the session, which ends the heartbeat loop and stops further reconnects.
 */
package com.example.noti.subscription

import android.net.Uri
import com.example.noti.auth.AuthSession
import com.example.noti.debug.RemoteDebugLogger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

object SubscriptionStatusRealtimeStore {
    /**
     * The first heartbeat goes out only after one full interval following the join.
     */
    private const val HEARTBEAT_INTERVAL_MILLIS = 25_000L
    /**
     * Fixed wait before each reconnect, with no backoff or cap, so attempts repeat every 5 s while
     * a session is set.
     */
    private const val RECONNECT_DELAY_MILLIS = 5_000L
    /**
     * Longest frame text written to the log; see truncate.
     */
    private const val MAX_LOG_LENGTH = 300

    // The caller's thread, the coroutines and OkHttp's threads all reach this state: it changes in
    // the synchronized functions below, and what is read outside them is volatile.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var client: OkHttpClient? = null
    @Volatile private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    @Volatile private var heartbeatJob: Job? = null
    /**
     * Counts up from 1 across all connections and is never reset by closeSocket, so refs stay
     * unique for the life of the process.
     */
    private var refCounter = 0L

    /**
     * Non-null means a session wants the socket; onOpen, the heartbeat loop and scheduleReconnect
     * all stop when it is null.
     */
    @Volatile private var currentSession: AuthSession? = null
    @Volatile private var onChange: (() -> Unit)? = null
    @Volatile private var topic: String? = null
    /**
     * Ref of the latest phx_join; handleReply accepts only the reply with this ref, and heartbeats
     * send it as join_ref.
     */
    @Volatile private var joinRef: String? = null

    @Synchronized
    fun connect(
        session: AuthSession,
        onDatabaseChange: () -> Unit,
    ) {
        // The same token with a live socket only swaps the callback, so repeated calls don't
        // reopen the connection; a new token or a cleared socket leads to a full rebuild.
        if (currentSession?.accessToken == session.accessToken && webSocket != null) {
            onChange = onDatabaseChange
            return
        }

        // Tears down the old socket and client first; their listener callbacks then no longer come
        // from the current socket, so they cannot schedule reconnects against the new session.
        closeSocket()
        currentSession = session
        onChange = onDatabaseChange
        // Example: userId "abcdef123456" gives topic "realtime:subscription-status-abcdef12"; an
        // id shorter than 8 characters is used whole.
        topic = "realtime:subscription-status-${session.userId.take(8)}"
        RemoteDebugLogger.db("subscription realtime connect user=${session.userId.take(8)}")
        // No read timeout: the socket stays open indefinitely and is kept alive by heartbeats.
        client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        // An https scheme becomes wss; the second replace changes only an http base, which becomes
        // ws.
        val realtimeBaseUrl = "https://realtime-project.example"
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val realtimeUrl = "$realtimeBaseUrl/realtime/v1/websocket" +
            "?apikey=${Uri.encode("YOUR_SUPABASE_ANON_KEY")}&vsn=1.0.0"
        val request = Request.Builder()
            .url(realtimeUrl)
            .build()

        // newWebSocket returns at once; the join happens later in onOpen, on OkHttp's thread.
        webSocket = client?.newWebSocket(request, listener)
    }

    @Synchronized
    fun disconnect() {
        // With the session cleared, scheduleReconnect returns early and the heartbeat loop ends at
        // its next check.
        currentSession = null
        onChange = null
        closeSocket()
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // If disconnect or closeSocket has already cleared these, no join is sent.
            val session = currentSession ?: return
            val channelTopic = topic ?: return
            // The join's ref also serves as its join_ref, which is how handleReply recognises the
            // reply.
            val ref = nextRef()
            joinRef = ref

            // Subscribes to every event on both tables, filtered by this user's user_id, and sends
            // the access token; no handler here acts on the broadcast or presence settings.
            sendFrame(
                webSocket = webSocket,
                topic = channelTopic,
                event = "phx_join",
                payload = JSONObject()
                    .put(
                        "config",
                        JSONObject()
                            .put(
                                "broadcast",
                                JSONObject()
                                    .put("ack", false)
                                    .put("self", false),
                            )
                            .put("presence", JSONObject())
                            .put(
                                "postgres_changes",
                                JSONArray()
                                    .put(
                                        JSONObject()
                                            .put("event", "*")
                                            .put("schema", "public")
                                            .put("table", "payment_requests")
                                            .put("filter", "user_id=eq.${session.userId}"),
                                    )
                                    .put(
                                        JSONObject()
                                            .put("event", "*")
                                            .put("schema", "public")
                                            .put("table", "user_subscriptions")
                                            .put("filter", "user_id=eq.${session.userId}"),
                                    ),
                            ),
                    )
                    .put("access_token", session.accessToken),
                ref = ref,
                joinRef = ref,
            )

            // Periodic heartbeat on the "phoenix" topic while a session is active.
            heartbeatJob?.cancel()
            // Each round sends on the socket passed to onOpen and reads joinRef afresh; the loop
            // ends when the session is cleared or closeSocket cancels the job.
            heartbeatJob = scope.launch {
                while (currentSession != null) {
                    delay(HEARTBEAT_INTERVAL_MILLIS)
                    sendFrame(
                        webSocket = webSocket,
                        topic = "phoenix",
                        event = "heartbeat",
                        payload = JSONObject(),
                        ref = nextRef(),
                        joinRef = joinRef,
                    )
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching {
                val frame = JSONObject(text)
                // Events not listed fall through and are ignored.
                when (frame.optString("event")) {
                    "phx_reply" -> handleReply(frame)
                    "postgres_changes" -> {
                        RemoteDebugLogger.db("subscription realtime change ${truncate(text)}")
                        // Runs on OkHttp's reader thread and passes no payload; callers learn only
                        // that something changed.
                        onChange?.invoke()
                    }
                    "phx_error" -> RemoteDebugLogger.warn("subscription realtime phx_error ${truncate(text)}")
                    "system", "heartbeat" -> Unit
                }
            }.onFailure {
                // Malformed JSON is logged and dropped, and the socket stays open.
                RemoteDebugLogger.error("subscription realtime parse fallo: ${it.message}", it)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            RemoteDebugLogger.error(
                "subscription realtime websocket fallo http=${response?.code ?: -1} message=${t.message}",
                t,
            )
            // A socket that connect or closeSocket already replaced fails too when cancelled; only
            // the current one reconnects.
            synchronized(this@SubscriptionStatusRealtimeStore) {
                if (webSocket === this@SubscriptionStatusRealtimeStore.webSocket) scheduleReconnect()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            RemoteDebugLogger.warn("subscription realtime cerrado code=$code reason=${reason.ifBlank { "-" }}")
            // A normal close of the current socket also reconnects; only disconnect, by clearing the
            // session, stops the cycle.
            synchronized(this@SubscriptionStatusRealtimeStore) {
                if (webSocket === this@SubscriptionStatusRealtimeStore.webSocket) scheduleReconnect()
            }
        }
    }

    private fun handleReply(frame: JSONObject) {
        val expectedTopic = topic ?: return
        val reply = frame.optJSONObject("payload") ?: return
        // Heartbeat replies arrive on the phoenix topic and are dropped here, as are replies for
        // other channels.
        if (frame.optString("topic") == "phoenix" || frame.optString("topic") != expectedTopic) return

        if (frame.optString("ref") != joinRef) return
        // Any other status, including a missing one, is logged as a rejected join.
        if (reply.optString("status").equals("ok", ignoreCase = true)) {
            RemoteDebugLogger.db("subscription realtime suscrito a payment_requests y user_subscriptions")
        } else {
            RemoteDebugLogger.warn("subscription realtime join rechazado ${truncate(reply.toString())}")
        }
    }

    @Synchronized
    private fun scheduleReconnect() {
        closeSocket()
        if (reconnectJob?.isActive == true) return

        // Without a session or a callback, nothing is scheduled and the socket stays closed.
        val session = currentSession ?: return
        val callback = onChange ?: return
        // The job captures session and callback now; after the delay, webSocket is null, so
        // connect always does a full rebuild.
        reconnectJob = scope.launch {
            delay(RECONNECT_DELAY_MILLIS)
            connect(session, callback)
        }
    }

    @Synchronized
    private fun closeSocket() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        webSocket?.cancel()
        webSocket = null
        // Each connect builds a fresh client, so the old one's executor and pooled connections are
        // released here.
        client?.dispatcher?.executorService?.shutdown()
        client?.connectionPool?.evictAll()
        client = null
        // With topic null, handleReply drops late replies from the old channel until connect sets
        // a new topic.
        joinRef = null
        topic = null
    }

    private fun sendFrame(
        webSocket: WebSocket,
        topic: String,
        event: String,
        payload: JSONObject,
        ref: String = nextRef(),
        joinRef: String? = this.joinRef,
    ) {
        val frame = JSONObject()
            .put("topic", topic)
            .put("event", event)
            .put("payload", payload)
            .put("ref", ref)
        // join_ref is added only when non-null.
        if (joinRef != null) {
            frame.put("join_ref", joinRef)
        }
        webSocket.send(frame.toString())
    }

    @Synchronized
    private fun nextRef(): String {
        // Synchronized because onOpen and the heartbeat coroutine call it from different threads;
        // after refs "1" and "2", the next call returns "3".
        refCounter += 1
        return refCounter.toString()
    }

    private fun truncate(value: String): String =
        if (value.length <= MAX_LOG_LENGTH) value else value.take(MAX_LOG_LENGTH) + "…"
}
