package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Plan sub-menu. A section counts as selected only while the Subscriptions screen is shown, so a
 * stale currentPlanSection on another screen highlights nothing.
 */
internal class PlanSubMenuButtons(
    private val currentScreen: NotiScreen,
    private val currentPlanSection: PlanSection,
    private val onNavigate: (NotiScreen, StreamPlatform?, UserSettingsSection?, PlanSection?) -> Unit
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(menuGroup: ColumnScope) {
        // One button per PlanSection in declaration order, so reordering or adding enum entries
        // changes the menu directly.
        PlanSection.entries.forEach { section ->
            SideSubMenuButton(
                label = menuLabel(section),
                iconRes = iconRes(section),
                selected = currentScreen == NotiScreen.Subscriptions && currentPlanSection == section,
                onClick = { onNavigate(NotiScreen.Subscriptions, null, null, section) }
            )
        }
    }
}
