/*
 * Posts a user's idea as a JSON row to a Supabase REST table, enforcing a length limit and a
 * cooldown stored in SharedPreferences. submitIdea validates and checks the cooldown before any
 * network call, then posts, and records the send time only after a 2xx reply. getRemainingMillis
 * reads that stored time back. Every outcome, including network failures and error replies, is
 * returned as an IdeaSubmitResult rather than thrown.
 */
package com.example.noti.reports

import android.content.Context
import android.os.Build
import com.example.noti.auth.AuthSession
import com.example.noti.debug.RemoteDebugLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SupabaseIdeasApi {

    /**
     * Compared against the trimmed text, so leading and trailing whitespace does not count toward
     * the limit.
     */
    const val MESSAGE_MAX_LENGTH = 500
    private const val SUPABASE_URL = "https://ideas-backend.example"
    private const val SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    private const val IDEAS_TABLE = "ideas"
    private const val PREFS_NAME = "noti_ideas"
    private const val KEY_LAST_IDEA_AT = "last_idea_at"
    /**
     * 5 × 60 × 1000 = 300000 ms between successful submissions.
     */
    private const val IDEA_COOLDOWN_MILLIS = 5 * 60 * 1000L

    suspend fun submitIdea(
        context: Context,
        session: AuthSession?,
        message: String
    ): IdeaSubmitResult = withContext(Dispatchers.IO) {
        // Trimming first means a whitespace-only message is rejected as blank.
        val cleaned = message.trim()
        if (cleaned.isBlank()) {
            return@withContext IdeaSubmitResult(false, "Escribe una idea antes de enviarla.")
        }
        if (cleaned.length > MESSAGE_MAX_LENGTH) {
            return@withContext IdeaSubmitResult(false, "La idea supera el limite de $MESSAGE_MAX_LENGTH caracteres.")
        }
        // Checked before any network work. For example, 90000 ms left produces the message "Espera
        // 1 min 30 s ...".
        val remaining = getRemainingMillis(context)
        if (remaining > 0L) {
            return@withContext IdeaSubmitResult(false, "Espera ${formatRemaining(remaining)} antes de enviar otra idea.")
        }

        // Only the first 8 characters of the user id reach the log, or "anon" without a session.
        val origin = session?.userId?.let(::shortId) ?: "anon"
        RemoteDebugLogger.db("submitIdea user=$origin chars=${cleaned.length}")
        val body = JSONObject().apply {
            put("message", cleaned)
            // Missing session fields are sent as empty strings, not omitted from the JSON.
            put("user_email", session?.email ?: "")
            put("user_display_name", session?.displayName ?: "")
            put("origin_user_id", session?.userId ?: "")
            put("source", "android_noti")
            put("app_version", resolveVersionName(context))
            put("device_brand", Build.BRAND ?: "")
            put("device_model", Build.MODEL ?: "")
            put("sdk_int", Build.VERSION.SDK_INT)
        }.toString()

        val connection = (URL("$SUPABASE_URL/rest/v1/$IDEAS_TABLE").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer ${resolveAuthToken(session)}")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Asks the server not to return the inserted row, so nothing is read on success.
            setRequestProperty("Prefer", "return=minimal")
        }
        try {
            // The body must be fully written before responseCode, which completes the request.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            RemoteDebugLogger.db("POST ideas code=$code")
            if (code !in 200..299) {
                // Some error responses have no error stream, so the input stream is tried before
                // falling back to an empty text, also when opening it throws, as it does on 4xx/5xx.
                val errorText = (connection.errorStream ?: runCatching { connection.inputStream }.getOrNull())
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                RemoteDebugLogger.error("POST ideas fallo code=$code body=${errorText.take(180)}")
                // The server's error text becomes the exception message, which the catch below
                // turns into the user-facing result message.
                throw IllegalStateException(errorText.ifBlank { "Supabase respondio HTTP $code." })
            }
            // The cooldown starts only after a confirmed 2xx, so failed posts never block a retry.
            markIdeaSent(context)
            val who = session?.userId?.let(::shortId) ?: "anon"
            RemoteDebugLogger.bump("db", "ideas_created", "Idea creada user=$who")
            IdeaSubmitResult(true, "Idea enviada correctamente. Gracias por aportar a la mejora de Acme.")
        } catch (throwable: Throwable) {
            RemoteDebugLogger.error("submitIdea fallo: ${throwable.message}", throwable)
            IdeaSubmitResult(false, throwable.message ?: "No se pudo enviar la idea.")
        } finally {
            // Runs on every path, including early failures while writing the body.
            connection.disconnect()
        }
    }

    // Time left before another idea may be sent; zero when the cooldown has passed.
    fun getRemainingMillis(
        context: Context,
        nowMillis: Long = System.currentTimeMillis()
    ): Long {
        // Defaults to 0 when nothing has been sent yet, which makes the difference below negative
        // and clamps it to zero.
        val lastAt = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_IDEA_AT, 0L)
        // Example: lastAt=1000000 and now=1120000 give 1000000+300000−1120000 = 180000 ms left.
        return (lastAt + IDEA_COOLDOWN_MILLIS - nowMillis).coerceAtLeast(0L)
    }

    private fun markIdeaSent(context: Context) {
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so the
        // next getRemainingMillis call sees it.
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_IDEA_AT, System.currentTimeMillis())
            .apply()
    }

    private fun resolveVersionName(context: Context): String {
        return try {
            // versionName may be null; that case and any lookup failure both yield an empty
            // string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    // Anonymous requests authenticate with the publishable key.
    private fun resolveAuthToken(session: AuthSession?): String {
        // A blank token is treated like a missing one.
        return session?.accessToken?.takeIf { it.isNotBlank() } ?: SUPABASE_PUBLISHABLE_KEY
    }

    internal fun formatRemaining(remainingMillis: Long): String {
        // Integer division truncates: 61999 ms becomes 61 s, formatted as "1 min 01 s", and 59500
        // ms becomes "59 s".
        val totalSeconds = (remainingMillis / 1000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return if (minutes > 0L) {
            "$minutes min ${seconds.toString().padStart(2, '0')} s"
        } else {
            "$seconds s"
        }
    }

    /**
     * A blank id maps to "-".
     */
    private fun shortId(value: String): String = value.take(8).ifBlank { "-" }
}
