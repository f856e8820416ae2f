/*
 * Holds the PEN-per-USDT rate, which defaults to 3.75.
 */
package com.example.noti.subscription

data class SubscriptionCryptoPricing(
    val penPerUsdt: Double = 3.75,
)
