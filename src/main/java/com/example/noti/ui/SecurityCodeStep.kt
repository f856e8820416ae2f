/*
 * Renders two stacked input fields, a numeric security code and a free-text operation number, each
 * bound to state the caller owns. Every edit to either field clears the shared error message, so
 * an old validation error goes away as soon as the user types again.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun SecurityCodeStep(
    securityCode: MutableState<String>,
    errorText: MutableState<String?>,
    fieldColors: TextFieldColors,
    operationNumber: MutableState<String>
) {
    // Filtering happens before truncating, so pasting "a1b2c3d4" gives "123" rather than the first
    // three raw characters; the number keyboard is only a hint, so the filter still matters.
    OutlinedTextField(
        value = securityCode.value,
        onValueChange = {
            // Keep only digits, at most three of them
            securityCode.value = it.filter(Char::isDigit).take(3)
            errorText.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Código de seguridad") },
        supportingText = { Text("3 dígitos") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = fieldColors
    )
    Spacer(Modifier.height(10.dp))
    // Only the length is limited here, so letters, spaces and symbols all pass, and a 45-character
    // paste keeps just its first 40.
    OutlinedTextField(
        value = operationNumber.value,
        onValueChange = {
            operationNumber.value = it.take(40)
            errorText.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Número de operación") },
        visualTransformation = VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        colors = fieldColors
    )
}
