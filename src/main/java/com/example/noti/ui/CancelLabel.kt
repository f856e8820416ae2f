/*
 * Chooses the dismiss button text for a row from the selected payment type, whether a method
 * record exists, whether a crypto wallet is registered and whether crypto instructions are
 * visible.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.PaymentMethodType

@Composable
internal fun RowScope.CancelLabel(
    currentMethod: LocalPaymentMethodRecord?,
    hasRegisteredCryptoWallet: Boolean,
    selectedPaymentTypeState: MutableState<PaymentMethodType>,
    cryptoInstructionsVisibleState: MutableState<Boolean>,
) {
    // Each clause holds trivially when its type does not apply: YAPE with a null currentMethod
    // fails the first clause and gives Cerrar, while any type other than YAPE or CRYPTO_USDT_BEP20
    // always gets Cancelar.
    val selectedPaymentType = selectedPaymentTypeState.value
    // "Cerrar" when nothing can be sent: Yape without a method, crypto without a wallet, or crypto instructions already shown
    val label = if ((selectedPaymentType != PaymentMethodType.YAPE || currentMethod != null) &&
        (selectedPaymentType != PaymentMethodType.CRYPTO_USDT_BEP20 || (currentMethod != null && hasRegisteredCryptoWallet)) &&
        (selectedPaymentType != PaymentMethodType.CRYPTO_USDT_BEP20 || !cryptoInstructionsVisibleState.value)
    ) {
        "Cancelar"
    } else {
        "Cerrar"
    }
    Text(label)
}
