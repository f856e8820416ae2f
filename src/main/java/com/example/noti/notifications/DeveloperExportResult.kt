/*
 * Reports the outcome of a developer export; outputDisplayPath just returns filePath, which may be
 * null.
 */
package com.example.noti.notifications

data class DeveloperExportResult(
    val success: Boolean,
    val message: String,
    val filePath: String? = null,
    val format: DeveloperExportFormat,
    val recordCount: Int = 0,
) {
    val outputDisplayPath: String? get() = filePath
}
