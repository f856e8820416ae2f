package com.example.noti.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one dialog section: a bold title, an optional note, then the caller's content slot, all
 * inside 14dp padding.
 */
class PurchaseDialogSectionContent(
    private val title: String,
    private val note: String?,
    private val content: @Composable () -> Unit,
    private val noteColor: Color,
    private val noteFontSize: TextUnit,
    private val noteFontWeight: FontWeight?
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // A null note drops both the note text and its 4dp spacer, so the content sits 10dp
            // under the title.
            note?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    it,
                    color = noteColor,
                    fontSize = noteFontSize,
                    fontWeight = noteFontWeight,
                    lineHeight = 16.sp
                )
            }
            // This 10dp gap is always present, whether or not a note is shown.
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}
