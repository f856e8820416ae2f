package com.example.noti.ui

import androidx.compose.runtime.MutableState

import com.example.noti.auth.AuthSession
import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.LocalPaymentMethodStore
import com.example.noti.subscription.hasWalletData
import com.example.noti.subscription.hasYapeData

/**
 * Persists one payment method, then refreshes the list and form. Fields outside the selected mode
 * pass through unchanged, so a record can carry both Yape and wallet data. saving is always reset
 * to false, whether the save succeeds or fails.
 */
internal suspend fun savePaymentMethod(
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
        val existingMethodId = editingMethodId.value
        // Only the fields of the selected mode use the normalized input; the others keep the form values.
        val savedFirst = if (selectedMode.value == PaymentMethodMode.YAPE) {
            normalizedFirstName
        } else {
            firstName.value
        }
        val savedLast = if (selectedMode.value == PaymentMethodMode.YAPE) {
            normalizedLastName
        } else {
            lastName.value
        }
        val savedPhone = if (selectedMode.value == PaymentMethodMode.YAPE) {
            normalizedPhoneLast3
        } else {
            phoneLast3.value
        }
        val savedWallet = if (selectedMode.value == PaymentMethodMode.WALLET) {
            normalizedWalletAddress
        } else {
            walletAddress.value
        }
        LocalPaymentMethodStore.saveMethod(
            userId = userId,
            methodId = existingMethodId,
            firstName = savedFirst,
            lastName = savedLast,
            phoneLast3 = savedPhone,
            walletAddress = savedWallet,
        )
        // The stored list is reloaded rather than patched locally, so the UI reflects whatever
        // the store actually saved.
        LocalPaymentMethodStore.listMethods(userId)
    }.onSuccess { loadedMethods ->
        methods.value = loadedMethods
        // The form is reset from the reloaded list, not from the lists captured before the save,
        // so the saved method is the one loaded.
        resetForm(
            session = session,
            yapeMethods = loadedMethods.filter(::hasYapeData),
            walletMethods = loadedMethods.filter(::hasWalletData),
            selectedMode = selectedMode.value,
            firstName = { firstName.value = it },
            lastName = { lastName.value = it },
            phoneLast3 = { phoneLast3.value = it },
            walletAddress = { walletAddress.value = it },
            editingMethodId = { editingMethodId.value = it },
            modeOverride = selectedMode.value,
        )
        // The mode is read again here. It is the same mode that was saved, as long as nothing
        // changes it while the save suspends.
        infoText.value = if (selectedMode.value == PaymentMethodMode.YAPE) {
            "Método Yape guardado correctamente."
        } else {
            "Wallet guardada correctamente."
        }
    }.onFailure { exception ->
        errorText.value = exception.message ?: "No se pudo guardar el método de pago."
    }
    // Outside runCatching, so the saving flag clears on both paths. An exception thrown inside
    // onSuccess would skip this line.
    saving.value = false
}
