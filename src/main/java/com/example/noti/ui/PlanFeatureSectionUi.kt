package com.example.noti.ui

/**
 * A titled group of comparison rows in the plans page.
 */
internal data class PlanFeatureSectionUi(
    val title: String,
    val rows: List<PlanFeatureRowUi>
)
