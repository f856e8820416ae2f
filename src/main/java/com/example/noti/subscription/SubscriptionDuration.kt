package com.example.noti.subscription

/**
 * Labels are display text; the remote form and the cached catalog use toRemoteValue instead.
 */
enum class SubscriptionDuration(val label: String) {
    NONE("Sin suscripción"),
    ONE_MONTH("1 mes"),
    THREE_MONTHS("3 meses"),
    SIX_MONTHS("6 meses"),
    ONE_YEAR("1 año"),
}
