/*
 * Room row in stream_donations, keyed by id, holding a donation count and the latest donation,
 * with the source stored as text.
 */
package com.example.noti.notifications

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "stream_donations"
)
data class StreamDonationEntity(
    @PrimaryKey val id: String,
    val source: String,
    val channelKey: String,
    val channelLabel: String,
    val senderKey: String,
    val displayName: String,
    val donationCount: Int,
    val lastDonationText: String,
    val lastDonatedAtMillis: Long
)
