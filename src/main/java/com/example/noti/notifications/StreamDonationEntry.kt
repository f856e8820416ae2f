/*
 * Same fields as the stored donation row, except the source is typed as StreamTtsSource instead of
 * text.
 */
package com.example.noti.notifications

data class StreamDonationEntry(
    val id: String,
    val source: StreamTtsSource,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val donationCount: Int,
    val lastDonationText: String,
    val lastDonatedAtMillis: Long
)
