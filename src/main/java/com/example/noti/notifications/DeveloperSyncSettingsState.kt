/*
 * Immutable sync configuration: data source, realtime toggle, target endpoint and a single auth
 * header pair.
 */
package com.example.noti.notifications

data class DeveloperSyncSettingsState(
    val dataSource: DeveloperDataSource = DeveloperDataSource.NOTIFICATIONS,
    val realtimeEnabled: Boolean = false,
    val endpointUrl: String = "",
    val authHeaderName: String = "Authorization",
    val authHeaderValue: String = ""
)
