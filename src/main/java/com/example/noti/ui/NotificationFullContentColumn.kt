/*
 * Renders the expanded view of one notification as children of the caller's column. It shows a
 * fixed header, then a rounded box capped in height that scrolls through the message and any
 * replies, then an optional reply composer, then a close button. The scroll position and the reply
 * draft are held by the caller: this code only reads them and reports edits and actions through
 * the callbacks.
 */
package com.example.noti.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.example.noti.notifications.NotificationItem

/**
 * Declared on ColumnScope, so each child is stacked directly in the caller's Column rather than in
 * a column of its own. The onSend Boolean is passed through unchanged to ReplyComposer.
 */
@Composable
internal fun ColumnScope.NotificationFullContentColumn(
    scrollState: ScrollState,
    item: NotificationItem,
    messageText: String,
    replyText: TextFieldValue,
    onReplyTextChange: (TextFieldValue) -> Unit,
    onSend: () -> Boolean,
    onDismiss: () -> Unit,
) {
    NotificationEyebrow(text = "Ventana flotante")
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = "Contenido completo",
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = "Aquí ves todo el mensaje y el hilo reciente sin salir de la pantalla de notificaciones.",
        color = NotificationPanelMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(modifier = Modifier.height(16.dp))

    // Scrollable area holding the full message and the reply thread
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(NotificationPanelSurfaceAlt)
            .heightIn(max = 320.dp)
            .padding(16.dp)
            .verticalScroll(scrollState),
    ) {
        // The box's modifier order matters. Clip comes before background, so the fill follows the
        // 20dp rounded corners. The 320dp cap is applied before the padding, so the padding sits
        // inside that cap. verticalScroll comes last, so the content scrolls within the padded
        // area.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The body comes from messageText rather than from the item, so the caller decides
            // what full text is shown.
            Text(
                text = messageText,
                color = Color(0xFFEEF2FF),
                style = MaterialTheme.typography.bodyMedium,
            )

            // The divider and the "Respuestas" header appear only when there are replies. With an
            // empty list, the box holds just the message.
            if (item.userReplies.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))
                // A 1dp-tall Spacer with a background is drawn as a full-width divider line.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(NotificationPanelBorder),
                )
                Spacer(modifier = Modifier.height(12.dp))
                NotificationEyebrow(text = "Respuestas")
                Spacer(modifier = Modifier.height(8.dp))
                // Separators are drawn only between replies, never before the first one. For
                // example, three replies get two separators, at index 1 and index 2.
                item.userReplies.forEachIndexed { index, reply ->
                    if (index > 0) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(NotificationPanelBorder.copy(alpha = 0.8f)),
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    Text(
                        text = reply.text,
                        color = Color(0xFFDDE5FF),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // When canReply is false, no composer is shown and the scroll box is followed directly by the
    // close row.
    if (item.canReply) {
        Spacer(modifier = Modifier.height(16.dp))
        ReplyComposer(
            item = item,
            replyText = replyText,
            onReplyTextChange = onReplyTextChange,
            onSend = onSend,
        )
    }
    Spacer(modifier = Modifier.height(16.dp))
    // Arrangement.End pushes the single close button to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // onDismiss is handed straight to onClick, so closing runs only the caller's callback.
        OutlinedButton(
            onClick = onDismiss,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            border = BorderStroke(1.dp, NotificationPanelBorder),
        ) {
            Text("Cerrar")
        }
    }
}
