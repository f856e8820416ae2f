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
 * Renders one dialog section: a bold title, an optional subtitle, then the caller's content slot,
 * all inside 14dp padding.
 */
@Composable
internal fun PurchaseDialogSection(
    title: String,
    subtitle: String? = null,
    titleColor: Color = Color.White,
    titleSize: TextUnit = 15.sp,
    titleWeight: FontWeight = FontWeight.ExtraBold,
    noteColor: Color = Color(0xFF8893A2),
    noteFontSize: TextUnit = 12.sp,
    noteFontWeight: FontWeight? = null,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.padding(14.dp)) {
        // The title defaults to white, 15sp and extra bold, and each of these can be overridden
        // per section.
        Text(
            title,
            color = titleColor,
            fontSize = titleSize,
            fontWeight = titleWeight
        )
        // A null subtitle drops both the note text and its 4dp spacer, so the content sits 10dp
        // under the title.
        subtitle?.let {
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
        // The slot takes no ColumnScope receiver, so the content can't use Column modifiers such
        // as weight. With a subtitle, the spacing runs title, 4dp, note, 10dp, content.
        content()
    }
}
