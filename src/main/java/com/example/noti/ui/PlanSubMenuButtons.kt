/*
 * Emits one plan sub-menu button per PlanSection, in enum order; each click navigates to
 * Subscriptions, passing the section in the fourth onNavigate slot and null in the others.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.plansMenuContent(
    currentScreen: NotiScreen,
    currentPlanSection: PlanSection?,
    onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) {
    // A button is highlighted only on the Subscriptions screen with a matching section, so a null
    // current section highlights none.
    PlanSection.entries.forEach { section ->
        SideSubMenuButton(
            label = section.menuLabel(),
            iconRes = section.iconRes(),
            selected = currentScreen == NotiScreen.Subscriptions && currentPlanSection == section,
            onClick = { onNavigate(NotiScreen.Subscriptions, null, null, section) }
        )
    }
}
