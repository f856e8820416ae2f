/*
 * Value pairing an app package and label with two flags.
 */
package com.example.noti.ui

internal data class EventAppOption(
    val packageName: String,
    val appLabel: String,
    val isRecommended: Boolean,
    val isStreamSource: Boolean = false,
)
