/*
 * Creates and lists subscription payment requests through Supabase's REST endpoint for the
 * payment_requests table. Each call uses HttpURLConnection on the IO dispatcher and authenticates
 * with the publishable key plus the session's bearer token. Every create or list first PATCHes the
 * user's overdue pending rows to expired, so later reads see the current state. Creating then
 * reads pending rows and either returns a matching one, refuses because another is pending, or
 * POSTs a new row that expires in 15 minutes. Responses are parsed with org.json into
 * RemotePaymentRequestRecord with defaults for missing fields, and failures surface as
 * SupabaseSubscriptionException.
 */
package com.example.noti.subscription

import com.example.noti.auth.AuthSession
import com.example.noti.debug.RemoteDebugLogger
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SupabasePaymentRequestApi {
    private const val SUPABASE_URL = "https://example-project.supabase.example"
    private const val SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    /**
     * Connect and read timeouts in milliseconds, applied to the PATCH, GET and POST requests
     * alike.
     */
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 20_000

    /**
     * Returns either an existing matching pending record or the newly inserted one, never both. A
     * blank currency is treated as PEN both in the payload and in the match.
     */
    suspend fun createPaymentRequest(
        session: AuthSession,
        duration: SubscriptionDuration,
        amountCents: Int,
        currency: String,
        paymentMethod: PaymentMethodType = PaymentMethodType.YAPE,
        userEmail: String,
        payerFirstName: String,
        payerLastName: String,
        payerPhoneLast3: String,
        secretToken: String,
        securityCode: String,
        operationNumber: String
    ): RemotePaymentRequestRecord = withContext(Dispatchers.IO) {
        RemoteDebugLogger.db(
            "Creando payment_request user=${session.userId.shortId()} duration=${duration.name} amount=$amountCents currency=${currency.ifBlank { "PEN" }}"
        )
        // Expiring first keeps rows whose 15-minute window has passed from counting as pending.
        // fetchPaymentRequests runs the same expiry again before its read.
        expireStaleRequests(session)
        val pendingRequests = fetchPaymentRequests(session, status = "pending", limit = 4)
        RemoteDebugLogger.setCounter("pending_requests", pendingRequests.size)
        // A pending row is reused only if method, amount and currency all match. For example, a
        // stored row with YAPE, 1500 and "pen" matches a call with YAPE, 1500 and "PEN ", because
        // currencies are compared trimmed and upper-cased.
        findReusablePendingRequest(
            pendingRequests = pendingRequests,
            paymentMethod = paymentMethod,
            amountCents = amountCents,
            currency = currency
        )?.let { reusable ->
            RemoteDebugLogger.warn(
                "Reutilizando solicitud pendiente id=${reusable.id.shortId()} method=${reusable.paymentMethod.wireValue} amount=${reusable.amountCents} currency=${reusable.currency}"
            )
            return@withContext reusable
        }
        // Rows arrive ordered by created_at descending, so the blocking message quotes the newest
        // pending request.
        val existingPending = pendingRequests.firstOrNull()
        if (existingPending != null) {
            RemoteDebugLogger.warn(
                "Bloqueada nueva solicitud: user=${session.userId.shortId()} ya tiene pendiente id=${existingPending.id.shortId()}."
            )
            throw SupabaseSubscriptionException(buildExistingPendingMessage(existingPending))
        }

        val url = URL("$SUPABASE_URL/rest/v1/payment_requests")
        // Negative amounts are posted as 0, and the email is trimmed and lower-cased. expires_at
        // comes from the device clock as an ISO-8601 UTC instant, so a request made at 10:00Z
        // carries 10:15Z.
        val payload = JSONObject().apply {
            put("user_id", session.userId)
            put("user_email", userEmail.trim().lowercase())
            put("tier", "pro")
            put("duration", duration.toWireDuration())
            put("amount_cents", amountCents.coerceAtLeast(0))
            put("currency", currency.ifBlank { "PEN" })
            put("payment_method", paymentMethod.wireValue)
            put("payer_first_name", payerFirstName.trim())
            put("payer_last_name", payerLastName.trim())
            put("payer_phone_last3", payerPhoneLast3.trim())
            put("secret_token", secretToken.trim())
            put("security_code", securityCode.trim())
            put("operation_number", operationNumber.trim())
            put("status", "pending")
            put("source", "app")
            put("expires_at", Instant.now().plus(Duration.ofMinutes(15)).toString())
        }.toString()

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            doInput = true
            doOutput = true
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // return=representation makes the server send the inserted row back. That response is
            // the only source of the returned record's id and timestamps.
            setRequestProperty("Prefer", "return=representation")
        }
        connection.outputStream.use { stream -> stream.write(payload.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // Error statuses are read from errorStream, which may be null; readAll turns that into an
        // empty string.
        val body = readAll(if (code in 200..299) connection.inputStream else connection.errorStream)
        connection.disconnect()
        RemoteDebugLogger.db("POST payment_requests code=$code bytes=${body.length}")
        if (code !in 200..299) {
            RemoteDebugLogger.error("POST payment_requests fallo code=$code body=${body.take(180)}")
            // Unique-key conflict: the user already has a pending request on the server.
            if (body.contains("23505") || body.contains("idx_payment_requests_one_pending_per_user")) {
                val pendingAfterConflict = fetchPaymentRequests(session, status = "pending", limit = 1)
                    .firstOrNull()
                if (pendingAfterConflict != null) {
                    val reusable = findReusablePendingRequest(
                        pendingRequests = listOf(pendingAfterConflict),
                        paymentMethod = paymentMethod,
                        amountCents = amountCents,
                        currency = currency
                    )
                    if (reusable != null) {
                        RemoteDebugLogger.warn(
                            "Reutilizando solicitud pendiente tras unique key id=${reusable.id.shortId()}."
                        )
                        return@withContext reusable
                    }
                    throw SupabaseSubscriptionException(buildExistingPendingMessage(pendingAfterConflict))
                }
            }
            // Any other failure uses the raw response body as the exception message, with a fixed
            // Spanish text only when the body is blank.
            throw SupabaseSubscriptionException(body.ifBlank { "No se pudo registrar la solicitud de pago." })
        }

        // An empty or unparseable body becomes an empty array, so a 2xx without a row still fails
        // at the next line.
        val arr = runCatching { JSONArray(body.ifBlank { "[]" }) }.getOrElse { JSONArray() }
        val first = arr.optJSONObject(0)
            ?: throw SupabaseSubscriptionException("No se pudo confirmar la solicitud de pago.")
        val request = first.toPaymentRequestRecord()
        RemoteDebugLogger.bump(
            "db",
            "payment_request_created",
            "Solicitud creada id=${request.id.shortId()} status=${request.status} operation=${request.operationNumber.ifBlank { "-" }}"
        )
        request
    }

    /**
     * Returns at most limit records, newest first. A null or blank status lists every status.
     */
    suspend fun fetchPaymentRequests(
        session: AuthSession,
        status: String? = null,
        limit: Int = 25
    ): List<RemotePaymentRequestRecord> = withContext(Dispatchers.IO) {
        expireStaleRequests(session)
        RemoteDebugLogger.db(
            "GET payment_requests user=${session.userId.shortId()} status=${status ?: "all"} limit=${limit.coerceIn(1, 100)}"
        )
        // The limit is clamped to 1..100 in both the log and the query, so 0 requests 1 row and
        // 500 requests 100. The status value is trimmed but inserted into the query unencoded.
        val filters = buildList {
            add("select=id,duration,amount_cents,currency,payment_method,status,payer_first_name,payer_last_name,payer_phone_last3,secret_token,created_at,expires_at,operation_number")
            add("order=created_at.desc")
            add("limit=${limit.coerceIn(1, 100)}")
            if (!status.isNullOrBlank()) add("status=eq.${status.trim()}")
        }.joinToString("&")

        val url = URL("$SUPABASE_URL/rest/v1/payment_requests?$filters")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            doInput = true
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Accept", "application/json")
        }

        val code = connection.responseCode
        val body = readAll(if (code in 200..299) connection.inputStream else connection.errorStream)
        connection.disconnect()
        RemoteDebugLogger.db("GET payment_requests code=$code bytes=${body.length}")
        if (code !in 200..299) {
            RemoteDebugLogger.error("GET payment_requests fallo code=$code body=${body.take(180)}")
            throw SupabaseSubscriptionException(body.ifBlank { "No se pudieron leer las solicitudes de pago." })
        }

        val result = mutableListOf<RemotePaymentRequestRecord>()
        val arr = runCatching { JSONArray(body.ifBlank { "[]" }) }.getOrElse { JSONArray() }
        // Array entries that are not JSON objects are skipped instead of failing the whole list.
        for (index in 0 until arr.length()) {
            arr.optJSONObject(index)?.let { result += it.toPaymentRequestRecord() }
        }
        RemoteDebugLogger.setCounter("payment_requests_loaded", result.size)
        RemoteDebugLogger.db("GET payment_requests devolvio ${result.size} registros.")
        result
    }

    /**
     * Missing fields get defaults: an absent amount is 0, a blank currency is PEN, a blank status
     * is pending, an unknown method is YAPE, an unknown duration is NONE, and an unparseable
     * timestamp is null.
     */
    private fun JSONObject.toPaymentRequestRecord(): RemotePaymentRequestRecord {
        return RemotePaymentRequestRecord(
            id = optString("id"),
            duration = optString("duration").toSubscriptionDuration(),
            amountCents = optInt("amount_cents"),
            currency = optString("currency").ifBlank { "PEN" },
            paymentMethod = optString("payment_method").toPaymentMethodType(),
            status = optString("status").ifBlank { "pending" },
            payerFirstName = optString("payer_first_name"),
            payerLastName = optString("payer_last_name"),
            payerPhoneLast3 = optString("payer_phone_last3"),
            secretToken = optString("secret_token"),
            createdAtMillis = parseIsoMillis(optString("created_at")),
            expiresAtMillis = parseIsoMillis(optString("expires_at")),
            operationNumber = optString("operation_number")
        )
    }

    /**
     * PATCHes only this user's rows that are still pending and whose expires_at is earlier than
     * now, marking them expired with a note.
     */
    private fun expireStaleRequests(session: AuthSession) {
        val nowIso = Instant.now().toString()
        RemoteDebugLogger.db("PATCH expire payment_requests user=${session.userId.shortId()} before=$nowIso")
        val url = URL("$SUPABASE_URL/rest/v1/payment_requests?user_id=eq.${session.userId}&status=eq.pending&expires_at=lt.$nowIso")
        val payload = JSONObject().apply {
            put("status", "expired")
            put("verifier_notes", "Expirada automaticamente por tiempo desde la app.")
        }.toString()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            doInput = true
            doOutput = true
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // return=minimal asks for no body, so a success normally reads an empty string.
            setRequestProperty("Prefer", "return=minimal")
        }
        connection.outputStream.use { stream -> stream.write(payload.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        val body = readAll(if (code in 200..299) connection.inputStream else connection.errorStream)
        connection.disconnect()
        RemoteDebugLogger.db("PATCH expire payment_requests code=$code bytes=${body.length}")
        // A failure with an empty body is ignored and the caller continues. A failure with a body
        // throws, which aborts both creating and listing.
        if (code !in 200..299 && body.isNotBlank()) {
            RemoteDebugLogger.error("PATCH expire payment_requests fallo code=$code body=${body.take(180)}")
            throw SupabaseSubscriptionException("No se pudieron actualizar las solicitudes vencidas. $body")
        }
    }

    /**
     * Inverse of toWireDuration, after trimming and lower-casing. Any other text, including an
     * empty one, maps to NONE.
     */
    private fun String.toSubscriptionDuration(): SubscriptionDuration {
        return when (trim().lowercase()) {
            "1_month" -> SubscriptionDuration.ONE_MONTH
            "3_months" -> SubscriptionDuration.THREE_MONTHS
            "6_months" -> SubscriptionDuration.SIX_MONTHS
            "1_year" -> SubscriptionDuration.ONE_YEAR
            else -> SubscriptionDuration.NONE
        }
    }

    private fun SubscriptionDuration.toWireDuration(): String {
        return when (this) {
            SubscriptionDuration.ONE_MONTH -> "1_month"
            SubscriptionDuration.THREE_MONTHS -> "3_months"
            SubscriptionDuration.SIX_MONTHS -> "6_months"
            SubscriptionDuration.ONE_YEAR -> "1_year"
            // NONE has no wire form, so creating a request for it fails before the new row is
            // posted (the stale-request expiry and the pending read have already run).
            SubscriptionDuration.NONE -> throw IllegalArgumentException("Duracion invalida para pago.")
        }
    }

    private fun String.toPaymentMethodType(): PaymentMethodType {
        // The input is trimmed and lower-cased before it is compared with each wireValue; when
        // nothing matches, YAPE is used.
        return PaymentMethodType.entries.firstOrNull { it.wireValue == trim().lowercase() }
            ?: PaymentMethodType.YAPE
    }

    private fun parseIsoMillis(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Returns null instead of throwing when the text is not an instant Instant.parse accepts.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    private fun readAll(stream: InputStream?): String {
        if (stream == null) return ""
        // Reads the whole stream as UTF-8 and closes it.
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Keeps log lines short by showing the first 8 characters of an id, or "-" when it is blank.
     */
    private fun String.shortId(): String = take(8).ifBlank { "-" }

    private fun findReusablePendingRequest(
        pendingRequests: List<RemotePaymentRequestRecord>,
        paymentMethod: PaymentMethodType,
        amountCents: Int,
        currency: String
    ): RemotePaymentRequestRecord? {
        // The requested amount is clamped the same way as the posted payload, so a call with -5
        // matches a stored row holding 0.
        val currencyNormalized = currency.ifBlank { "PEN" }.trim().uppercase()
        return pendingRequests.firstOrNull { request ->
            request.paymentMethod == paymentMethod &&
                request.amountCents == amountCents.coerceAtLeast(0) &&
                request.currency.trim().uppercase() == currencyNormalized
        }
    }

    private fun buildExistingPendingMessage(request: RemotePaymentRequestRecord): String {
        // Only USDT keeps its code as a prefix. Any other currency, PEN included, is shown with
        // the sol sign, so 2500 cents in USD would read "S/ 25.00".
        val amount = request.currency.trim().uppercase().let { currency ->
            if (currency == "USDT") "USDT ${request.amountCents.toCurrencyAmount()}" else "S/ ${request.amountCents.toCurrencyAmount()}"
        }
        return "Ya tienes una solicitud pendiente (${amount}). Termina esa compra o espera a que expire en unos minutos."
    }

    private fun Int.toCurrencyAmount(): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale. Dividing by
        // 100.0 avoids integer division, so 1999 becomes "19.99".
        return String.format(Locale.US, "%.2f", this / 100.0)
    }
}
