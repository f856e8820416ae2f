/*
 * Renders the payment-method picker row: one or two outlined buttons whose clicks write a
 * PaymentMethodType into caller-owned state and clear errorText. PaymentMethodStep decides which
 * buttons appear and when they are enabled, and PurchasePaymentTypeButton only turns the selected
 * flag into colors. Both buttons are disabled while saving or while crypto instructions are
 * visible, so the choice cannot be changed from this row then.
 */
package com.example.noti.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.noti.subscription.PaymentMethodType

/**
 * Step 1 of the purchase dialog, the payment method picker row. The selection and error state are
 * held by the caller, and this row writes to them.
 */
@Composable
internal fun PaymentMethodStep(
    plan: PlanOptionUi,
    selectedPaymentType: MutableState<PaymentMethodType>,
    errorText: MutableState<String?>,
    saving: MutableState<Boolean>,
    cryptoInstructionsVisible: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // When plan.cryptoOnly is true only the Wallet button is drawn, and its weight of 1f makes
        // it fill the whole row instead of half. If the state still holds YAPE at that point, no
        // button shows as selected, because this row never resets it.
        if (!plan.cryptoOnly) {
            // Picking a method also sets errorText to null, so a message left from an earlier
            // attempt does not stay after switching.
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
        // Passes a dark content color in place of the white default, to sit on its green selected
        // fill.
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

@Composable
private fun PurchasePaymentTypeButton(
    modifier: Modifier,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    selectedContainerColor: Color,
    selectedContentColor: Color = Color.White,
    onClick: () -> Unit
) {
    // Selected buttons use one color for both fill and border, so the outline merges with the
    // fill, while unselected ones get a transparent fill, grey text and a dark border.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) selectedContainerColor else Color.Transparent,
            contentColor = if (selected) selectedContentColor else Color(0xFFB0BAC9)
        ),
        border = BorderStroke(1.dp, if (selected) selectedContainerColor else Color(0xFF2A3140))
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}
