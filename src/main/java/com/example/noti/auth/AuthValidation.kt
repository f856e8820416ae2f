/*
 * Normalizes and checks user-entered account fields. The clamp functions cut input to the maximum
 * lengths, and the email and display name are also trimmed. The errors functions return Spanish
 * messages, and the list is empty when the value passes.
 */
package com.example.noti.auth

object AuthValidation {
    const val MIN_DISPLAY_NAME_LENGTH = 6
    const val MAX_DISPLAY_NAME_LENGTH = 20
    const val MIN_PASSWORD_LENGTH = 6
    const val MAX_PASSWORD_LENGTH = 20
    const val MAX_EMAIL_LENGTH = 254

    fun trimAndClampEmail(input: String): String = input.trim().take(MAX_EMAIL_LENGTH)

    /**
     * Whitespace runs, including tabs and newlines, collapse to one space before trimming and
     * cutting. For example, "  ab\n\tcd  " becomes "ab cd", and the result is then cut to 20
     * characters.
     */
    fun clampDisplayName(input: String): String {
        return input
            .replace(Regex("\\s+"), " ")
            .replace("\n", " ")
            .replace("\r", " ")
            .trim()
            .take(MAX_DISPLAY_NAME_LENGTH)
    }

    fun clampPassword(input: String): String = input.take(MAX_PASSWORD_LENGTH)

    /**
     * The length is measured after trimming. The two bounds exclude each other, so the result
     * holds at most one message.
     */
    fun displayNameErrors(displayName: String): List<String> {
        val errors = mutableListOf<String>()
        val normalized = displayName.trim()
        if (normalized.length < MIN_DISPLAY_NAME_LENGTH) {
            errors += "El usuario debe tener al menos $MIN_DISPLAY_NAME_LENGTH caracteres."
        }
        if (normalized.length > MAX_DISPLAY_NAME_LENGTH) {
            errors += "El usuario no puede exceder $MAX_DISPLAY_NAME_LENGTH caracteres."
        }
        return errors
    }

    /**
     * The password is not trimmed, and every failed rule adds its own message. For example,
     * "abc123" fails only the special-character rule.
     */
    fun passwordErrors(password: String): List<String> {
        val errors = mutableListOf<String>()
        if (password.length < MIN_PASSWORD_LENGTH) {
            errors += "La contrasena debe tener al menos $MIN_PASSWORD_LENGTH caracteres."
        }
        if (password.length > MAX_PASSWORD_LENGTH) {
            errors += "La contrasena no puede exceder $MAX_PASSWORD_LENGTH caracteres."
        }
        if (password.any { it.isWhitespace() }) {
            errors += "La contrasena no debe contener espacios."
        }
        if (password.none { it.isLetter() }) {
            errors += "La contrasena debe incluir al menos una letra."
        }
        if (password.none { it.isDigit() }) {
            errors += "La contrasena debe incluir al menos un numero."
        }
        // Any character that is neither a letter, a digit nor whitespace counts as special, for
        // example "!" or "_".
        if (password.none { !it.isLetterOrDigit() && !it.isWhitespace() }) {
            errors += "La contrasena debe incluir al menos un caracter especial."
        }
        return errors
    }
}
