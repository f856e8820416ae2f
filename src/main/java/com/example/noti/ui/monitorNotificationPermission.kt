package com.example.noti.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.noti.notifications.NotificationAccess
import kotlinx.coroutines.delay

internal suspend fun monitorNotificationPermission(context: Context, permissionGranted: MutableState<Boolean>) {
    // Re-check the listener permission once a second for as long as this runs.
    while (true) {
        // The permission state is refreshed before it is read, so the flag never reports a value
        // older than this pass.
        NotificationAccess.refreshPermissionState(context)
        permissionGranted.value = NotificationAccess.hasNotificationListenerPermission(context)
        // The loop never ends on its own; cancelling the calling coroutine stops it during this
        // delay.
        delay(1000)
    }
}
