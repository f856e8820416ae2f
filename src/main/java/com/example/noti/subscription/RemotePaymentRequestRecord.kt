/*
 * Describes one payment request as plain data: duration, amount in cents with currency, method and
 * status.
 */
package com.example.noti.subscription

/**
 * Payer fields and the token default to empty strings when not supplied, and both timestamps
 * default to null.
 */
data class RemotePaymentRequestRecord(
    val id: String,
    val duration: SubscriptionDuration,
    val amountCents: Int,
    val currency: String,
    val paymentMethod: PaymentMethodType = PaymentMethodType.YAPE,
    val status: String,
    val payerFirstName: String = "",
    val payerLastName: String = "",
    val payerPhoneLast3: String = "",
    val secretToken: String = "",
    val createdAtMillis: Long? = null,
    val expiresAtMillis: Long? = null,
    val operationNumber: String = ""
)
