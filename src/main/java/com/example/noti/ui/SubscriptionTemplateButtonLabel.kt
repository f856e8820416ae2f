/*
 * Draws the subscription call-to-action body: a full-width, 56 dp box with rounded corners, a
 * horizontal gradient and centered white extra-bold text. Because the gradient reads the shared
 * mode state, changing currentMode.value recomposes the label with the other colors.
 */
package com.example.noti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SubscriptionTemplateButtonLabel(
    currentMode: MutableState<String>,
    ctaText: String,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (currentMode.value == "free") {
                    Brush.horizontalGradient(listOf(Color(0xFF2D3442), Color(0xFF252B36)))
                } else {
                    Brush.horizontalGradient(listOf(Color(0xFF5B6CFF), Color(0xFF7C69FF)))
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = ctaText,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
