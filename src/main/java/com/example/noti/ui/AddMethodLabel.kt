/*
 * Picks the text for a row's add button from the selected payment type.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.example.noti.subscription.PaymentMethodType

@Composable
internal fun RowScope.AddMethodLabel(selectedPaymentTypeState: MutableState<PaymentMethodType>) {
    // Reading the state value subscribes this composable to selection changes; only
    // CRYPTO_USDT_BEP20 gets the wallet wording.
    val label = if (selectedPaymentTypeState.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
        "Configurar wallet"
    } else {
        "Agregar metodo"
    }
    Text(
        label,
        color = Color.White,
    )
}
