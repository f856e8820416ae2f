/*
 * One stream chat entry with platform, channel, sender, text, kind and timestamp, plus optional
 * avatar and gift fields.
 */
package com.example.noti.notifications

data class DeveloperStreamRecord(
    val id: String,
    val platform: String,
    val channel: String,
    val senderKey: String,
    val senderLabel: String,
    val text: String,
    val kind: String,
    val atMillis: Long,
    val avatarUrl: String? = null,
    val giftName: String? = null,
    val giftRepeatCount: Int? = null
)
