/*
 * Holds the current donation entries, an empty list by default.
 */
package com.example.noti.notifications

data class StreamDonationsState(
    val entries: List<StreamDonationEntry> = emptyList()
)
