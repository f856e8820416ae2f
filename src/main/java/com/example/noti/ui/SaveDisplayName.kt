/*
 * Saves a display name through AuthStore and reports back through the caller's setters: the name
 * and an info message on success, or an error message if an exception is thrown.
 */
package com.example.noti.ui

import com.example.noti.auth.AuthStore
import com.example.noti.auth.SupabaseAuthException

suspend fun saveDisplayName(
    normalizedName: String,
    displayName: (String) -> Unit,
    displayNameInfo: (String?) -> Unit,
    displayNameError: (String?) -> Unit,
    displayNameLoading: (Boolean) -> Unit
) {
    val fallback = "No se pudo actualizar el usuario."
    try {
        AuthStore.updateDisplayName(normalizedName)
        displayName(normalizedName)
        displayNameInfo("Usuario actualizado.")
    } catch (e: SupabaseAuthException) {
        displayNameError(e.message ?: fallback)
    } catch (e: Exception) {
        displayNameError(e.message ?: fallback)
    } finally {
        // Runs on success and failure alike, so the loading flag always ends false.
        displayNameLoading(false)
    }
}
