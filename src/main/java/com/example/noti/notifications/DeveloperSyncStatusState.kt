/*
 * Immutable snapshot of sync activity: realtime and batch success and failure counts, JSON and CSV
 * export counts, details of the latest attempt, and recent events.
 */
package com.example.noti.notifications

/**
 * Defaults give a blank state with zero counters, null last-values and no events.
 */
data class DeveloperSyncStatusState(
    val totalRealtimeSuccess: Int = 0,
    val totalRealtimeFailed: Int = 0,
    val totalBatchSuccess: Int = 0,
    val totalBatchFailed: Int = 0,
    val totalJsonExports: Int = 0,
    val totalCsvExports: Int = 0,
    val lastAttemptAtMillis: Long? = null,
    val lastSuccessAtMillis: Long? = null,
    val lastFailureAtMillis: Long? = null,
    val lastMessage: String? = null,
    val lastErrorMessage: String? = null,
    val lastResponseCode: Int? = null,
    val lastRecordCount: Int = 0,
    val recentEvents: List<DeveloperSyncEvent> = emptyList()
)
