/*
 * Provides the shared look of the notification panels: a rounded shape, a top-to-bottom gradient,
 * fixed colors and Compose helpers that apply them. The switch and text field color functions
 * build color sets from these constants with alpha changes. The text field set also reads the
 * current MaterialTheme scheme, so both must be called during composition. NotificationPanelCard
 * draws the panel, while the eyebrow, chip and title composables render short labels inside it,
 * each passing its string through appText first. The connected chip adds a looping pulse on a
 * small dot.
 */
package com.example.noti.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * NotificationPanelCard uses this for both the Card border and the inner clip, so the outline and
 * the gradient share the same 24dp corners.
 */
internal val NotificationPanelShape = RoundedCornerShape(24.dp)

/**
 * With no start or end given, the gradient spans the full height of whatever it is drawn in, here
 * the card's Column.
 */
internal val NotificationPanelBrush = Brush.verticalGradient(
    listOf(
        Color(0xFF191D25),
        Color(0xFF141821)
    )
)

internal val NotificationPanelBorder = Color(0xFF2A3140)

internal val NotificationPanelSurface = Color(0xFF111722)

internal val NotificationPanelSurfaceAlt = Color(0xFF151B27)

internal val NotificationPanelMuted = Color(0xFF98A2B3)

/**
 * Used as the eyebrow text color, the default chip container and the checked switch track at two
 * alphas, so changing it moves all of them together.
 */
internal val NotificationPanelAccent = Color(0xFF7A84FF)

internal val NotificationPanelSuccess = Color(0xFF7DF0A9)

/**
 * Each disabled color reuses its enabled color at a lower alpha; the checked track, for example,
 * drops from 0.72 to 0.46, so a disabled switch still shows whether it is on.
 */
@Composable
internal fun notiSwitchColors(): SwitchColors {
    return SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = NotificationPanelAccent.copy(alpha = 0.72f),
        uncheckedThumbColor = Color(0xFFF4F6FA),
        uncheckedTrackColor = Color(0xFFB8C1CF).copy(alpha = 0.82f),
        uncheckedBorderColor = Color(0xFFD5DBE5),
        disabledCheckedThumbColor = Color.White.copy(alpha = 0.94f),
        disabledCheckedTrackColor = NotificationPanelAccent.copy(alpha = 0.46f),
        disabledUncheckedThumbColor = Color(0xFFF4F6FA).copy(alpha = 0.94f),
        disabledUncheckedTrackColor = Color(0xFFB8C1CF).copy(alpha = 0.56f),
        disabledUncheckedBorderColor = Color(0xFFD5DBE5).copy(alpha = 0.7f)
    )
}

/**
 * Borders and containers are fixed colors, while text, label, cursor and supporting text come from
 * MaterialTheme.colorScheme, so the result changes with the active theme.
 */
@Composable
internal fun notiOutlinedTextFieldColors(): TextFieldColors {
    val focusedBorder = NotificationPanelAccent.copy(alpha = 0.96f)
    val unfocusedBorder = Color(0xFF8E9AB4).copy(alpha = 0.92f)
    val disabledBorder = Color(0xFF7A8498).copy(alpha = 0.62f)
    // The focused label uses the theme primary color, while the focused border uses the accent
    // constant, so the two can differ under a theme whose primary is not that accent.
    val focusedLabel = MaterialTheme.colorScheme.primary.copy(alpha = 0.96f)
    val unfocusedLabel = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.92f)
    val disabledLabel = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)

    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        focusedContainerColor = Color(0xFF1C2330).copy(alpha = 0.92f),
        unfocusedContainerColor = Color(0xFF171E2A).copy(alpha = 0.88f),
        disabledContainerColor = Color(0xFF171E2A).copy(alpha = 0.56f),
        cursorColor = MaterialTheme.colorScheme.primary,
        focusedBorderColor = focusedBorder,
        unfocusedBorderColor = unfocusedBorder,
        disabledBorderColor = disabledBorder,
        focusedLabelColor = focusedLabel,
        unfocusedLabelColor = unfocusedLabel,
        disabledLabelColor = disabledLabel,
        focusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unfocusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
        disabledSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    )
}

@Composable
fun NotificationPanelCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // The container is transparent so only the gradient painted by the inner Column shows; the
    // Card supplies just the shape and the 1dp border.
    Card(
        modifier = modifier,
        shape = NotificationPanelShape,
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent
        ),
        border = BorderStroke(1.dp, NotificationPanelBorder)
    ) {
        // Clip comes before background so the gradient stays inside the rounded corners. Padding
        // comes last so the gradient fills the whole card while content is inset by
        // contentPadding, 18dp on every side by default.
        Column(
            modifier = Modifier
                .clip(NotificationPanelShape)
                .background(NotificationPanelBrush)
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            content = content
        )
    }
}

@Composable
fun NotificationEyebrow(
    text: String,
    modifier: Modifier = Modifier
) {
    // Callers pass the raw string; what is displayed is whatever appText returns for it.
    val displayText = appText(text)
    Text(
        text = displayText,
        modifier = modifier,
        color = NotificationPanelAccent,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
fun NotificationValueChip(
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = NotificationPanelAccent,
    textColor: Color = Color.White
) {
    val displayText = appText(text)
    Text(
        text = displayText,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                containerColor.copy(alpha = 0.18f)
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = textColor,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
fun NotificationConnectedChip(
    text: String,
    modifier: Modifier = Modifier
) {
    // One transition drives both values. They share the same 900ms tween with Reverse, so the dot
    // grows and brightens in step: 900ms each way, 1800ms per full cycle.
    val transition = rememberInfiniteTransition(label = "connected-chip-pulse")
    // From 0.92 to 1.18 of the 9dp box, the dot is drawn at about 8.3dp to 10.6dp. scale only
    // affects drawing, so the layout size stays 9dp and the text beside it does not move during
    // the pulse.
    val dotScale by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "connected-chip-dot-scale"
    )
    val dotAlpha by transition.animateFloat(
        initialValue = 0.72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "connected-chip-dot-alpha"
    )
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFF123224))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The scale modifier is applied before clip and background, so the circle and its fill are
        // both drawn at the animated size.
        Box(
            modifier = Modifier
                .size(9.dp)
                .scale(dotScale)
                .clip(CircleShape)
                .background(Color(0xFF62F29A).copy(alpha = dotAlpha))
        )
        Text(
            text = appText(text),
            color = Color(0xFFD7FFE8),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
fun NotificationSectionTitle(
    title: String,
    modifier: Modifier = Modifier
) {
    // The title text also goes through appText, so callers pass the same kind of raw string as for
    // the chips and eyebrow.
    Text(
        text = appText(title),
        modifier = modifier,
        color = Color.White,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.titleMedium
    )
}
