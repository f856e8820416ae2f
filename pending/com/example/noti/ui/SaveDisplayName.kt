package com.example.noti.ui

import androidx.compose.runtime.MutableState
import com.example.noti.auth.AuthStore
import com.example.noti.auth.SupabaseAuthException

suspend fun saveDisplayName(
    normalizedName: String,
    displayName: MutableState<String>,
    nameInfoText: MutableState<String>,
    nameErrorText: MutableState<String>,
    savingName: MutableState<Boolean>
) {
    val fallback = "No se pudo actualizar el usuario."
    try {
        AuthStore.updateDisplayName(normalizedName)
        // The local name only changes after the update call returns without throwing; a failure
        // keeps the old name shown.
        displayName.value = normalizedName
        nameInfoText.value = "Usuario actualizado."
    } catch (e: SupabaseAuthException) {
        nameErrorText.value = e.message ?: fallback
    } catch (e: Exception) {
        nameErrorText.value = e.message ?: fallback
    } finally {
        // Runs on success and on every failure, so the saving flag is always cleared and the form
        // can be used again.
        savingName.value = false
    }
}
