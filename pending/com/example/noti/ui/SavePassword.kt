package com.example.noti.ui

import androidx.compose.runtime.MutableState
import com.example.noti.auth.AuthStore
import com.example.noti.auth.SupabaseAuthException

suspend fun savePassword(
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordInfoText: MutableState<String>,
    passwordErrorText: MutableState<String>,
    savingPassword: MutableState<Boolean>
) {
    val fallback = "No se pudo actualizar la contrasena."
    try {
        // Sends the current field value, not a copy taken before the call; confirmPassword is
        // never compared here.
        AuthStore.updatePassword(newPassword.value)
        // The fields are only cleared on success, so a failed update keeps what was typed for
        // another attempt.
        newPassword.value = ""
        confirmPassword.value = ""
        passwordInfoText.value = "Contrasena actualizada."
    } catch (e: SupabaseAuthException) {
        passwordErrorText.value = e.message ?: fallback
    } catch (e: Exception) {
        passwordErrorText.value = e.message ?: fallback
    } finally {
        savingPassword.value = false
    }
}
