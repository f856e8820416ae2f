package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Main side-menu entries as a composable block run in a ColumnScope. Each button passes null for
 * platform, settings section and plan section, since none of these screens has a sub-selection.
 *
 * Buttons are emitted in a fixed order, Live first and About last, and that order is the
 * on-screen order. Adding a screen here needs a matching displayLabel and iconRes entry.
 */
@Composable
internal fun ColumnScope.generalMenuContent(
    currentScreen: NotiScreen,
    onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) {
    // A button is marked selected only when currentScreen equals its own screen, so at most
    // one main entry is highlighted. Screens not listed here, such as Streams, Subscriptions
    // or UserSettings, highlight no main entry.
    SideMenuButton(
        label = NotiScreen.Live.displayLabel(),
        iconRes = NotiScreen.Live.iconRes(),
        outlined = currentScreen == NotiScreen.Live,
        onClick = { onNavigate(NotiScreen.Live, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.History.displayLabel(),
        iconRes = NotiScreen.History.iconRes(),
        outlined = currentScreen == NotiScreen.History,
        onClick = { onNavigate(NotiScreen.History, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Silence.displayLabel(),
        iconRes = NotiScreen.Silence.iconRes(),
        outlined = currentScreen == NotiScreen.Silence,
        onClick = { onNavigate(NotiScreen.Silence, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Events.displayLabel(),
        iconRes = NotiScreen.Events.iconRes(),
        outlined = currentScreen == NotiScreen.Events,
        onClick = { onNavigate(NotiScreen.Events, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Donations.displayLabel(),
        iconRes = NotiScreen.Donations.iconRes(),
        outlined = currentScreen == NotiScreen.Donations,
        onClick = { onNavigate(NotiScreen.Donations, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Storage.displayLabel(),
        iconRes = NotiScreen.Storage.iconRes(),
        outlined = currentScreen == NotiScreen.Storage,
        onClick = { onNavigate(NotiScreen.Storage, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Reports.displayLabel(),
        iconRes = NotiScreen.Reports.iconRes(),
        outlined = currentScreen == NotiScreen.Reports,
        onClick = { onNavigate(NotiScreen.Reports, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Ideas.displayLabel(),
        iconRes = NotiScreen.Ideas.iconRes(),
        outlined = currentScreen == NotiScreen.Ideas,
        onClick = { onNavigate(NotiScreen.Ideas, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.Developer.displayLabel(),
        iconRes = NotiScreen.Developer.iconRes(),
        outlined = currentScreen == NotiScreen.Developer,
        onClick = { onNavigate(NotiScreen.Developer, null, null, null) }
    )
    SideMenuButton(
        label = NotiScreen.About.displayLabel(),
        iconRes = NotiScreen.About.iconRes(),
        outlined = currentScreen == NotiScreen.About,
        onClick = { onNavigate(NotiScreen.About, null, null, null) }
    )
}
