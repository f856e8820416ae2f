/*
 * Runtime notification state with one flag, whether the app task is closed, which defaults to
 * false.
 */
package com.example.noti.notifications

data class NotificationRuntimeState(
    val appTaskClosed: Boolean = false,
)
