/*
 * Nine plain status constants for a subscription record, including FREE, BETA and UNKNOWN.
 */
package com.example.noti.subscription

enum class SubscriptionRecordStatus {
    FREE,
    BETA,
    ACTIVE,
    GRACE,
    CANCELLED,
    EXPIRED,
    PENDING,
    FAILED,
    UNKNOWN
}
