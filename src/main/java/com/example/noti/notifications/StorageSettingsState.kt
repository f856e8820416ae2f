/*
 * Three save flags that all default to true, so everything is saved until switched off.
 */
package com.example.noti.notifications

data class StorageSettingsState(
    val saveNotificationHistory: Boolean = true,
    val saveStreamSilence: Boolean = true,
    val saveStreamDonations: Boolean = true
)
