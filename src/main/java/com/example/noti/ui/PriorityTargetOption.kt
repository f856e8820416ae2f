/*
 * A selectable priority target with display text, optionally tied to a notification package or
 * stream source.
 */
package com.example.noti.ui

import com.example.noti.notifications.StreamTtsSource

internal data class PriorityTargetOption(
    val key: String,
    val title: String,
    val subtitle: String,
    val typeLabel: String,
    val notificationPackageName: String? = null,
    val streamSource: StreamTtsSource? = null
)
