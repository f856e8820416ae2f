/*
 * Lets the user type an idea and send it, then shows whether it went through and how long until
 * another can be sent. The button disables itself, refreshes the session through AuthStore, and
 * passes the session and text to SupabaseIdeasApi.submitIdea inside a coroutine tied to this
 * composition. The result becomes a success flag and message in feedback. The remaining wait is
 * read from SupabaseIdeasApi when the screen is first composed and again after each attempt.
 * FeedbackStatus draws both.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.noti.auth.AuthStore
import com.example.noti.reports.SupabaseIdeasApi
import kotlinx.coroutines.launch

/**
 * A text-only idea sent through SupabaseIdeasApi, which checks the text and the cooldown.
 */
@Composable
fun IdeasScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // The first value is the success flag and the second is the text shown. Null means no attempt
    // has finished yet, so nothing is shown.
    var feedback by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // This is read at first composition and re-read only after a submit attempt. Nothing else on
    // this screen refreshes it.
    var remainingMillis by remember { mutableLongStateOf(SupabaseIdeasApi.getRemainingMillis(context)) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        FeedbackIntroCard(
            title = "Ideas / Mejoras",
            subtitle = "Comparte mejoras, propuestas y detalles que te gustaria ver en la app.",
            description = "Describe brevemente la mejora que te gustaria ver en Gettstream.",
            chips = listOf("500 caracteres", "Solo texto", "Cada 5 min")
        )
        NotificationPanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appText("Tu idea")) },
                    minLines = 4,
                    colors = notiOutlinedTextFieldColors()
                )
                Button(
                    onClick = {
                        sending = true
                        scope.launch {
                            // runCatching turns any exception from the refresh into null, so a
                            // failed refresh takes the same path as having no session.
                            val session = runCatching { AuthStore.refreshIfNeeded() }.getOrNull()
                            // With no session the API is not called at all and result stays null.
                            val result = if (session == null) null else SupabaseIdeasApi.submitIdea(context, session, message)
                            // Success needs a non-null result whose success is true. Example: the
                            // refresh throws, result is null, and feedback becomes false paired
                            // with the session error text. A non-null result always shows its own
                            // message, whether it succeeded or not.
                            feedback = (result?.success == true) to (result?.message ?: "No se pudo validar tu sesión para enviar la idea.")
                            // The text is kept after a failure, so the user can retry without
                            // typing it again.
                            if (result?.success == true) message = ""
                            // This is refreshed after both success and failure, so the label
                            // follows whatever cooldown the API now reports.
                            remainingMillis = SupabaseIdeasApi.getRemainingMillis(context)
                            sending = false
                        }
                    },
                    enabled = !sending,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(appText(if (sending) "Enviando..." else "Enviar idea"))
                }
                // The pattern carries one %s placeholder, and SupabaseIdeasApi.formatRemaining is
                // the formatter passed alongside it.
                FeedbackStatus(feedback, remainingMillis, "Podrás enviar otra idea en %s", SupabaseIdeasApi::formatRemaining)
            }
        }
    }
}
