/*
 * Renders the payment method form in one of two modes, Yape (first name, last name and an optional
 * last three phone digits) or a BNB Chain wallet address, and drives saving it. All form data
 * lives in MutableState holders owned by the caller: the composable reads them to pick which
 * fields, messages and button labels to show, and writes them as the user types. A save tap goes
 * to submitForm, which checks the trimmed input in a fixed order and stops at the first failed
 * rule with a single error message. Only when every rule passes does it mark the form as saving
 * and launch savePaymentMethod in the given scope. The cancel button appears only while a method
 * is being edited; it hands field setters to resetForm and then reports the cancellation.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.noti.auth.AuthSession
import com.example.noti.subscription.CryptoUsdtConfig
import com.example.noti.subscription.LocalPaymentMethodRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Input fields, messages and save/cancel actions of the payment method form. Every edit clears
 * both the error and the info message, so a stale result never stays on screen after the user
 * changes input.
 */
@Suppress("LongParameterList")
@Composable
internal fun PaymentMethodPlanFormContent(
    firstNameState: MutableState<String>,
    errorTextState: MutableState<String?>,
    infoTextState: MutableState<String?>,
    lastNameState: MutableState<String>,
    phoneLast3State: MutableState<String>,
    walletAddressState: MutableState<String>,
    selectedModeState: MutableState<PaymentMethodMode>,
    savingState: MutableState<Boolean>,
    scope: CoroutineScope,
    session: AuthSession,
    editingMethodIdState: MutableState<String?>,
    methodsState: MutableState<List<LocalPaymentMethodRecord>>,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
    loadingState: MutableState<Boolean>,
) {
    // Only the selected mode's fields are drawn. The hidden mode's states are left as they are, so
    // switching modes keeps what was typed in them.
    if (selectedModeState.value == PaymentMethodMode.YAPE) {
        // A pasted name longer than 32 characters keeps only its first 32. Surrounding spaces are
        // kept here and removed later by submitForm.
        OutlinedTextField(
            value = firstNameState.value,
            onValueChange = {
                firstNameState.value = it.take(32)
                errorTextState.value = null
                infoTextState.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Primer nombre") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = lastNameState.value,
            onValueChange = {
                lastNameState.value = it.take(32)
                errorTextState.value = null
                infoTextState.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Primer apellido") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // For example, typing "98-765" becomes "98765" after the digit filter, then "987" after
        // take(3).
        OutlinedTextField(
            value = phoneLast3State.value,
            onValueChange = { input ->
                // Keep only digits, at most three of them
                phoneLast3State.value = input.filter { it.isDigit() }.take(3)
                errorTextState.value = null
                infoTextState.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Últimos 3 dígitos del celular") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Los últimos 3 dígitos del N° de celular son referenciales para validación (opcional).",
            color = Color(0xFF8893A2),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    } else {
        // For example, " 0xAB cd" becomes "0xABcd". The 42-character cap allows for the "0x"
        // prefix plus 40 hex characters.
        OutlinedTextField(
            value = walletAddressState.value,
            onValueChange = { input ->
                // Drop whitespace and cap at the length of an EVM address
                walletAddressState.value = input.filterNot { it.isWhitespace() }.take(42)
                errorTextState.value = null
                infoTextState.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Wallet BNB Chain") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Esta será la dirección origen esperada para validar tus pagos en USDT.",
            color = Color(0xFF8893A2),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }

    // The value is copied into a local so the null check smart-casts it for Text. Reading the
    // state directly would not allow that.
    val errorText: String? = errorTextState.value
    if (errorText != null) {
        Spacer(Modifier.height(10.dp))
        Text(errorText, color = Color(0xFFFF8C8C), fontSize = 12.sp, lineHeight = 16.sp)
    }

    // Each validation branch in submitForm clears the info message when it sets an error. The
    // cancel action clears the error when it sets info. On those paths only one of the two
    // messages is shown.
    val infoText: String? = infoTextState.value
    if (infoText != null) {
        Spacer(Modifier.height(10.dp))
        Text(infoText, color = Color(0xFF8EE0AA), fontSize = 12.sp, lineHeight = 16.sp)
    }

    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The saving label takes priority over the edit state, so "Guardando..." shows during a
        // save whether the form is creating or updating.
        val saveLabel: String = if (savingState.value) "Guardando..." else if (editingMethodIdState.value == null) "Guardar método" else "Actualizar método"
        // submitForm sets savingState to true before it launches the save. After that, the button
        // stays disabled, so further taps cannot start a second concurrent save while this state
        // remains true.
        val saveEnabled: Boolean = !loadingState.value && !savingState.value
        PaymentActionButton(saveLabel, Modifier.weight(1f), saveEnabled, true, {
            submitForm(
                scope,
                firstNameState,
                lastNameState,
                phoneLast3State,
                walletAddressState,
                selectedModeState,
                errorTextState,
                infoTextState,
                savingState,
                session,
                editingMethodIdState,
                methodsState,
                yapeMethods,
                walletMethods,
            )
        })
        // editingMethodIdState being non-null marks edit mode. It controls both this button and
        // the "Actualizar" label above.
        if (editingMethodIdState.value != null) {
            // resetForm receives setter lambdas rather than the states, so it can write each field
            // and the editing id without holding the MutableState objects. The messages are set
            // after it returns.
            PaymentActionButton("Cancelar", Modifier.weight(1f), onClick = {
                resetForm(
                    session,
                    yapeMethods,
                    walletMethods,
                    selectedModeState.value,
                    { firstNameState.value = it },
                    { lastNameState.value = it },
                    { phoneLast3State.value = it },
                    { walletAddressState.value = it },
                    { editingMethodIdState.value = it },
                    selectedModeState.value,
                )
                errorTextState.value = null
                infoTextState.value = "Edición cancelada."
            })
        }
    }
}

/**
 * Validates the form for the selected mode and, only if every check passes, starts the save in the
 * background. It shows at most one error at a time.
 */
private fun submitForm(
    scope: CoroutineScope,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    phoneLast3State: MutableState<String>,
    walletAddressState: MutableState<String>,
    selectedModeState: MutableState<PaymentMethodMode>,
    errorTextState: MutableState<String?>,
    infoTextState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    session: AuthSession,
    editingMethodIdState: MutableState<String?>,
    methodsState: MutableState<List<LocalPaymentMethodRecord>>,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
) {
    // The trimmed values are used both for validation and for the save. The states themselves are
    // not rewritten here, so the fields still show the untrimmed text.
    val first = firstNameState.value.trim()
    val last = lastNameState.value.trim()
    val phone = phoneLast3State.value.trim()
    // The wallet value is normalized by CryptoUsdtConfig before both the blank check and the
    // validity check. The same normalized value is passed on to the save.
    val wallet = CryptoUsdtConfig.normalizeWalletAddress(walletAddressState.value)
    // Branches are checked top to bottom and the first match wins. For example, in Yape mode with
    // first "A" and last "", only the first-name error is shown. Checks for the other mode are
    // skipped because each one tests the selected mode.
    when {
        selectedModeState.value == PaymentMethodMode.YAPE && first.length < 2 -> {
            errorTextState.value = "Ingresa tu primer nombre."
            infoTextState.value = null
        }

        selectedModeState.value == PaymentMethodMode.YAPE && last.length < 2 -> {
            errorTextState.value = "Ingresa tu primer apellido."
            infoTextState.value = null
        }

        // The phone digits are optional: blank passes this check. Because input is already limited
        // to at most three digits, only one or two digits can fail, for example "12".
        selectedModeState.value == PaymentMethodMode.YAPE && phone.isNotBlank() && phone.length != 3 -> {
            errorTextState.value = "Si agregas los últimos 3 dígitos, deben ser exactamente 3."
            infoTextState.value = null
        }

        // The blank check comes before the format check, so an empty wallet gets a prompt to enter
        // one rather than a format error.
        selectedModeState.value == PaymentMethodMode.WALLET && wallet.isBlank() -> {
            errorTextState.value = "Ingresa tu wallet BNB Chain."
            infoTextState.value = null
        }

        selectedModeState.value == PaymentMethodMode.WALLET && !CryptoUsdtConfig.isValidWalletAddress(wallet) -> {
            errorTextState.value = "La wallet debe ser una dirección EVM válida de 42 caracteres."
            infoTextState.value = null
        }

        else -> {
            // These state writes happen synchronously, before the coroutine starts. The save
            // button is therefore disabled and the old messages are cleared from the next
            // recomposition on.
            savingState.value = true
            errorTextState.value = null
            infoTextState.value = null
            // The save runs in the caller-provided scope. It receives the already validated
            // trimmed values plus the states it may update with the result.
            scope.launch {
                savePaymentMethod(
                    session,
                    first,
                    last,
                    phone,
                    wallet,
                    editingMethodIdState,
                    selectedModeState,
                    firstNameState,
                    lastNameState,
                    phoneLast3State,
                    walletAddressState,
                    methodsState,
                    yapeMethods,
                    walletMethods,
                    infoTextState,
                    errorTextState,
                    savingState,
                )
            }
        }
    }
}
