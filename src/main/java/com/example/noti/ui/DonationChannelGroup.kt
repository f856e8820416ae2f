/*
 * Immutable value grouping donor entries for one labelled channel of a stream source, with totals.
 */
package com.example.noti.ui

import com.example.noti.notifications.StreamDonationEntry
import com.example.noti.notifications.StreamTtsSource

internal data class DonationChannelGroup(
    val id: String,
    val source: StreamTtsSource,
    val channelLabel: String,
    val donors: List<StreamDonationEntry>,
    val totalDonationCount: Int,
    val latestDonationAtMillis: Long,
)
