/*
 * Shows a row of filter chips, one per stream platform, with the streams panel for the selected
 * platform below it in a vertically scrolling, padded column. The selection is kept in saveable
 * local state that starts at Twitch. A non-null platform argument overwrites that selection, and
 * every change to it is reported through the optional callback.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun StreamsScreen(
    modifier: Modifier = Modifier,
    platform: StreamPlatform? = null,
    onPlatformChanged: ((StreamPlatform) -> Unit)? = null
) {
    // rememberSaveable keeps the choice across configuration changes, and the platform argument is
    // only applied by the effect below after composition, so the first frame shows the saved or
    // default value.
    var selectedPlatform by rememberSaveable { mutableStateOf(StreamPlatform.Twitch) }
    // Apply a platform requested by the caller to the local selection
    LaunchedEffect(platform) {
        // A null platform leaves the current selection untouched.
        if (platform != null) {
            selectedPlatform = platform
        }
    }
    // Report every selection change back to the caller
    LaunchedEffect(selectedPlatform) {
        // Keyed on selectedPlatform, this also fires on first composition with the initial value,
        // and again when an incoming platform differs from the selection, echoing it back to the
        // caller.
        onPlatformChanged?.invoke(selectedPlatform)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping a chip only sets the state; the recomposition that follows updates the chip
            // highlight and swaps the panel below.
            StreamPlatform.entries.forEach { item ->
                FilterChip(
                    selected = selectedPlatform == item,
                    onClick = { selectedPlatform = item },
                    label = { Text(appText(item.label)) }
                )
            }
        }

        // This when is exhaustive over the enum, so adding an entry requires a new branch here.
        when (selectedPlatform) {
            StreamPlatform.Twitch -> TwitchStreamsPanel(modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
            StreamPlatform.Kick -> KickStreamsPanel(modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
            StreamPlatform.TikTok -> TikTokStreamsPanel(modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
        }
    }
}
