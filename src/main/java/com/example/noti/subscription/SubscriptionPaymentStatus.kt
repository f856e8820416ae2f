/*
 * Six plain constants for a payment's outcome, including UNKNOWN; no behavior attached.
 */
package com.example.noti.subscription

enum class SubscriptionPaymentStatus {
    COMPLETED,
    FAILED,
    PENDING,
    CANCELLED,
    REFUNDED,
    UNKNOWN
}
