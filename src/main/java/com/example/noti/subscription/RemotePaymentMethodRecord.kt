/*
 * A payment method tagged by type, whose update time defaults to null.
 */
package com.example.noti.subscription

data class RemotePaymentMethodRecord(
    val id: String,
    val methodType: PaymentMethodType,
    val firstName: String,
    val lastName: String,
    val phoneLast3: String,
    val walletAddress: String,
    val updatedAtMillis: Long? = null
)
