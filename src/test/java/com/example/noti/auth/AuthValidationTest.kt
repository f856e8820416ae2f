/*
 * Checks AuthValidation's rules on plain strings without Android. Display names are trimmed,
 * joined onto one line and cut to 20 characters. Passwords need a special character and no spaces,
 * each failure with its own message.
 */
package com.example.noti.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthValidationTest {
    @Test fun displayNameIsClampedToOneLineAndMeasuredByLength() {
        // Collapsing spaces and the line break gives "Ana Maria Lopez Garcia Ruiz", and its first
        // 20 characters are "Ana Maria Lopez Garc".
        val name = AuthValidation.clampDisplayName("  Ana \n  Maria  Lopez Garcia Ruiz ")
        assertEquals("Ana Maria Lopez Garc", name)
        assertTrue(AuthValidation.displayNameErrors(name).isEmpty())
        assertEquals(1, AuthValidation.displayNameErrors("Ana").size)
    }

    @Test fun passwordNeedsLetterDigitAndSpecialWithoutSpaces() {
        assertTrue(AuthValidation.passwordErrors("abc123!").isEmpty())
        assertEquals(
            listOf("La contrasena debe incluir al menos un caracter especial."),
            AuthValidation.passwordErrors("abc123"),
        )
        assertEquals(listOf("La contrasena no debe contener espacios."), AuthValidation.passwordErrors("abc 12!"))
    }
}
