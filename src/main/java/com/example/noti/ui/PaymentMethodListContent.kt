/*
 * Renders the saved payment methods for the current mode as one of three states: a loading line,
 * an empty-state message or a column of cards. Every piece of form and message state is a
 * MutableState owned by the caller, so the card callbacks write straight into the parent's fields.
 * Editing fills the form through loadForm with the chosen record. Deleting launches a coroutine on
 * the given scope that removes the record, reloads the stored list, and clears the form only when
 * the deleted record was the one being edited.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.noti.auth.AuthSession
import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.LocalPaymentMethodStore
import com.example.noti.subscription.hasWalletData
import com.example.noti.subscription.hasYapeData
import java.text.DateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lists the saved payment methods of the selected mode, with edit and delete actions. */
@Composable
internal fun PaymentMethodListContent(
    visibleMethods: List<LocalPaymentMethodRecord>,
    loading: MutableState<Boolean>,
    selectedMode: MutableState<PaymentMethodMode>,
    dateFormatter: DateFormat,
    session: AuthSession,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phoneLast3: MutableState<String>,
    walletAddress: MutableState<String>,
    editingMethodId: MutableState<String?>,
    errorText: MutableState<String?>,
    infoText: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    methods: MutableState<List<LocalPaymentMethodRecord>>,
) {
    // Loading takes precedence, so a list that is still loading shows this line even when
    // visibleMethods already holds entries.
    if (loading.value) {
        Text(
            text = "Cargando métodos...",
            color = Color(0xFFB0BAC9),
            fontSize = 13.sp,
        )
    } else if (visibleMethods.isEmpty()) {
        // The empty message depends only on the selected mode; any mode other than YAPE gets the
        // wallet wording.
        Text(
            text = if (selectedMode.value == PaymentMethodMode.YAPE) {
                "Aún no has guardado un método Yape."
            } else {
                "Aún no has guardado una wallet."
            },
            color = Color(0xFFB0BAC9),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each card's lambdas capture its own method, so edit and delete always act on that
            // record rather than on whatever is selected later.
            visibleMethods.forEach { method ->
                LocalPaymentMethodCard(
                    method = method,
                    mode = selectedMode.value,
                    dateFormatter = dateFormatter,
                    onEdit = {
                        if (hasWalletData(method) && !hasYapeData(method)) {
                            // If hasWalletData is true and hasYapeData is false for this record,
                            // the mode is switched to WALLET before loadForm runs. loadForm and
                            // the info text below then both read WALLET. In every other case the
                            // current mode is kept.
                            selectedMode.value = PaymentMethodMode.WALLET
                        }
                        loadForm(
                            session = session,
                            yapeMethods = yapeMethods,
                            walletMethods = walletMethods,
                            selectedMode = selectedMode.value,
                            firstName = { firstName.value = it },
                            lastName = { lastName.value = it },
                            phoneLast3 = { phoneLast3.value = it },
                            walletAddress = { walletAddress.value = it },
                            editingMethodId = { editingMethodId.value = it },
                            recordOverride = method,
                            modeOverride = selectedMode.value,
                        )
                        errorText.value = null
                        infoText.value = if (selectedMode.value == PaymentMethodMode.YAPE) {
                            "Editando método Yape."
                        } else {
                            "Editando wallet registrada."
                        }
                    },
                    onDelete = {
                        launchDeleteMethod(
                            scope = scope,
                            session = session,
                            method = method,
                            methods = methods,
                            editingMethodId = editingMethodId,
                            selectedMode = selectedMode,
                            yapeMethods = yapeMethods,
                            walletMethods = walletMethods,
                            firstName = firstName,
                            lastName = lastName,
                            phoneLast3 = phoneLast3,
                            walletAddress = walletAddress,
                            infoText = infoText,
                            errorText = errorText,
                        )
                    },
                )
            }
        }
    }
}

/** Deletes the method, reloads the list and updates the form and messages. */
private fun launchDeleteMethod(
    scope: CoroutineScope,
    session: AuthSession,
    method: LocalPaymentMethodRecord,
    methods: MutableState<List<LocalPaymentMethodRecord>>,
    editingMethodId: MutableState<String?>,
    selectedMode: MutableState<PaymentMethodMode>,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phoneLast3: MutableState<String>,
    walletAddress: MutableState<String>,
    infoText: MutableState<String?>,
    errorText: MutableState<String?>,
) {
    // The coroutine's outcome is handled inside this launch, so the card's callback returns at
    // once and the state changes arrive when the store calls finish.
    scope.launch {
        // Both store calls share one runCatching, so an exception from either one reaches
        // onFailure. If deleteMethod throws, listMethods is never called.
        val deleteResult = runCatching {
            LocalPaymentMethodStore.deleteMethod(session.userId, method.id)
            // The list is re-read from the store instead of having the record removed locally, so
            // methods.value matches what the store holds after the delete.
            LocalPaymentMethodStore.listMethods(session.userId)
        }

        deleteResult.onSuccess { updatedMethods ->
            methods.value = updatedMethods
            // The form is reset only when the deleted record is the one loaded for editing.
            // Otherwise any in-progress edit of another record is left untouched.
            if (editingMethodId.value == method.id) {
                resetForm(
                    session = session,
                    yapeMethods = yapeMethods,
                    walletMethods = walletMethods,
                    selectedMode = selectedMode.value,
                    firstName = { firstName.value = it },
                    lastName = { lastName.value = it },
                    phoneLast3 = { phoneLast3.value = it },
                    walletAddress = { walletAddress.value = it },
                    editingMethodId = { editingMethodId.value = it },
                    modeOverride = selectedMode.value,
                )
            }
            // The wording is chosen from the mode at the time the delete completes, not when the
            // delete button was pressed.
            infoText.value = if (selectedMode.value == PaymentMethodMode.YAPE) {
                "Método Yape eliminado."
            } else {
                "Wallet eliminada."
            }
            // Clearing the error after a success keeps any message from an earlier failed action
            // from showing next to the success text.
            errorText.value = null
        }.onFailure {
            // A failure whose exception has a null message falls back to the fixed Spanish text.
            // The info text is then cleared so that only the error is shown.
            errorText.value = it.message ?: "No se pudo eliminar el método."
            infoText.value = null
        }
    }
}
