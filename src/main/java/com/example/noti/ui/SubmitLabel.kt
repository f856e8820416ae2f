package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.noti.subscription.PaymentMethodType

@Composable
internal fun RowScope.SubmitLabel(
    savingDelegate: MutableState<Boolean>,
    selectedPaymentTypeDelegate: MutableState<PaymentMethodType>,
    cryptoInstructionsVisibleDelegate: MutableState<Boolean>,
) {
    // Saving takes priority over every other state, and crypto saving gets its own wording.
    // Once crypto instructions are shown, submitting only confirms, so it reads "Listo"
    // instead of "Comprar".
    val label = if (savingDelegate.value && selectedPaymentTypeDelegate.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
        "Creando solicitud..."
    } else if (savingDelegate.value) {
        "Enviando..."
    } else if (selectedPaymentTypeDelegate.value == PaymentMethodType.CRYPTO_USDT_BEP20 && cryptoInstructionsVisibleDelegate.value) {
        "Listo"
    } else if (selectedPaymentTypeDelegate.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
        "Comprar"
    } else {
        "Enviar"
    }
    Text(label)
}
