/*
 * Updates the password through AuthStore. On success it clears both password fields through the
 * setters and posts an info message. A thrown exception instead posts its message, or a fixed
 * fallback when it has none.
 */
package com.example.noti.ui

import com.example.noti.auth.AuthStore
import com.example.noti.auth.SupabaseAuthException

suspend fun savePassword(
    password: String,
    newPassword: (String) -> Unit,
    confirmPassword: (String) -> Unit,
    passwordInfo: (String?) -> Unit,
    passwordError: (String?) -> Unit,
    passwordLoading: (Boolean) -> Unit
) {
    val fallback = "No se pudo actualizar la contrasena."
    try {
        // Sends the value the caller validated; confirmPassword is never compared here.
        AuthStore.updatePassword(password)
        newPassword("")
        confirmPassword("")
        passwordInfo("Contrasena actualizada.")
    } catch (e: SupabaseAuthException) {
        passwordError(e.message ?: fallback)
    } catch (e: Exception) {
        passwordError(e.message ?: fallback)
    } finally {
        // Clears loading after either outcome.
        passwordLoading(false)
    }
}
