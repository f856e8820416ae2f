/*
 * Reads and saves a user's single active payment-method row through the backend's REST table
 * endpoint, running on the IO dispatcher. Both calls open an HttpURLConnection with the same
 * timeouts and session headers. They read the body from the input or error stream depending on
 * status, disconnect, and throw SupabaseSubscriptionException on any non-2xx code. Success bodies
 * are parsed as a JSON array, and the first row is mapped by a shared extension. A fetch with no
 * row returns null, while an upsert that gets no row back throws.
 */
package com.example.noti.subscription

import com.example.noti.auth.AuthSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant

object SupabasePaymentMethodApi {

    /**
     * Shared by both requests: 15 seconds to connect and 20 seconds for each read.
     */
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 20_000

    /**
     * Sorting by updated_at, then created_at, both descending with nulls last, together with
     * limit=1, picks the newest row when several active rows match the user.
     */
    suspend fun fetchCurrentPaymentMethod(session: AuthSession): RemotePaymentMethodRecord? = withContext(Dispatchers.IO) {
        val url = URL(
            "https://app-backend.example/rest/v1/payment_methods" +
                "?select=id,method_type,first_name,last_name,phone_last3,wallet_address,updated_at" +
                "&user_id=eq.${URLEncoder.encode(session.userId, Charsets.UTF_8.name())}" +
                "&is_active=eq.true" +
                "&order=updated_at.desc.nullslast,created_at.desc.nullslast" +
                "&limit=1",
        )
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        connection.doInput = true
        connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
        connection.setRequestProperty("Accept", "application/json")

        // Reading responseCode sends the request. On error statuses the body sits in errorStream
        // rather than inputStream, so the stream is chosen by the status code.
        val responseCode = connection.responseCode
        val responseText = readAll(
            if (responseCode in 200..299) connection.inputStream else connection.errorStream,
        )
        connection.disconnect()

        // The server's error body becomes the exception message, and a fixed text is used only
        // when that body is empty.
        if (responseCode !in 200..299) {
            throw SupabaseSubscriptionException(
                responseText.ifBlank { "No se pudo leer el metodo de pago." },
            )
        }

        // A blank or unparsable body is treated as an empty array, so it yields null instead of an
        // exception.
        val rows = runCatching { JSONArray(responseText.ifBlank { "[]" }) }.getOrElse { JSONArray() }
        val row = rows.optJSONObject(0) ?: return@withContext null
        row.toPaymentMethodRecord()
    }

    suspend fun upsertPaymentProfile(
        session: AuthSession,
        firstName: String,
        lastName: String,
        phoneLast3: String,
        walletAddress: String,
    ): RemotePaymentMethodRecord = withContext(Dispatchers.IO) {
        // on_conflict=user_id, combined with the merge-duplicates Prefer header, turns a second
        // save for the same user into an update of that user's row.
        val url = URL("https://app-backend.example/rest/v1/payment_methods?on_conflict=user_id")
        val body = JSONObject().apply {
            put("user_id", session.userId)
            // The method type is always sent as YAPE with is_active true. Names and phone digits
            // are trimmed, and the wallet address is normalized first.
            put("method_type", PaymentMethodType.YAPE.wireValue)
            put("first_name", firstName.trim())
            put("last_name", lastName.trim())
            put("phone_last3", phoneLast3.trim())
            put("wallet_address", CryptoUsdtConfig.normalizeWalletAddress(walletAddress))
            put("is_active", true)
        }.toString()

        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        connection.doInput = true
        connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
        connection.setRequestProperty("Accept", "application/json")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Prefer", "resolution=merge-duplicates,return=representation")
        // The body must be written and the stream closed before responseCode is read below.
        connection.outputStream.use { stream -> stream.write(body.toByteArray(Charsets.UTF_8)) }

        val responseCode = connection.responseCode
        val responseText = readAll(
            if (responseCode in 200..299) connection.inputStream else connection.errorStream,
        )
        connection.disconnect()

        if (responseCode !in 200..299) {
            throw SupabaseSubscriptionException(
                responseText.ifBlank { "No se pudo guardar el metodo de pago." },
            )
        }

        val rows = runCatching { JSONArray(responseText.ifBlank { "[]" }) }.getOrElse { JSONArray() }
        // return=representation asks the server to echo the stored row, so an empty result means
        // the save cannot be confirmed.
        val row = rows.optJSONObject(0)
            ?: throw SupabaseSubscriptionException("No se pudo confirmar el metodo de pago guardado.")
        row.toPaymentMethodRecord()
    }

    /**
     * optString gives an empty string for missing keys, so absent text fields become "" and a
     * missing updated_at becomes null.
     */
    private fun JSONObject.toPaymentMethodRecord(): RemotePaymentMethodRecord =
        RemotePaymentMethodRecord(
            id = optString("id"),
            methodType = optString("method_type").toPaymentMethodType(),
            firstName = optString("first_name"),
            lastName = optString("last_name"),
            phoneLast3 = optString("phone_last3"),
            walletAddress = optString("wallet_address"),
            updatedAtMillis = optString("updated_at").parseIsoMillis(),
        )

    // Unknown or missing wire values fall back to YAPE.
    private fun String.toPaymentMethodType(): PaymentMethodType =
        PaymentMethodType.entries.firstOrNull { it.wireValue == trim().lowercase() } ?: PaymentMethodType.YAPE

    /**
     * Strings that Instant.parse rejects yield null instead of throwing.
     */
    private fun String.parseIsoMillis(): Long? {
        if (isBlank()) return null
        return runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()
    }

    private fun readAll(stream: InputStream?): String {
        // errorStream can be null, and the resulting empty text makes callers use their fallback
        // message.
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
