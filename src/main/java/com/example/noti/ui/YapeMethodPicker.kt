/*
 * Shows the Yape payment-method area of a purchase flow in one of three states: a loading notice,
 * a prompt to add a method when none is current, or a dropdown picker followed by a summary card.
 * All state is hoisted, because the caller owns the expanded flag, the selection id, the error
 * text and the loading flag. This function only writes the selection id, and turning it into
 * currentMethod is left to the caller.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.PaymentMethodType

@Composable
internal fun YapeMethodPicker(
    currentMethod: LocalPaymentMethodRecord?,
    availableYapeMethods: List<LocalPaymentMethodRecord>,
    methodPickerExpanded: MutableState<Boolean>,
    selectedMethodId: MutableState<String?>,
    errorText: MutableState<String?>,
    loadingMethod: MutableState<Boolean>
) {
    // Loading is checked first, so a currentMethod left over from before stays hidden while
    // methods are being fetched.
    if (loadingMethod.value) {
        PurchaseInlineMessage(
            text = "Cargando metodos de pago...",
            textColor = Color(0xFFD7DCFF)
        )
    } else if (currentMethod == null) {
        PurchaseInlineMessage(
            text = "Agrega un metodo de pago Yape para continuar con tu compra.",
            textColor = Color(0xFFD7DCFF)
        )
    } else {
        // Choosing a method stores only its id, closes the menu and clears any error, while
        // tapping the picker just flips the expanded flag.
        SavedMethodPicker(
            label = "Cuenta Yape",
            methods = availableYapeMethods,
            selectedMethod = currentMethod,
            methodType = PaymentMethodType.YAPE,
            expanded = methodPickerExpanded.value,
            onToggle = { methodPickerExpanded.value = !methodPickerExpanded.value },
            onSelect = { selectedMethodId.value = it.id
                methodPickerExpanded.value = false
                errorText.value = null }
        )
        Spacer(Modifier.height(12.dp))
        // The card shows currentMethod as it was passed in, so it changes only after the caller
        // works it out again from the new selection id.
        PaymentMethodSummaryCard(
            method = currentMethod,
            methodType = PaymentMethodType.YAPE
        )
    }
}
