/*
 * Emits one stream sub-menu button per StreamPlatform, in enum order; each click navigates to
 * Streams, passing the platform in the second onNavigate slot.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.streamsMenuContent(
    currentScreen: NotiScreen,
    currentStreamPlatform: StreamPlatform?,
    onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) {
    // A button is highlighted only on the Streams screen with a matching platform, so a null
    // current platform highlights none.
    StreamPlatform.entries.forEach { platform ->
        SideSubMenuButton(
            label = platform.displayLabel(),
            iconRes = platform.iconRes(),
            selected = currentScreen == NotiScreen.Streams && currentStreamPlatform == platform,
            onClick = { onNavigate(NotiScreen.Streams, platform, null, null) }
        )
    }
}
