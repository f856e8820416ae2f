package com.example.noti.ui

/**
 * Shared by the payment-method page and its form pieces.
 */
internal enum class PaymentMethodMode {
    YAPE, WALLET
}
