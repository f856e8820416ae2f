/*
 * Bundles encoded image bytes with their metadata and a decoded bitmap for previewing.
 */
package com.example.noti.reports

import android.graphics.Bitmap

data class PreparedReportImage(
    val bytes: ByteArray,
    val mimeType: String,
    val sizeBytes: Int,
    val fileName: String?,
    val extension: String,
    val previewBitmap: Bitmap
)
