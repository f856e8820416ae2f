/*
 * Speech queue snapshot: a count and slot list overall, then the same pair for notifications and
 * for streams, all empty by default.
 */
package com.example.noti.notifications

data class TtsQueueState(
    val totalCount: Int = 0,
    val slots: List<Int> = emptyList(),
    val notificationTotalCount: Int = 0,
    val notificationSlots: List<Int> = emptyList(),
    val streamTotalCount: Int = 0,
    val streamSlots: List<Int> = emptyList(),
)
