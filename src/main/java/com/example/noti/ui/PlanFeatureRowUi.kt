/*
 * Holds one feature's availability on each plan, plus optional detail text.
 */
package com.example.noti.ui

internal data class PlanFeatureRowUi(
    val name: String,
    val freeEnabled: Boolean,
    val proEnabled: Boolean,
    val freeDetail: String? = null,
    val proDetail: String? = null
)
