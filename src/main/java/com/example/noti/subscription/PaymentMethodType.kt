/*
 * Pairs each payment method kind with a wire string and a display label.
 */
package com.example.noti.subscription

enum class PaymentMethodType(val wireValue: String, val label: String) {
    YAPE("yape", "Yape"),
    CRYPTO_USDT_BEP20("crypto_usdt_bep20", "USDT")
}
