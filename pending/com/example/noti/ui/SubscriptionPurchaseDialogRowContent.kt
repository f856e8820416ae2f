package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.noti.subscription.PaymentMethodType

/**
 * Payment method picker row. The selection and error state are held by the caller, and this row
 * writes to them.
 */
class SubscriptionPurchaseDialogRowContent(
    private val plan: PlanOptionUi,
    private val selectedPaymentType: MutableState<PaymentMethodType>,
    private val errorText: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val cryptoInstructionsVisible: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Crypto-only plans hide the Yape button, so the Wallet button takes the full row
            // width through its weight.
            if (!plan.cryptoOnly) {
                // Both buttons are disabled while saving or while crypto instructions are showing,
                // which locks the selection.
                PurchasePaymentTypeButton(
                    modifier = Modifier.weight(1f),
                    label = "Yape",
                    selected = selectedPaymentType.value == PaymentMethodType.YAPE,
                    enabled = !saving.value && !cryptoInstructionsVisible.value,
                    selectedContainerColor = Color(0xFF5B6CFF),
                    onClick = {
                        selectedPaymentType.value = PaymentMethodType.YAPE
                        errorText.value = null
                    }
                )
            }
            PurchasePaymentTypeButton(
                modifier = Modifier.weight(1f),
                label = "Wallet",
                selected = selectedPaymentType.value == PaymentMethodType.CRYPTO_USDT_BEP20,
                enabled = !saving.value && !cryptoInstructionsVisible.value,
                selectedContainerColor = Color(0xFF53FC18),
                selectedContentColor = Color(0xFF0B1303),
                onClick = {
                    selectedPaymentType.value = PaymentMethodType.CRYPTO_USDT_BEP20
                    errorText.value = null
                }
            )
        }
    }
}
