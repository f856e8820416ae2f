package com.example.noti.subscription

/**
 * Raised by the subscription, payment-method and payment-request APIs; the message is shown to the
 * user as is.
 */
class SupabaseSubscriptionException(message: String) : Exception(message)
