/*
 * Picks the label for a token-generation button, and the wording changes once a secret token has
 * been set.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.SecretTokenButtonContent(secretToken: MutableState<String>) {
    // A token made only of whitespace counts as blank, so the first-time label still shows.
    Text(
        text = if (secretToken.value.isBlank()) "Generar token secreto" else "Generar otro token",
        color = Color.White
    )
}
