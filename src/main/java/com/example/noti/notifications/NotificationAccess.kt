/*
 * Tracks whether this app's notification listener is both permitted in secure settings and
 * actually bound. Permission is read from the colon-separated enabled-listeners setting on each
 * check. Binding is a process-wide flag held in a StateFlow that callers set through
 * markListenerConnected and markListenerDisconnected. refreshPermissionState clears that flag once
 * permission is gone, and isNotificationListenerEnabled requires both conditions.
 */
package com.example.noti.notifications

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationAccess {
    /**
     * Starts false, so the listener counts as unbound until it is marked connected.
     */
    private val _listenerConnected = MutableStateFlow(false)
    val listenerConnected: StateFlow<Boolean> = _listenerConnected.asStateFlow()

    fun hasNotificationListenerPermission(context: Context): Boolean {
        // A null setting means no listener is enabled, so the check returns false.
        val enabledListeners = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners",
        ) ?: return false

        val targetComponent = ComponentName(
            context,
            NotiNotificationListenerService::class.java,
        )
        // The setting may store the component in either full or short flattened form, so both
        // forms are matched.
        val targetComponentVariants = setOf(
            targetComponent.flattenToString(),
            targetComponent.flattenToShortString(),
        )

        return enabledListeners
            .split(':')
            .map { entry -> entry.trim() }
            .any { entry -> entry in targetComponentVariants }
    }

    fun isNotificationListenerEnabled(context: Context): Boolean {
        // Refreshing first clears a stale connected flag if permission was revoked while bound.
        refreshPermissionState(context)
        // El permiso no es suficiente: el listener debe estar realmente bindeado.
        return hasNotificationListenerPermission(context) && _listenerConnected.value
    }

    fun refreshPermissionState(context: Context) {
        if (!hasNotificationListenerPermission(context)) {
            _listenerConnected.value = false
        }
    }

    fun markListenerConnected() {
        _listenerConnected.value = true
    }

    fun markListenerDisconnected() {
        _listenerConnected.value = false
    }

    /**
     * Pide al sistema rebindear el listener si el permiso ya está concedido.
     */
    fun requestListenerRebind(context: Context) {
        // Without permission, no rebind is requested.
        if (!hasNotificationListenerPermission(context)) return
        NotificationListenerService.requestRebind(
            ComponentName(context, NotiNotificationListenerService::class.java),
        )
    }
}
