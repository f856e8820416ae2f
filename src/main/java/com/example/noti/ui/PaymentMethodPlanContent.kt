/*
 * Renders the Yape and wallet (BEP-20) mode chips and, below them, the update time of the first
 * visible payment method. Each chip click sets the selected mode, passes the session, the method
 * lists, the mode and setters for the form states to resetForm, and then clears the error and info
 * messages. The caller owns every MutableState, so the form fields change through the setters
 * given to resetForm, not through reads here.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.noti.auth.AuthSession
import com.example.noti.subscription.LocalPaymentMethodRecord

import java.text.DateFormat
import java.util.Date

/**
 * The form, error and info states are only written here, by the click handlers, and never read;
 * visibleMethods is used only for the timestamp line.
 */
@Composable
internal fun PaymentMethodPlanContent(
    visibleMethods: List<LocalPaymentMethodRecord>,
    selectedModeState: MutableState<PaymentMethodMode>,
    session: AuthSession,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    phoneLast3State: MutableState<String>,
    walletAddressState: MutableState<String>,
    editingMethodIdState: MutableState<String?>,
    errorTextState: MutableState<String?>,
    infoTextState: MutableState<String?>,
    dateFormatter: DateFormat,
) {
    // Reading the value during composition makes the chips recompose when the mode changes, while
    // the click lambdas read the state again at click time.
    val selectedMode = selectedModeState.value

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying remember on the session and both lists rebuilds the lambda when they change, so
        // resetForm gets the current lists instead of ones captured in an earlier composition.
        val onYapeModeClick = remember(
            selectedModeState,
            session,
            yapeMethods,
            walletMethods,
            firstNameState,
            lastNameState,
            phoneLast3State,
            walletAddressState,
            editingMethodIdState,
            errorTextState,
            infoTextState,
        ) {
            {
                // The mode is set before resetForm, so its selectedMode argument already reads
                // YAPE and matches modeOverride.
                selectedModeState.value = PaymentMethodMode.YAPE
                resetForm(
                    session = session,
                    yapeMethods = yapeMethods,
                    walletMethods = walletMethods,
                    selectedMode = selectedModeState.value,
                    firstName = { firstNameState.value = it },
                    lastName = { lastNameState.value = it },
                    phoneLast3 = { phoneLast3State.value = it },
                    walletAddress = { walletAddressState.value = it },
                    editingMethodId = { editingMethodIdState.value = it },
                    modeOverride = PaymentMethodMode.YAPE,
                )
                // Messages are cleared after the reset, so an error or info note from the previous
                // mode does not stay on screen.
                errorTextState.value = null
                infoTextState.value = null
            }
        }
        PaymentSelectableChip("Yape", selectedMode == PaymentMethodMode.YAPE, onYapeModeClick)
        Spacer(modifier = Modifier.width(10.dp))
        // Mirrors the Yape handler with WALLET in both the state and modeOverride, keyed on the
        // same values.
        val onWalletModeClick = remember(
            selectedModeState,
            session,
            yapeMethods,
            walletMethods,
            firstNameState,
            lastNameState,
            phoneLast3State,
            walletAddressState,
            editingMethodIdState,
            errorTextState,
            infoTextState,
        ) {
            {
                selectedModeState.value = PaymentMethodMode.WALLET
                resetForm(
                    session = session,
                    yapeMethods = yapeMethods,
                    walletMethods = walletMethods,
                    selectedMode = selectedModeState.value,
                    firstName = { firstNameState.value = it },
                    lastName = { lastNameState.value = it },
                    phoneLast3 = { phoneLast3State.value = it },
                    walletAddress = { walletAddressState.value = it },
                    editingMethodId = { editingMethodIdState.value = it },
                    modeOverride = PaymentMethodMode.WALLET,
                )
                errorTextState.value = null
                infoTextState.value = null
            }
        }
        // Only this chip passes its own selected and text colours, so its look differs from the
        // Yape chip.
        PaymentSelectableChip(
            text = "Wallet (BEP-20)",
            selected = selectedMode == PaymentMethodMode.WALLET,
            onClick = onWalletModeClick,
            selectedColor = Color(0xFF111111),
            textColor = Color(0xFF53FC18),
        )
    }

    // Only the first entry is used, so its order comes from the caller; an empty list shows
    // neither the spacer nor the text.
    visibleMethods.firstOrNull()?.updatedAtMillis?.let { updatedAt ->
        Spacer(modifier = Modifier.height(10.dp))
        // The value is read as epoch milliseconds, so 86400000 gives one day after the epoch,
        // formatted with the caller's pattern and locale.
        Text(
            text = "Último método actualizado: ${dateFormatter.format(Date(updatedAt))}",
            color = Color(0xFF8893A2),
            fontSize = 12.sp,
        )
    }
}

