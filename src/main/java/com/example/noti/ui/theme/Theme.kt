package com.example.noti.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

/**
 * A dark color set; the neutral colors default to the night blue base so a palette only names its
 * accents.
 */
data class ThemePalette(
    val id: String,
    val name: String,
    val description: String,
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val secondaryContainer: Color,
    val tertiaryContainer: Color,
    val background: Color = Color(0xFF0D1118),
    val surface: Color = Color(0xFF131A24),
    val surfaceVariant: Color = Color(0xFF1A2230),
    val outline: Color = Color(0xFF2A3140),
    val onTertiary: Color = Color(0xFF231B08),
    val onTertiaryContainer: Color = Color(0xFFFFE9BD),
)

@Composable
fun NotiTheme(content: @Composable () -> Unit) {
    val palette by ThemePaletteStore.state.collectAsState()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = palette.primary,
            secondary = palette.secondary,
            tertiary = palette.tertiary,
            secondaryContainer = palette.secondaryContainer,
            tertiaryContainer = palette.tertiaryContainer,
            background = palette.background,
            surface = palette.surface,
            surfaceVariant = palette.surfaceVariant,
            outline = palette.outline,
            onTertiary = palette.onTertiary,
            onTertiaryContainer = palette.onTertiaryContainer,
        ),
        typography = Typography,
        content = content,
    )
}
