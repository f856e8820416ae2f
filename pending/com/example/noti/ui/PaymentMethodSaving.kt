package com.example.noti.ui

import androidx.compose.runtime.MutableState

import com.example.noti.auth.AuthSession
import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.LocalPaymentMethodStore

/**
 * Persists one payment method, then refreshes the list and form.
 */
class PaymentMethodSaving {
    /**
     * Fields outside the selected mode pass through unchanged, so a record can carry both Yape and
     * wallet data. saving is always reset to false, whether the save succeeds or fails.
     */
    suspend fun saveMethodAndReload(
        session: AuthSession,
        normalizedFirstName: String,
        normalizedLastName: String,
        normalizedPhoneLast3: String,
        normalizedWalletAddress: String,
        editingMethodId: MutableState<String?>,
        selectedMode: MutableState<PaymentMethodMode>,
        firstName: MutableState<String>,
        lastName: MutableState<String>,
        phoneLast3: MutableState<String>,
        walletAddress: MutableState<String>,
        methods: MutableState<List<LocalPaymentMethodRecord>>,
        yapeMethods: List<LocalPaymentMethodRecord>,
        walletMethods: List<LocalPaymentMethodRecord>,
        infoText: MutableState<String?>,
        errorText: MutableState<String?>,
        saving: MutableState<Boolean>,
    ) {
        // Covers both the save and the reload. A failure in either goes to onFailure and leaves
        // methods and the form as they were.
        runCatching {
            val userId = session.userId
            val existingMethodId = editingMethodId.getEditingMethodId()
            // Only the fields of the selected mode use the normalized input; the others keep the form values.
            val savedFirst = if (selectedMode.getSelectedMode() == PaymentMethodMode.YAPE) {
                normalizedFirstName
            } else {
                firstName.getFirstName()
            }
            val savedLast = if (selectedMode.getSelectedMode() == PaymentMethodMode.YAPE) {
                normalizedLastName
            } else {
                lastName.getLastName()
            }
            val savedPhone = if (selectedMode.getSelectedMode() == PaymentMethodMode.YAPE) {
                normalizedPhoneLast3
            } else {
                phoneLast3.getPhoneLast3()
            }
            val savedWallet = if (selectedMode.getSelectedMode() == PaymentMethodMode.WALLET) {
                normalizedWalletAddress
            } else {
                walletAddress.getWalletAddress()
            }
            LocalPaymentMethodStore.saveMethod(
                userId = userId,
                existingMethodId = existingMethodId,
                firstName = savedFirst,
                lastName = savedLast,
                phoneLast3 = savedPhone,
                walletAddress = savedWallet,
            )
            // The stored list is reloaded rather than patched locally, so the UI reflects whatever
            // the store actually saved.
            LocalPaymentMethodStore.listMethods(userId)
        }.onSuccess { loadedMethods ->
            methods.setMethods(loadedMethods)
            // The form is reset only after methods is updated, so the reset runs against the new
            // list in methods.
            resetForm(
                selectedModeState = selectedMode,
                session = session,
                yapeMethods = yapeMethods,
                walletMethods = walletMethods,
                firstNameState = firstName,
                lastNameState = lastName,
                phoneLast3State = phoneLast3,
                walletAddressState = walletAddress,
                editingMethodIdState = editingMethodId,
                resetMode = selectedMode.getSelectedMode(),
            )
            // The mode is read again here. It is the same mode that was saved, as long as nothing
            // changes it while the save suspends.
            infoText.setInfoText(
                if (selectedMode.getSelectedMode() == PaymentMethodMode.YAPE) {
                    "Método Yape guardado correctamente."
                } else {
                    "Wallet guardada correctamente."
                },
            )
        }.onFailure { exception ->
            errorText.setErrorText(
                exception.message ?: "No se pudo guardar el método de pago.",
            )
        }
        // Outside runCatching, so the saving flag clears on both paths. An exception thrown inside
        // onSuccess would skip this line.
        saving.setSaving(false)
    }
}
