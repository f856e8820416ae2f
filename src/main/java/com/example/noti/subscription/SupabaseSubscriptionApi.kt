/*
 * Reads a signed-in user's subscription and payment rows from two REST tables and turns the JSON
 * rows into typed records. Each fetch builds a filtered, ordered and limited query URL. It then
 * sends a GET with the session's access token as a bearer token and reads either the success or
 * the error body. Each row then passes through the private text-to-enum and timestamp helpers. A
 * non-2xx response throws SupabaseSubscriptionException, while an unparseable 2xx body yields an
 * empty list. fetchCurrentSubscription builds on the history fetch, and the object keeps no state
 * between calls beyond its two timeout constants.
 */
package com.example.noti.subscription

import com.example.noti.auth.AuthSession
import com.example.noti.debug.RemoteDebugLogger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SupabaseSubscriptionApi {
    /**
     * Both fetches share these limits: 15 seconds to open the connection, and 20 seconds of
     * silence allowed while reading the body.
     */
    private const val CONNECT_TIMEOUT_MILLIS = 15000
    private const val READ_TIMEOUT_MILLIS = 20000

    // Prefers an active or grace-period record, otherwise the most recent one.
    suspend fun fetchCurrentSubscription(session: AuthSession): RemoteSubscriptionRecord? {
        RemoteDebugLogger.db("fetchCurrentSubscription user=${session.userId.shortId()}")
        // The pick depends on the server's ordering, newest update first, so firstOrNull finds the
        // newest active or grace row; an empty list gives null.
        val records = fetchSubscriptionHistory(session = session, limit = 25)
        // With no ACTIVE or GRACE row, the first row is returned whatever its status, for example
        // EXPIRED or CANCELLED.
        return records.firstOrNull { it.status == SubscriptionRecordStatus.ACTIVE || it.status == SubscriptionRecordStatus.GRACE }
            ?: records.firstOrNull()
    }

    suspend fun fetchSubscriptionHistory(session: AuthSession, limit: Int = 25): List<RemoteSubscriptionRecord> =
        withContext(Dispatchers.IO) {
            RemoteDebugLogger.db(
                "GET user_subscriptions user=${session.userId.shortId()} limit=${limit.coerceIn(1, 100)}"
            )
            // Encoding stops characters such as & or = in the id from ending the eq. filter early;
            // URLEncoder encodes form-style, so a space becomes +.
            val encodedUserId = URLEncoder.encode(session.userId, Charsets.UTF_8.name())
            val urlString = buildString {
                append("https://project-ref.supabase.example")
                append("/rest/v1/user_subscriptions")
                append("?select=tier,duration,status,starts_at,ends_at,source,provider,updated_at,created_at")
                append("&user_id=eq.").append(encodedUserId)
                // Rows with no updated_at sort after rows that have one, and ties fall to
                // created_at and then ends_at, each newest first.
                append("&order=updated_at.desc.nullslast,created_at.desc.nullslast,ends_at.desc.nullslast")
                append("&limit=").append(limit.coerceIn(1, 100))
            }

            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                doInput = true
                setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                setRequestProperty("Accept", "application/json")
            }

            // Declared outside the try so it can be used after the finally block; if reading it
            // throws, the exception propagates and the variable is never read.
            val responseCode: Int
            val responseText = try {
                // Reading responseCode is what sends the request; an IOException here or in
                // readAll reaches the caller once the finally block has run.
                responseCode = connection.responseCode
                readAll(
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                )
            } finally {
                // The body is fully read before disconnecting, since disconnecting first would cut
                // off the stream; a timeout or I/O error on the way disconnects too.
                connection.disconnect()
            }
            RemoteDebugLogger.db("GET user_subscriptions code=$responseCode bytes=${responseText.length}")

            if (responseCode !in 200..299) {
                // Only the first 180 characters of the error body are logged, while the thrown
                // exception gets the whole text.
                RemoteDebugLogger.error(
                    "GET user_subscriptions fallo code=$responseCode body=${responseText.take(180)}"
                )
                throw SupabaseSubscriptionException(extractErrorMessage(responseText))
            }

            // A blank body counts as an empty array, and malformed JSON or a top-level object also
            // ends as an empty list instead of an error.
            val rows = runCatching { JSONArray(responseText.ifBlank { "[]" }) }.getOrElse { JSONArray() }
            val records = buildList {
                for (index in 0 until rows.length()) {
                    // Elements that are not JSON objects, such as numbers or nulls, are skipped
                    // without affecting the other rows.
                    val item = rows.optJSONObject(index) ?: continue
                    add(
                        RemoteSubscriptionRecord(
                            tier = item.optString("tier").toSubscriptionTier(),
                            duration = item.optString("duration").toSubscriptionDuration(),
                            status = item.optString("status").toSubscriptionStatus(),
                            startsAtMillis = parseIsoMillis(item.optString("starts_at")),
                            endsAtMillis = parseIsoMillis(item.optString("ends_at")),
                            sourceLabel = item.buildSourceLabel(),
                        )
                    )
                }
            }
            RemoteDebugLogger.setCounter("subscription_rows", records.size)
            RemoteDebugLogger.db("GET user_subscriptions devolvio ${records.size} registros.")
            records
        }

    suspend fun fetchSubscriptionPayments(session: AuthSession, limit: Int = 25): List<RemoteSubscriptionPaymentRecord> =
        withContext(Dispatchers.IO) {
            RemoteDebugLogger.db(
                "GET subscription_payments user=${session.userId.shortId()} limit=${limit.coerceIn(1, 100)}"
            )
            val encodedUserId = URLEncoder.encode(session.userId, Charsets.UTF_8.name())
            val urlString = buildString {
                append("https://project-ref.supabase.example")
                append("/rest/v1/subscription_payments")
                append("?select=tier,duration,amount_cents,currency,status,provider,source,provider_payment_id,paid_at,period_starts_at,period_ends_at,created_at")
                append("&user_id=eq.").append(encodedUserId)
                append("&order=paid_at.desc.nullslast,created_at.desc.nullslast")
                append("&limit=").append(limit.coerceIn(1, 100))
            }

            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                doInput = true
                setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                setRequestProperty("Accept", "application/json")
            }

            val responseCode: Int
            val responseText = try {
                responseCode = connection.responseCode
                readAll(
                    if (responseCode in 200..299) connection.inputStream else connection.errorStream
                )
            } finally {
                connection.disconnect()
            }
            RemoteDebugLogger.db("GET subscription_payments code=$responseCode bytes=${responseText.length}")

            if (responseCode !in 200..299) {
                RemoteDebugLogger.error(
                    "GET subscription_payments fallo code=$responseCode body=${responseText.take(180)}"
                )
                throw SupabaseSubscriptionException(extractErrorMessage(responseText))
            }

            val rows = runCatching { JSONArray(responseText.ifBlank { "[]" }) }.getOrElse { JSONArray() }
            val records = buildList {
                for (index in 0 until rows.length()) {
                    val item = rows.optJSONObject(index) ?: continue
                    add(
                        RemoteSubscriptionPaymentRecord(
                            tier = item.optString("tier").toSubscriptionTier(),
                            duration = item.optString("duration").toSubscriptionDuration(),
                            amountCents = item.optInt("amount_cents"),
                            currency = item.optString("currency").ifBlank { "PEN" },
                            status = item.optString("status").toSubscriptionPaymentStatus(),
                            paidAtMillis = parseIsoMillis(item.optString("paid_at")),
                            createdAtMillis = parseIsoMillis(item.optString("created_at")),
                            periodStartsAtMillis = parseIsoMillis(item.optString("period_starts_at")),
                            periodEndsAtMillis = parseIsoMillis(item.optString("period_ends_at")),
                            sourceLabel = item.buildSourceLabel(),
                            providerPaymentId = item.optString("provider_payment_id").takeIf { it.isNotBlank() },
                        )
                    )
                }
            }
            RemoteDebugLogger.setCounter("subscription_payment_rows", records.size)
            RemoteDebugLogger.db("GET subscription_payments devolvio ${records.size} registros.")
            records
        }

    /**
     * Any unrecognised or blank tier maps to FREE because valueOf throws and the default is taken;
     * a matching name is case-insensitive, for example " pro " becomes PRO.
     */
    private fun String.toSubscriptionTier(): SubscriptionTier = runCatching {
        SubscriptionTier.valueOf(trim().uppercase(Locale.ROOT))
    }.getOrDefault(SubscriptionTier.FREE)

    /**
     * Only these four codes match after trimming and lowercasing; "12_months" or an empty string
     * gives NONE.
     */
    private fun String.toSubscriptionDuration(): SubscriptionDuration = when (trim().lowercase(Locale.ROOT)) {
        "1_month" -> SubscriptionDuration.ONE_MONTH
        "3_months" -> SubscriptionDuration.THREE_MONTHS
        "6_months" -> SubscriptionDuration.SIX_MONTHS
        "1_year" -> SubscriptionDuration.ONE_YEAR
        else -> SubscriptionDuration.NONE
    }

    /**
     * A missing status arrives as "" and becomes UNKNOWN, the same result as an unrecognised value
     * such as "paused".
     */
    private fun String.toSubscriptionStatus(): SubscriptionRecordStatus = when (trim().lowercase(Locale.ROOT)) {
        "active" -> SubscriptionRecordStatus.ACTIVE
        "grace" -> SubscriptionRecordStatus.GRACE
        "expired" -> SubscriptionRecordStatus.EXPIRED
        "cancelled" -> SubscriptionRecordStatus.CANCELLED
        "failed" -> SubscriptionRecordStatus.FAILED
        "pending" -> SubscriptionRecordStatus.PENDING
        "" -> SubscriptionRecordStatus.UNKNOWN
        else -> SubscriptionRecordStatus.UNKNOWN
    }

    /**
     * Matching ignores case and surrounding spaces, so " Completed " gives COMPLETED and anything
     * else gives UNKNOWN.
     */
    private fun String.toSubscriptionPaymentStatus(): SubscriptionPaymentStatus = when (trim().lowercase(Locale.ROOT)) {
        "completed" -> SubscriptionPaymentStatus.COMPLETED
        "pending" -> SubscriptionPaymentStatus.PENDING
        "failed" -> SubscriptionPaymentStatus.FAILED
        "cancelled" -> SubscriptionPaymentStatus.CANCELLED
        "refunded" -> SubscriptionPaymentStatus.REFUNDED
        else -> SubscriptionPaymentStatus.UNKNOWN
    }

    private fun JSONObject.buildSourceLabel(): String {
        // A JSON null reads as the text "null" through optString, so it counts as missing here.
        val raw = optString("source").takeIf { it.isNotBlank() && !isNull("source") }
            ?: optString("provider").takeIf { it.isNotBlank() && !isNull("provider") }
        return if (raw != null) "Supabase ($raw)" else "Supabase"
    }

    private fun parseIsoMillis(value: String?): Long? {
        // Missing or blank text means no timestamp, not zero.
        if (value.isNullOrBlank()) return null
        // Text that Instant.parse rejects, such as a date with no time part, gives null instead of
        // throwing.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    @Throws(IOException::class)
    private fun readAll(stream: InputStream?): String {
        // A null stream, as errorStream can return, is read as an empty body.
        if (stream == null) return ""
        // Both use blocks close the stream even if reading fails, and the whole body is decoded as
        // UTF-8.
        return stream.use { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
        }
    }

    private fun extractErrorMessage(body: String): String {
        // The fixed message is only used when the server sent no readable error text.
        if (body.isBlank()) {
            return "No se pudo leer la suscripcion desde Supabase."
        }

        // A non-blank body is passed through as it is, so the exception message may be raw JSON
        // from the server.
        return body
    }

    /**
     * Logs carry only the first 8 characters of the user id, and a blank id shows as "-".
     */
    private fun String.shortId(): String = take(8).ifBlank { "-" }
}
