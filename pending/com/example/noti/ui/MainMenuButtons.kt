package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Main side-menu entries as a composable block run in a ColumnScope. Each button passes null for
 * platform, settings section and plan section, since none of these screens has a sub-selection.
 */
internal class MainMenuButtons(
    private val currentScreen: NotiScreen,
    private val onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) : @Composable ColumnScope.() -> Unit {

    /**
     * Buttons are emitted in a fixed order, Live first and About last, and that order is the
     * on-screen order. Adding a screen here needs a matching displayLabel and iconRes entry.
     */
    @Composable
    override fun invoke(menuGroup: ColumnScope) {
        // A button is marked selected only when currentScreen equals its own screen, so at most
        // one main entry is highlighted. Screens not listed here, such as Streams, Subscriptions
        // or UserSettings, highlight no main entry.
        SideMenuButton(
            label = displayLabel(NotiScreen.Live),
            iconRes = iconRes(NotiScreen.Live),
            selected = currentScreen == NotiScreen.Live,
            onClick = { onNavigate(NotiScreen.Live, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.History),
            iconRes = iconRes(NotiScreen.History),
            selected = currentScreen == NotiScreen.History,
            onClick = { onNavigate(NotiScreen.History, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Silence),
            iconRes = iconRes(NotiScreen.Silence),
            selected = currentScreen == NotiScreen.Silence,
            onClick = { onNavigate(NotiScreen.Silence, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Events),
            iconRes = iconRes(NotiScreen.Events),
            selected = currentScreen == NotiScreen.Events,
            onClick = { onNavigate(NotiScreen.Events, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Donations),
            iconRes = iconRes(NotiScreen.Donations),
            selected = currentScreen == NotiScreen.Donations,
            onClick = { onNavigate(NotiScreen.Donations, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Storage),
            iconRes = iconRes(NotiScreen.Storage),
            selected = currentScreen == NotiScreen.Storage,
            onClick = { onNavigate(NotiScreen.Storage, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Reports),
            iconRes = iconRes(NotiScreen.Reports),
            selected = currentScreen == NotiScreen.Reports,
            onClick = { onNavigate(NotiScreen.Reports, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Ideas),
            iconRes = iconRes(NotiScreen.Ideas),
            selected = currentScreen == NotiScreen.Ideas,
            onClick = { onNavigate(NotiScreen.Ideas, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.Developer),
            iconRes = iconRes(NotiScreen.Developer),
            selected = currentScreen == NotiScreen.Developer,
            onClick = { onNavigate(NotiScreen.Developer, null, null, null) }
        )
        SideMenuButton(
            label = displayLabel(NotiScreen.About),
            iconRes = iconRes(NotiScreen.About),
            selected = currentScreen == NotiScreen.About,
            onClick = { onNavigate(NotiScreen.About, null, null, null) }
        )
    }
}
