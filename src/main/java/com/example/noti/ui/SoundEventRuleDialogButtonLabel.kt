/*
 * Labels a test button "Detener" when the playback state's active sound URI equals the selected
 * URI, otherwise "Probar"; reading both values here recomposes it when either changes.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.noti.notifications.SoundEventPlaybackState

@Composable
private fun RowScope.SoundEventRuleDialogButtonLabel(
    playbackState: State<SoundEventPlaybackState>,
    selectedSoundUri: MutableState<String>
) {
    Text(if (playbackState.value.activeSoundUri == selectedSoundUri.value) "Detener" else "Probar")
}
