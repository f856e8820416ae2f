/*
 * Value tying a notification key to sender labels and optional avatar bytes.
 */
package com.example.noti.ui

internal data class IgnoreSenderCandidate(
    val notificationKey: String,
    val senderLabel: String,
    val contextLabel: String,
    val avatarPng: ByteArray?,
)
