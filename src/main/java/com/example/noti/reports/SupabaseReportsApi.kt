/*
 * Turns an image the user picked into a JPEG that fits a byte cap, and sends a text report with
 * that image, if there is one, to Supabase storage and a REST table. prepareImage reads the
 * content URI and passes the bytes through decodeSampledBitmap, scaleBitmapIfNeeded and
 * compressToTargetSize to build a PreparedReportImage. submitReport takes that result, checks the
 * message and the cooldown, uploads the image with uploadImage, and then inserts the report row.
 * The only state shared between calls is a last-sent timestamp in SharedPreferences:
 * markReportSent writes it and getRemainingMillis reads it.
 */
package com.example.noti.reports

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.example.noti.auth.AuthSession
import com.example.noti.debug.RemoteDebugLogger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SupabaseReportsApi {
    private const val SUPABASE_URL = "https://reports-project.example"
    private const val SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
    private const val REPORTS_TABLE = "reports"
    private const val REPORTS_BUCKET = "reportesimagen"
    private const val PREFS_NAME = "noti_reports"
    private const val KEY_LAST_REPORT_AT = "last_report_at"

    const val MESSAGE_MAX_LENGTH = 500
    /**
     * 450 * 1024 = 460,800 bytes. When even the lowest quality tried is larger than this,
     * compressToTargetSize returns null and prepareImage fails.
     */
    const val IMAGE_MAX_BYTES = 450 * 1024
    private const val IMAGE_MAX_DIMENSION = 1440
    private const val REPORT_COOLDOWN_MILLIS = 5 * 60 * 1000L

    /**
     * Throws IllegalStateException through error() when the stream cannot be opened, the bytes
     * cannot be decoded or no quality fits the cap, so callers must catch it. The result is always
     * JPEG, fileName may be null, and previewBitmap is the same scaled bitmap that was compressed.
     */
    suspend fun prepareImage(context: Context, imageUri: Uri): PreparedReportImage {
        return withContext(Dispatchers.IO) {
            val originalBytes = context.contentResolver.openInputStream(imageUri)?.use { input ->
                input.readBytes()
            } ?: error("No se pudo leer la imagen seleccionada.")

            val sampledBitmap = decodeSampledBitmap(originalBytes)
                ?: error("No se pudo procesar la imagen.")
            val scaledBitmap = scaleBitmapIfNeeded(sampledBitmap)
            val compressedBytes = compressToTargetSize(scaledBitmap)
                ?: error("La imagen sigue siendo muy pesada. Usa una captura mas liviana.")

            PreparedReportImage(
                bytes = compressedBytes,
                mimeType = "image/jpeg",
                sizeBytes = compressedBytes.size,
                fileName = resolveFileName(context, imageUri),
                extension = "jpg",
                previewBitmap = scaledBitmap
            )
        }
    }

    /**
     * Validation and cooldown failures return early, before any network call. Errors inside the
     * try below become a failed result whose message is the exception text.
     */
    suspend fun submitReport(
        context: Context,
        session: AuthSession?,
        message: String,
        preparedImage: PreparedReportImage?
    ): ReportSubmitResult = withContext(Dispatchers.IO) {
        // The length check counts the trimmed text, so 505 characters that include 10 characters
        // of surrounding whitespace still pass.
        val normalizedMessage = message.trim()
        if (normalizedMessage.isBlank()) {
            return@withContext ReportSubmitResult(
                success = false,
                message = "Escribe un reporte antes de enviarlo."
            )
        }
        if (normalizedMessage.length > MESSAGE_MAX_LENGTH) {
            return@withContext ReportSubmitResult(
                success = false,
                message = "El reporte supera el limite de $MESSAGE_MAX_LENGTH caracteres."
            )
        }

        val cooldownRemaining = getRemainingMillis(context)
        if (cooldownRemaining > 0L) {
            return@withContext ReportSubmitResult(
                success = false,
                message = "Espera ${formatRemaining(cooldownRemaining)} antes de enviar otro reporte."
            )
        }

        // Only the first 8 characters of the user id go to the debug log.
        val uid = session?.userId?.let(::shortId) ?: "anon"
        RemoteDebugLogger.db(
            "submitReport user=$uid hasImage=${preparedImage != null} chars=${normalizedMessage.length}"
        )
        // Runs before the try block, so an exception from uploadImage reaches the caller instead
        // of becoming a ReportSubmitResult. With no image, both values are null.
        val imagePath = preparedImage?.let { uploadImage(it, session) }
        val imagePublicUrl = imagePath?.let(::buildPublicUrl)

        // JSONObject.put with a null value removes the key, so image_path and image_public_url are
        // left out of the body when there is no image.
        val body = JSONObject().apply {
            put("message", normalizedMessage)
            // Missing session fields are sent as empty strings, not null.
            put("user_email", session?.email.orEmpty())
            put("user_display_name", session?.displayName.orEmpty())
            put("origin_user_id", session?.userId.orEmpty())
            put("source", "android_noti")
            put("app_version", resolveVersionName(context))
            put("device_brand", Build.BRAND ?: "")
            put("device_model", Build.MODEL ?: "")
            put("sdk_int", Build.VERSION.SDK_INT)
            put("image_path", imagePath)
            put("image_public_url", imagePublicUrl)
        }.toString()

        val connection = (URL("$SUPABASE_URL/rest/v1/$REPORTS_TABLE").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            // Uses the session access token, or the publishable key when there is no session or
            // the token is blank.
            setRequestProperty("Authorization", "Bearer ${resolveAuthToken(session)}")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // return=minimal asks for no row in the response, so only the status code is read on
            // success.
            setRequestProperty("Prefer", "return=minimal")
        }

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            RemoteDebugLogger.db("POST reports code=$code")
            if (code !in 200..299) {
                // Some error responses have no errorStream, so this falls back to inputStream, or
                // to no text when opening that throws, as on 4xx/5xx. A blank body is replaced by a
                // message carrying the HTTP code.
                val errorText = (connection.errorStream ?: runCatching { connection.inputStream }.getOrNull())
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                RemoteDebugLogger.error("POST reports fallo code=$code body=${errorText.take(180)}")
                // This is thrown inside the try, so the catch below turns the server's error text
                // into the message shown to the user.
                error(errorText.takeIf { it.isNotBlank() } ?: "Supabase respondio HTTP $code.")
            }

            // The cooldown starts only after a 2xx response, so failed attempts do not block a
            // retry.
            markReportSent(context)
            val originId = session?.userId?.let(::shortId) ?: "anon"
            RemoteDebugLogger.bump(
                "db",
                "reports_created",
                "Reporte creado user=$originId image=${imagePath != null}"
            )
            ReportSubmitResult(
                success = true,
                message = "Reporte enviado correctamente. Gracias por ayudarnos a mejorar. Por cada reporte verificado recibir\u00e1s una extensi\u00f3n de tiempo en cualquier compra del plan Pro."
            )
        } catch (error: Throwable) {
            RemoteDebugLogger.error("submitReport fallo: ${error.message}", error)
            ReportSubmitResult(
                success = false,
                message = error.message ?: "No se pudo enviar el reporte."
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The stored value defaults to 0, so with no earlier report the result is 0. Example: sent at
     * 1,000,000 and now 1,120,000 gives 1,000,000 + 300,000 - 1,120,000 = 180,000 ms left.
     */
    fun getRemainingMillis(context: Context, nowMillis: Long = System.currentTimeMillis()): Long {
        val lastSentAt = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_REPORT_AT, 0L)
        return (lastSentAt + REPORT_COOLDOWN_MILLIS - nowMillis).coerceAtLeast(0L)
    }

    /**
     * Returns the object path inside the bucket, and throws when the status is not 2xx.
     */
    @Throws(IOException::class)
    private fun uploadImage(image: PreparedReportImage, session: AuthSession?): String {
        val folder = session?.userId
            ?.takeIf { it.isNotBlank() }
            ?: session?.email
                ?.lowercase(Locale.US)
                ?.replace(Regex("[^a-z0-9]+"), "-")
                ?.trim('-')
            ?: "anon"
        // The millisecond timestamp and a random UUID keep paths distinct. Because x-upsert is
        // false, an existing object is not overwritten.
        val imagePath = "reports/$folder/${System.currentTimeMillis()}-${UUID.randomUUID()}.${image.extension}"
        val connection = (URL("$SUPABASE_URL/storage/v1/object/$REPORTS_BUCKET/$imagePath").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer ${resolveAuthToken(session)}")
            setRequestProperty("Content-Type", image.mimeType)
            setRequestProperty("x-upsert", "false")
        }

        try {
            connection.outputStream.use { output ->
                output.write(image.bytes)
            }

            val code = connection.responseCode
            val uid = session?.userId?.let(::shortId) ?: "anon"
            RemoteDebugLogger.db("POST storage reportesimagen code=$code bytes=${image.sizeBytes} user=$uid")
            if (code !in 200..299) {
                val errorText = (connection.errorStream ?: runCatching { connection.inputStream }.getOrNull())
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                RemoteDebugLogger.error(
                    "POST storage reportesimagen fallo code=$code body=${errorText.take(180)}"
                )
                error(errorText.takeIf { it.isNotBlank() } ?: "No se pudo subir la imagen. HTTP $code.")
            }

            RemoteDebugLogger.bump("db", "report_images_uploaded", "Imagen subida path=${imagePath.takeLast(36)}")
            return imagePath
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds the public-object URL from the path only, and makes no request to check that it
     * resolves.
     */
    private fun buildPublicUrl(objectPath: String): String {
        return "$SUPABASE_URL/storage/v1/object/public/$REPORTS_BUCKET/$objectPath"
    }

    /**
     * apply() writes to disk in the background, but the in-memory value is visible to
     * getRemainingMillis at once.
     */
    private fun markReportSent(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_REPORT_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns null when the query fails, returns no cursor or has no rows.
     */
    private fun resolveFileName(context: Context, imageUri: Uri): String? {
        return runCatching {
            context.contentResolver.query(imageUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        }.getOrNull()
    }

    /**
     * The first decode reads only the dimensions. Example: 6000x4000 needs sampleSize 4, giving
     * about 1500x1000. When the bounds cannot be read, outWidth is -1, the loop never runs and the
     * full decode returns null.
     */
    private fun decodeSampledBitmap(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

        // Halve until both sides fit within twice the target dimension.
        var sampleSize = 1
        val width = bounds.outWidth
        val height = bounds.outHeight
        while (width / sampleSize > IMAGE_MAX_DIMENSION * 2 || height / sampleSize > IMAGE_MAX_DIMENSION * 2) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = maxOf(1, sampleSize)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
    }

    /**
     * Example: 1500x1000 uses scale 1440/1500 = 0.96 and becomes 1440x960. coerceAtLeast(1) stops
     * very thin images from rounding to zero pixels.
     */
    private fun scaleBitmapIfNeeded(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val largestSide = maxOf(width, height)
        if (largestSide <= IMAGE_MAX_DIMENSION) return bitmap

        val scale = IMAGE_MAX_DIMENSION.toFloat() / largestSide.toFloat()
        val targetWidth = (width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    /**
     * Tries each quality from high to low with a new buffer and returns the first result within
     * IMAGE_MAX_BYTES. It returns null when quality 50 is still too large.
     */
    private fun compressToTargetSize(bitmap: Bitmap): ByteArray? {
        val qualities = listOf(90, 80, 70, 60, 50)
        qualities.forEach { quality ->
            val buffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
            val bytes = buffer.toByteArray()
            if (bytes.size <= IMAGE_MAX_BYTES) {
                return bytes
            }
        }
        return null
    }

    /**
     * Falls back to an empty string when the lookup throws or versionName is null.
     */
    private fun resolveVersionName(context: Context): String {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
    }

    /**
     * Example: 185,000 ms is 185 s, which gives "3 min 05 s", and 42,000 ms gives "42 s". Negative
     * input is shown as "0 s".
     */
    internal fun formatRemaining(remainingMillis: Long): String {
        val totalSeconds = (remainingMillis / 1000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return if (minutes > 0L) {
            "${minutes} min ${seconds.toString().padStart(2, '0')} s"
        } else {
            "${seconds} s"
        }
    }

    private fun resolveAuthToken(session: AuthSession?): String {
        return session?.accessToken
            ?.takeIf { it.isNotBlank() }
            ?: SUPABASE_PUBLISHABLE_KEY
    }

    /**
     * Keeps the first 8 characters for logs, and a blank id becomes "-".
     */
    private fun shortId(value: String): String = value.take(8).ifBlank { "-" }
}
