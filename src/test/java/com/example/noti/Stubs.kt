package com.example.noti

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tests' access to the stand-ins of stubs/ (started by stubs/run) through their control API. The
 * app itself is only ever reached through its own classes.
 */
object Stubs {
    private const val CONTROL = "https://backend-project.example/_stub"

    /**
     * Returns the response body, or an empty string when there is none; any status of 400 or more
     * throws with the method, path, code and body.
     */
    private fun call(method: String, path: String, body: Any? = null): String {
        val connection = URL("$CONTROL/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        // For status 400 and above, HttpURLConnection throws from inputStream, so the body is read
        // from errorStream instead.
        val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        check(code < 400) { "$method /_stub/$path: $code $text" }
        return text
    }

    /** Lists a table's rows, e.g. rows("reports", "user_email=eq.a@b.example"). */
    fun rows(table: String, filters: String = ""): JSONArray = JSONArray(call("GET", "rows/$table?$filters"))

    /** Writes rows; a row with a user_id is also pushed to that user's realtime channel. */
    fun insert(table: String, row: JSONObject): JSONArray = JSONArray(call("POST", "rows/$table", row))

    /** Changes the rows that match, e.g. update("app_access_flags", "", JSONObject("{\"beta_enabled\":true}")). */
    fun update(table: String, filters: String, changes: JSONObject): JSONArray = JSONArray(call("PATCH", "rows/$table?$filters", changes))

    /**
     * Returns every post recorded by the webhook stub, from all tests; callers filter by path.
     */
    fun webhookPosts(): JSONArray = JSONArray(URL("https://webhook.example/_stub/webhook").readText())

    /**
     * Says something in a chat as soon as the app listens there (retrying until a listener got it);
     * fields as POST /_stub/say takes them (platform, channel, user, text, kind, bits, gift, count).
     */
    fun say(vararg fields: Pair<String, Any>) {
        val body = JSONObject(fields.toMap())
        // Up to 100 tries 100 ms apart (about 10 s) before failing.
        repeat(100) {
            if (JSONObject(call("POST", "say", body)).optInt("delivered") > 0) return
            Thread.sleep(100)
        }
        error("nobody listens in $body")
    }

    /** An active PRO subscription for the user, the only way a test makes someone Pro. */
    fun makePro(userId: String) {
        // Ends 86400 s (one day) from now, so it stays active for the whole test.
        insert("user_subscriptions", JSONObject(mapOf("user_id" to userId, "tier" to "pro", "duration" to "1_month", "status" to "active", "ends_at" to java.time.Instant.now().plusSeconds(86400).toString())))
    }
}
