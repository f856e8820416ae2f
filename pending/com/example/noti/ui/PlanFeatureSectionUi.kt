package com.example.noti.ui

/**
 * Private to this file, so sections are built and read only here.
 */
private data class PlanFeatureSectionUi(
    val title: String,
    val rows: List<PlanFeatureRowUi>
)
