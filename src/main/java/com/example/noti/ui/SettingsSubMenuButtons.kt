package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * isDebugBuild only decides whether BUTTONS is listed. It has no effect on how a section is
 * navigated to once shown.
 *
 * Only UserSettings screens highlight a section. The chosen section goes in the third
 * onNavigate slot. Filtering keeps enum order, so dropping BUTTONS leaves the rest unshifted.
 */
@Composable
internal fun ColumnScope.settingsMenuContent(
    isDebugBuild: Boolean,
    currentScreen: NotiScreen,
    currentSettingsSection: UserSettingsSection?,
    onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) {
    // The buttons section is only listed in debug builds.
    UserSettingsSection.entries
        .filter { section -> isDebugBuild || section != UserSettingsSection.BUTTONS }
        .forEach { section ->
            SideSubMenuButton(
                label = section.menuLabel(),
                iconRes = section.iconRes(),
                selected = currentScreen == NotiScreen.UserSettings && currentSettingsSection == section,
                onClick = { onNavigate(NotiScreen.UserSettings, null, section, null) }
            )
        }
}
