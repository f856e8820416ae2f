package com.example.noti.ui

/**
 * Internal, so the translation table in AppLanguageStore.kt can hold it.
 */
internal data class TranslationPack(
    val english: String,
    val portuguese: String,
    val chinese: String,
)
