/*
 * Wraps the Supabase Auth REST endpoints in suspend functions. Each one switches to Dispatchers.IO
 * and exchanges JSON over HttpURLConnection through requestJson. Sign-in, sign-up and refresh
 * authenticate with the publishable key. Profile and password updates send the current session's
 * access token. Any non-2xx status becomes a SupabaseAuthException carrying the text picked by
 * extractErrorMessage. Token payloads are turned into AuthSession by buildSession, which rejects
 * responses without both tokens and a positive lifetime.
 */
package com.example.noti.auth

import java.io.BufferedReader
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object SupabaseAuthApi {
    /**
     * The connect timeout bounds opening the connection, and the read timeout bounds each wait for
     * response data. A timeout surfaces as an IOException, not as a SupabaseAuthException.
     */
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 20_000

    /**
     * The caller gets either a complete session or an exception: a 2xx body without usable tokens
     * also throws. A 2xx body that is not JSON throws JSONException.
     */
    suspend fun signInWithPassword(email: String, password: String): AuthSession = withContext(Dispatchers.IO) {
        val url = URL("https://project-ref.example/auth/v1/token?grant_type=password")
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)

        val (code, body) = postJson(url, payload)
        if (code !in 200..299) {
            throw SupabaseAuthException(extractErrorMessage(body))
        }
        sessionFromTokenResponse(JSONObject(body)) ?: throw SupabaseAuthException("Respuesta inesperada de Supabase.")
    }

    suspend fun signUpWithPassword(
        email: String,
        password: String,
        displayName: String?,
    ): AuthSession? = withContext(Dispatchers.IO) {
        val url = URL("https://project-ref.example/auth/v1/signup")
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)
        // A blank or null name is left out entirely. Otherwise the trimmed value goes under
        // "data", which displayNameFromUser later reads back from user_metadata.
        if (!displayName.isNullOrBlank()) {
            payload.put(
                "data",
                JSONObject().put("display_name", displayName.trim()),
            )
        }

        val (code, body) = postJson(url, payload)
        if (code !in 200..299) {
            throw SupabaseAuthException(extractErrorMessage(body))
        }

        val root = JSONObject(body)
        // Two response shapes carry a session: tokens at the top level, or a nested "session"
        // object next to "user". Any other 2xx body yields null, so callers must handle a sign-up
        // that succeeded without a session.
        when {
            root.has("access_token") -> sessionFromTokenResponse(root)
            root.has("session") && !root.isNull("session") -> sessionFromSignupSession(
                root.getJSONObject("session"),
                root.optJSONObject("user"),
            )
            else -> null
        }
    }

    suspend fun refreshSession(refreshToken: String): AuthSession = withContext(Dispatchers.IO) {
        val url = URL("https://project-ref.example/auth/v1/token?grant_type=refresh_token")
        val payload = JSONObject().put("refresh_token", refreshToken)

        val (code, body) = postJson(url, payload)
        if (code !in 200..299) {
            throw SupabaseAuthException(extractErrorMessage(body))
        }
        sessionFromTokenResponse(JSONObject(body)) ?: throw SupabaseAuthException("Respuesta inesperada de Supabase.")
    }

    /**
     * The tokens and expiry are copied from the given session unchanged. Only the user id, email
     * and name come from the response, and each falls back to the old value when blank. If the
     * response has no metadata name, the trimmed input is used instead.
     */
    suspend fun updateDisplayName(session: AuthSession, displayName: String): AuthSession =
        withContext(Dispatchers.IO) {
            val url = URL("https://project-ref.example/auth/v1/user")
            val payload = JSONObject()
                .put("data", JSONObject().put("display_name", displayName.trim()))

            val (code, body) = requestJson("PUT", url, payload, session.accessToken)
            if (code !in 200..299) {
                throw SupabaseAuthException(extractErrorMessage(body))
            }
            val json = JSONObject(body)
            AuthSession(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                expiresAtMillis = session.expiresAtMillis,
                userId = json.optString("id").takeIf { it.isNotBlank() } ?: session.userId,
                email = json.optString("email").takeIf { it.isNotBlank() } ?: session.email,
                displayName = displayNameFromUser(json).ifBlank { displayName.trim() },
            )
        }

    /**
     * A successful response body is ignored, and the caller's session stays valid as is.
     */
    suspend fun updatePassword(session: AuthSession, password: String) {
        withContext(Dispatchers.IO) {
            val url = URL("https://project-ref.example/auth/v1/user")
            val payload = JSONObject().put("password", password)
            val (code, body) = requestJson("PUT", url, payload, session.accessToken)
            if (code !in 200..299) {
                throw SupabaseAuthException(extractErrorMessage(body))
            }
        }
    }

    // Requests without a user session authenticate with the publishable key.
    private fun postJson(url: URL, payload: JSONObject): Pair<Int, String> {
        return requestJson("POST", url, payload, SupabaseConfig.PUBLISHABLE_KEY)
    }

    private fun requestJson(
        method: String,
        url: URL,
        payload: JSONObject,
        bearerToken: String,
    ): Pair<Int, String> {
        // doOutput must be true before outputStream can be written. The apikey header is always
        // the publishable key, while Authorization varies with the caller.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            doInput = true
            doOutput = true
            setRequestProperty("apikey", SupabaseConfig.PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer $bearerToken")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }

        try {
            connection.outputStream.use { stream ->
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the exchange. Error statuses are read from
            // errorStream because inputStream throws for them.
            val code = connection.responseCode
            val body = readAll(if (code in 200..299) connection.inputStream else connection.errorStream)
            return code to body
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    private fun readAll(stream: InputStream?): String {
        // errorStream can be null when the server sends no body. The empty result then becomes the
        // generic message in extractErrorMessage.
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
    }

    /**
     * Fields are tried in this order: error_description, msg, message, error, then the raw body.
     * For example, {"error":"invalid_grant","error_description":"Invalid login credentials"}
     * yields "Invalid login credentials". A body that is not JSON is returned verbatim.
     */
    private fun extractErrorMessage(body: String): String {
        if (body.isBlank()) return "Error desconocido."
        return try {
            val json = JSONObject(body)
            json.optString("error_description")
                .ifBlank { json.optString("msg") }
                .ifBlank { json.optString("message") }
                .ifBlank { json.optString("error") }
                .ifBlank { body }
        } catch (e: Exception) {
            body
        }
    }

    private fun sessionFromTokenResponse(root: JSONObject): AuthSession? {
        return buildSession(root, root.optJSONObject("user"))
    }

    private fun sessionFromSignupSession(sessionJson: JSONObject, user: JSONObject?): AuthSession? {
        return buildSession(sessionJson, user)
    }

    private fun buildSession(sessionJson: JSONObject, userJson: JSONObject?): AuthSession? {
        // A missing token or a non-positive expires_in returns null rather than a partial session.
        // A missing expires_in defaults to -1, which also fails the check.
        val accessToken = sessionJson.optString("access_token").takeIf { it.isNotBlank() } ?: return null
        val refreshToken = sessionJson.optString("refresh_token").takeIf { it.isNotBlank() } ?: return null
        val expiresIn = sessionJson.optLong("expires_in", -1L)
        if (expiresIn <= 0) return null

        // A missing user object leaves the id and email as empty strings instead of failing.
        val userId = userJson?.optString("id")?.takeIf { it.isNotBlank() } ?: ""
        val email = userJson?.optString("email")?.takeIf { it.isNotBlank() } ?: ""
        val displayName = displayNameFromUser(userJson)

        // Expiry is an absolute local-clock time taken at parse time. For example, expires_in 3600
        // gives now plus 3,600,000 ms.
        return AuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtMillis = System.currentTimeMillis() + (expiresIn * 1000L),
            userId = userId,
            email = email,
            displayName = displayName,
        )
    }

    /**
     * Metadata keys are tried in this order: display_name, full_name, name. The result is an empty
     * string when none is set or the user is null.
     */
    private fun displayNameFromUser(user: JSONObject?): String {
        val meta = user?.optJSONObject("user_metadata")
        return meta?.optString("display_name")?.takeIf { it.isNotBlank() }
            ?: meta?.optString("full_name")?.takeIf { it.isNotBlank() }
            ?: meta?.optString("name")?.takeIf { it.isNotBlank() }
            ?: ""
    }
}
