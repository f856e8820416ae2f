package com.example.noti.ui

/**
 * Private to this file, so it cannot be used from other files in the package.
 */
private data class TranslationPack(
    val english: String,
    val portuguese: String,
    val chinese: String,
)
