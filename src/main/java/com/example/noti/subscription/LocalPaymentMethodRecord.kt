package com.example.noti.subscription

/**
 * A payment method kept on the device; blank fields mean the method has no such data.
 */
data class LocalPaymentMethodRecord(
    val id: String,
    val firstName: String,
    val lastName: String,
    val phoneLast3: String,
    val walletAddress: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)

/**
 * The same 2-character trimmed-name rule as the Yape form, applied to stored records to decide
 * whether they appear under Yape.
 */
internal fun hasYapeData(record: LocalPaymentMethodRecord): Boolean {
    return record.firstName.trim().length >= 2 && record.lastName.trim().length >= 2
}

/**
 * Stored records appear under Wallet only when the address validates as stored. It is not
 * normalised first here.
 */
internal fun hasWalletData(record: LocalPaymentMethodRecord): Boolean {
    return CryptoUsdtConfig.isValidWalletAddress(record.walletAddress)
}
