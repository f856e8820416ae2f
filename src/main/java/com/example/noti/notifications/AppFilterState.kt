/*
 * Immutable snapshot of the filter switch, the selected packages and senders, and per-key
 * priorities.
 */
package com.example.noti.notifications

data class AppFilterState(
    val enabled: Boolean,
    val selectedPackages: Set<String>,
    val selectedSenderKeys: Set<String>,
    val senderPriorities: Map<String, Int>,
    val packagePriorities: Map<String, Int>
)
