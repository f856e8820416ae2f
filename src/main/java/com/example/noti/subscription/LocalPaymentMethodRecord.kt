package com.example.noti.subscription

/**
 * A payment method kept on the device; blank fields mean the method has no such data.
 */
data class LocalPaymentMethodRecord(
    val id: String,
    val firstName: String,
    val lastName: String,
    val phoneLast3: String,
    val walletAddress: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
