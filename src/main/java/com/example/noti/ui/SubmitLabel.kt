/*
 * Chooses the submit button text for a row from the saving flag, the selected payment type and
 * whether crypto instructions are visible.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.noti.subscription.PaymentMethodType

@Composable
internal fun RowScope.SubmitLabel(
    savingState: MutableState<Boolean>,
    selectedPaymentTypeState: MutableState<PaymentMethodType>,
    cryptoInstructionsVisibleState: MutableState<Boolean>,
) {
    // Saving is checked first, so crypto shows "Creando solicitud..." while saving even if
    // instructions are visible; when not saving, crypto reads "Listo" once instructions show,
    // otherwise "Comprar".
    val label = if (savingState.value && selectedPaymentTypeState.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
        "Creando solicitud..."
    } else if (savingState.value) {
        "Enviando..."
    } else if (selectedPaymentTypeState.value == PaymentMethodType.CRYPTO_USDT_BEP20 && cryptoInstructionsVisibleState.value) {
        "Listo"
    } else if (selectedPaymentTypeState.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
        "Comprar"
    } else {
        "Enviar"
    }
    Text(label)
}
