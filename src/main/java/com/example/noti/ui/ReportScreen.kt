/*
 * Lets the user write a report, attach one image that SupabaseReportsApi prepares first, and send
 * both after refreshing the session through AuthStore. Four state values drive the screen. While
 * preparing or sending is set, the pick and send buttons are disabled. feedback holds the last
 * outcome as a success flag and a text, and remainingMillis holds the cooldown that FeedbackStatus
 * prints. FeedbackIntroCard and FeedbackStatus are internal and take all their text as parameters.
 */
package com.example.noti.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.noti.auth.AuthStore
import com.example.noti.reports.PreparedReportImage
import com.example.noti.reports.SupabaseReportsApi
import kotlinx.coroutines.launch

/**
 * A text report with one optional image, sent through SupabaseReportsApi; the api checks the text
 * and the cooldown, and its message is shown as it comes.
 */
@Composable
fun ReportScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<PreparedReportImage?>(null) }
    var preparing by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // The first value says whether the outcome was good (green text) and the second holds the
    // message. It stays null until the first pick, removal or send.
    var feedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Read once when the screen is first composed and again only after each send attempt. Nothing
    // here counts it down between those reads.
    var remainingMillis by remember { mutableLongStateOf(SupabaseReportsApi.getRemainingMillis(context)) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so both buttons are disabled at once while the image is
        // processed.
        preparing = true
        scope.launch {
            // Any exception from preparing shows its own message, or the fallback when it has
            // none. The old image is kept on failure.
            runCatching { SupabaseReportsApi.prepareImage(context, uri) }
                .onSuccess { image = it; feedback = true to "Imagen lista para enviar." }
                .onFailure { feedback = false to (it.message ?: "No se pudo procesar la imagen.") }
            // Reset after success and failure alike, so the buttons come back either way.
            preparing = false
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        FeedbackIntroCard(
            title = "Reportes",
            subtitle = "Tu feedback es clave para seguir mejorando la app.",
            description = "Puedes enviar texto y una imagen. Tus reportes nos ayudan a pulir la app mucho más rápido.",
            chips = listOf("500 caracteres", "1 imagen", "Cada 5 min")
        )
        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                NotificationEyebrow("Formulario")
                NotificationSectionTitle("Cuéntanos qué pasó")
                Text(
                    appText("Describe el fallo, adjunta una captura si ayuda y envíalo directamente desde aquí."),
                    color = NotificationPanelMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appText("Describe el problema")) },
                    minLines = 4,
                    colors = notiOutlinedTextFieldColors()
                )
                NotificationSectionTitle("Imagen opcional")
                Text(
                    appText("Acepta una sola imagen. La app la comprime automáticamente y limita el peso final."),
                    color = NotificationPanelMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = { picker.launch("image/*") }, enabled = !preparing && !sending) {
                        Text(appText(if (preparing) "Procesando..." else "Elegir imagen"))
                    }
                    if (image != null) {
                        // Only drops the local image and reports that as a success.
                        OutlinedButton(onClick = { image = null; feedback = true to "Imagen eliminada del reporte." }, enabled = !sending) {
                            Text(appText("Quitar"))
                        }
                    }
                }
                image?.let { prepared ->
                    Image(
                        bitmap = prepared.previewBitmap.asImageBitmap(),
                        contentDescription = prepared.fileName,
                        modifier = Modifier.height(140.dp)
                    )
                    // Shows the size after preparation, rounded up to whole KB by formatKilobytes.
                    NotificationValueChip(appText("Peso final: %s", formatKilobytes(prepared.sizeBytes)))
                }
                Button(
                    onClick = {
                        sending = true
                        scope.launch {
                            // A failed refresh is treated like no session: submitReport is skipped
                            // and result stays null.
                            val session = runCatching { AuthStore.refreshIfNeeded() }.getOrNull()
                            val result = if (session == null) null else SupabaseReportsApi.submitReport(context, session, message, image)
                            // The flag is true only when the api reports success. With a null
                            // result the text is the session fallback and the flag is false, so it
                            // shows in the error color.
                            feedback = (result?.success == true) to (result?.message ?: "No se pudo validar tu sesión para enviar el reporte.")
                            // Text and image are cleared only on success, so a failed send can be
                            // retried as it is.
                            if (result?.success == true) {
                                message = ""
                                image = null
                            }
                            // Refreshed after every attempt, even one stopped by the session
                            // check, so the cooldown line reflects what the api holds after the
                            // send.
                            remainingMillis = SupabaseReportsApi.getRemainingMillis(context)
                            sending = false
                        }
                    },
                    enabled = !sending && !preparing,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(appText(if (sending) "Enviando..." else "Enviar reporte"))
                }
                // The %s in the text receives formatRemaining applied to remainingMillis.
                FeedbackStatus(feedback, remainingMillis, "Podrás enviar otro reporte en %s", SupabaseReportsApi::formatRemaining)
            }
        }
    }
}

/**
 * Rounds up to whole kilobytes: 1 byte gives 1 KB, 1024 gives 1 KB, 1025 gives 2 KB and 0 gives 0
 * KB.
 */
private fun formatKilobytes(bytes: Int): String = "${(bytes + 1023) / 1024} KB"

/** The header card of the Reports and Ideas screens: title, a line on why, and the limits as chips. */
@Composable
internal fun FeedbackIntroCard(title: String, subtitle: String, description: String, chips: List<String>) {
    NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Title, subtitle and description go through appText here, so callers pass the
            // untranslated text.
            Text(appText(title), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(appText(subtitle), color = Color.White, style = MaterialTheme.typography.titleSmall)
            Text(appText(description), color = NotificationPanelMuted, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chips.forEach { NotificationValueChip(it) }
            }
        }
    }
}

/** The api's last answer (green when it succeeded) and, during the cooldown, the time left. */
@Composable
internal fun FeedbackStatus(
    feedback: Pair<Boolean, String>?,
    remainingMillis: Long,
    cooldownText: String,
    formatRemaining: (Long) -> String
) {
    // Destructures the pair: the flag picks the success color or the theme's error color.
    feedback?.let { (success, text) ->
        Text(
            appText(text),
            color = if (success) NotificationPanelSuccess else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // Shown only while the cooldown is above zero. cooldownText needs a %s for the formatted time,
    // because appText fills it with the result of formatRemaining.
    if (remainingMillis > 0L) {
        Text(appText(cooldownText, formatRemaining(remainingMillis)), color = NotificationPanelMuted, style = MaterialTheme.typography.labelMedium)
    }
}
