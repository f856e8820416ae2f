package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Stream sub-menu. Selection needs both the Streams screen and a matching platform, so the
 * remembered platform is not highlighted on other screens.
 */
internal class StreamSubMenuButtons(
    private val currentScreen: NotiScreen,
    private val currentStreamPlatform: StreamPlatform,
    private val onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(menuGroup: ColumnScope) {
        // One button per StreamPlatform in declaration order. The chosen platform goes in the
        // second onNavigate slot and the other slots stay null.
        StreamPlatform.entries.forEach { platform ->
            SideSubMenuButton(
                label = displayLabel(platform),
                iconRes = iconRes(platform),
                selected = currentScreen == NotiScreen.Streams && currentStreamPlatform == platform,
                onClick = { onNavigate(NotiScreen.Streams, platform, null, null) }
            )
        }
    }
}
