package com.example.noti.ui

/**
 * Private to this file.
 */
private enum class PaymentMethodMode {
    YAPE, WALLET
}
