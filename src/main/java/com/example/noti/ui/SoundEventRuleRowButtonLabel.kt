/*
 * Shows "Detener" while a sound is playing and "Probar" otherwise, as a button label.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SoundEventRuleRowButtonLabel(isPlaying: Boolean) {
    Text(if (isPlaying) "Detener" else "Probar")
}
