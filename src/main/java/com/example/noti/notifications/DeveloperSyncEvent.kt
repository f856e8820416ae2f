/*
 * One developer sync attempt: type, outcome, time, endpoint, response code, record and byte
 * counts, and message.
 */
package com.example.noti.notifications

data class DeveloperSyncEvent(
    val id: String,
    val type: String,
    val success: Boolean,
    val atMillis: Long,
    val endpointUrl: String?,
    val recordCount: Int,
    val payloadBytes: Int,
    val responseCode: Int?,
    val message: String
)
