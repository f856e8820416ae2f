package com.example.noti.subscription

/**
 * USDT is paid on BNB Smart Chain (BEP20), so a wallet is an EVM address: "0x" and 40 hex digits.
 */
object CryptoUsdtConfig {
    private val EVM_ADDRESS = Regex("^0x[0-9a-fA-F]{40}$")

    fun normalizeWalletAddress(raw: String): String = raw.trim()

    fun isValidWalletAddress(address: String): Boolean = EVM_ADDRESS.matches(address)
}
