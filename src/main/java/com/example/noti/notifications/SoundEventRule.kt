/*
 * Immutable sound rule tying package names and app labels to command text and a chosen sound,
 * enabled by default, with its creation time in milliseconds.
 */
package com.example.noti.notifications

data class SoundEventRule(
    val id: String,
    val name: String,
    val packageNames: List<String>,
    val appLabels: List<String>,
    val commandText: String,
    val soundUri: String,
    val soundLabel: String,
    val enabled: Boolean = true,
    val createdAtMillis: Long
)
