/*
 * Value pairing an app package with system and display labels.
 */
package com.example.noti.ui

internal data class KnownAppOption(
    val packageName: String,
    val systemLabel: String,
    val displayLabel: String,
)
