/*
 * Renders a sign-in and sign-up form in Compose and sends what the user types to AuthStore for
 * login or registration. AuthScreen holds all form state in remembered variables and hands setter
 * lambdas to plain helper functions, so the helpers can change the UI without owning any state. A
 * mode switch or text link calls resetForModeChange, which clears every field except the email.
 * The submit button calls onSubmit, which validates in a fixed order, sets loading, and runs the
 * AuthStore call in a coroutine tied to the screen. Error and info messages come back through the
 * same setters, and loading locks the inputs until the call ends.
 */
package com.example.noti.ui

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.noti.auth.AuthStore
import com.example.noti.auth.AuthValidation
import com.example.noti.auth.SupabaseAuthException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the whole auth form in remembered state, so values survive recomposition but not a
 * configuration change, since remember is used rather than rememberSaveable.
 */
@Composable
fun AuthScreen(modifier: Modifier = Modifier) {
    // This scope is cancelled when AuthScreen leaves composition, and any auth coroutine launched
    // from onSubmit is cancelled with it.
    val scope = rememberCoroutineScope()

    var mode by remember { mutableStateOf(AuthMode.Login) }
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var showConfirmPassword by remember { mutableStateOf(false) }
    // Set only by the password field's onFocusChanged and cleared by resetForModeChange; it
    // decides whether the password rules hint is shown.
    var passwordFieldFocused by remember { mutableStateOf(false) }
    // True while an auth request runs. It disables every field, the mode switch, the text link and
    // the submit button, and onSubmit also reads it as a guard.
    var loading by remember { mutableStateOf(false) }
    // errorText and infoText can both be non-null, but only one message card is shown and the
    // error always wins.
    var errorText by remember { mutableStateOf<String?>(null) }
    var infoText by remember { mutableStateOf<String?>(null) }
    val formScroll = rememberScrollState()

    // The title follows mode on each recomposition, so switching to Register changes the heading
    // at once.
    val title = if (mode == AuthMode.Login) {
        appText("Bienvenido de nuevo")
    } else {
        appText("Crea tu cuenta")
    }

    // verticalScroll comes before padding, so the padding scrolls with the form;
    // navigationBarsPadding keeps the bottom of the form clear of the system navigation bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(formScroll)
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card container is transparent so the gradient Box inside it gives the visible
        // background, and the 30.dp rounded border frames it.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(30.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF242935))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color(0xFF181B22), Color(0xFF101217))
                        )
                    )
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Gettstream",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))

                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )

                    // The guard on selected != mode means tapping the tab that is already active
                    // does nothing, so it does not wipe the fields the way a real mode change
                    // would.
                    AuthModeSwitch(
                        mode = mode,
                        enabled = !loading,
                        onSelect = { selected ->
                            if (selected != mode) {
                                resetForModeChange(
                                    mode = { mode = it },
                                    errorText = { errorText = it },
                                    infoText = { infoText = it },
                                    displayName = { displayName = it },
                                    password = { password = it },
                                    confirmPassword = { confirmPassword = it },
                                    showPassword = { showPassword = it },
                                    showConfirmPassword = { showConfirmPassword = it },
                                    passwordFieldFocused = { passwordFieldFocused = it },
                                    newMode = selected
                                )
                            }
                        }
                    )

                    // The display-name field exists only in Register mode, and its value is
                    // cleared on every mode change, so a login attempt never carries a leftover
                    // name.
                    if (mode == AuthMode.Register) {
                        AuthField(
                            value = displayName,
                            onValueChange = { displayName = AuthValidation.clampDisplayName(it) },
                            label = "Nombre de usuario",
                            enabled = !loading
                        )
                    }

                    // Each keystroke is replaced by the result of
                    // AuthValidation.trimAndClampEmail, so the field shows the cleaned text rather
                    // than the raw input.
                    AuthField(
                        value = email,
                        onValueChange = { email = AuthValidation.trimAndClampEmail(it) },
                        label = "Correo",
                        enabled = !loading
                    )

                    // The focus modifier is passed in and AuthField chains fillMaxWidth after it,
                    // so focus tracking is on the text field itself.
                    AuthField(
                        value = password,
                        onValueChange = { password = AuthValidation.clampPassword(it) },
                        label = "Contraseña",
                        enabled = !loading,
                        modifier = Modifier.onFocusChanged { passwordFieldFocused = it.isFocused },
                        transformation = if (showPassword) {
                            androidx.compose.ui.text.input.VisualTransformation.None
                        } else {
                            androidx.compose.ui.text.input.PasswordVisualTransformation()
                        },
                        trailingLabel = if (showPassword) "Ocultar" else "Mostrar",
                        onTrailingClick = { showPassword = !showPassword }
                    )

                    // The confirm field has no focus modifier, so the rules hint never appears
                    // while only this field has focus.
                    if (mode == AuthMode.Register) {
                        AuthField(
                            value = confirmPassword,
                            onValueChange = { confirmPassword = AuthValidation.clampPassword(it) },
                            label = "Confirmar contraseña",
                            enabled = !loading,
                            transformation = if (showConfirmPassword) {
                                androidx.compose.ui.text.input.VisualTransformation.None
                            } else {
                                androidx.compose.ui.text.input.PasswordVisualTransformation()
                            },
                            trailingLabel = if (showConfirmPassword) "Ocultar" else "Mostrar",
                            onTrailingClick = { showConfirmPassword = !showConfirmPassword }
                        )
                    }

                    // The error check comes first, so if both messages were set only the error
                    // would show. The fallback to an empty string only satisfies the type after
                    // the null check.
                    if (errorText != null) {
                        AuthMessageCard(message = errorText ?: "", error = true)
                    } else if (infoText != null) {
                        AuthMessageCard(message = infoText ?: "", error = false)
                    }

                    // The hint depends only on focus, not on whether the current password already
                    // meets the rules.
                    if (passwordFieldFocused) {
                        Text(
                            text = appText("Reglas: contraseña de 8 a 64 caracteres con letras, números y un símbolo especial."),
                            color = Color(0xFF8893A2),
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }

                    // The when branches are checked in order, so while loading the label is the
                    // processing text in either mode; otherwise it depends on mode.
                    val ctaLabel = when {
                        loading -> appText("Procesando...")
                        mode == AuthMode.Login -> appText("Entrar")
                        else -> appText("Crear cuenta")
                    }

                    // The click passes the field values as they are at that moment, but state
                    // changes go through lambdas. isLoading reads the live loading state, not a
                    // copy.
                    Button(
                        onClick = {
                            onSubmit(
                                scope = scope,
                                isLoading = { loading },
                                loading = { loading = it },
                                errorText = { errorText = it },
                                infoText = { infoText = it },
                                displayName = displayName,
                                email = email,
                                password = password,
                                mode = mode,
                                confirmPassword = confirmPassword,
                                onModeChange = { mode = it },
                                onPasswordClear = {
                                    password = ""
                                    confirmPassword = ""
                                }
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = !loading,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        )
                    ) {
                        Text(
                            text = ctaLabel,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // A text link below the button that does the same job as the mode switch.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (mode == AuthMode.Login) {
                                appText("¿No tienes cuenta?")
                            } else {
                                appText("¿Ya tienes cuenta?")
                            },
                            color = Color(0xFF97A2B3),
                            fontSize = 13.sp
                        )
                        // Unlike the switch, this link always flips the mode, so each tap clears
                        // the fields.
                        TextButton(
                            onClick = {
                                resetForModeChange(
                                    mode = { mode = it },
                                    errorText = { errorText = it },
                                    infoText = { infoText = it },
                                    displayName = { displayName = it },
                                    password = { password = it },
                                    confirmPassword = { confirmPassword = it },
                                    showPassword = { showPassword = it },
                                    showConfirmPassword = { showConfirmPassword = it },
                                    passwordFieldFocused = { passwordFieldFocused = it },
                                    newMode = if (mode == AuthMode.Login) AuthMode.Register else AuthMode.Login
                                )
                            },
                            enabled = !loading
                        ) {
                            Text(
                                text = appText(if (mode == AuthMode.Login) "Registro" else "Login"),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun validateEmail(emailValue: String): String? {
    val value = emailValue.trim()
    if (value.isBlank()) return translateAppText("El correo es obligatorio.")
    if (value.length > 254) return translateAppText("El correo es demasiado largo.")
    if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) return translateAppText("Correo inválido.")
    return null
}

/**
 * Returns only the first entry from AuthValidation.passwordErrors, or null when that list is
 * empty, so the form shows one password problem at a time.
 */
private fun validatePassword(passwordValue: String): String? {
    return AuthValidation.passwordErrors(passwordValue).firstOrNull()
}

/**
 * Puts the form into a fresh state for newMode through the caller's setters. It clears the
 * messages, display name, both passwords, both visibility toggles and the focus flag.
 */
private fun resetForModeChange(
    mode: (AuthMode) -> Unit,
    errorText: (String?) -> Unit,
    infoText: (String?) -> Unit,
    displayName: (String) -> Unit,
    password: (String) -> Unit,
    confirmPassword: (String) -> Unit,
    showPassword: (Boolean) -> Unit,
    showConfirmPassword: (Boolean) -> Unit,
    passwordFieldFocused: (Boolean) -> Unit,
    newMode: AuthMode
) {
    mode(newMode)
    errorText(null)
    infoText(null)
    // Email has no setter here, so the address the user typed survives a switch between Login and
    // Register.
    displayName("")
    password("")
    confirmPassword("")
    showPassword(false)
    showConfirmPassword(false)
    passwordFieldFocused(false)
}

/**
 * Validates the submitted values and, if they all pass, runs login or sign-up in a coroutine. The
 * result is reported only through the errorText, infoText, onModeChange and onPasswordClear
 * callbacks.
 */
private fun onSubmit(
    scope: CoroutineScope,
    isLoading: () -> Boolean,
    loading: (Boolean) -> Unit,
    errorText: (String?) -> Unit,
    infoText: (String?) -> Unit,
    displayName: String,
    email: String,
    password: String,
    mode: AuthMode,
    confirmPassword: String,
    onModeChange: (AuthMode) -> Unit,
    onPasswordClear: () -> Unit
) {
    // The button is already disabled while loading, but this check also stops a second click that
    // arrives before recomposition has disabled it.
    if (isLoading()) return
    // Both messages are cleared first, so a message from an earlier attempt never stays on screen
    // next to a new result.
    errorText(null)
    infoText(null)

    // The values are cleaned again here, so validation and the auth call use the same cleaned
    // strings whatever the fields hold.
    val cleanDisplayName = AuthValidation.clampDisplayName(displayName)
    val cleanEmail = AuthValidation.trimAndClampEmail(email)
    val cleanPassword = AuthValidation.clampPassword(password)

    // Checks run in a fixed order and stop at the first failure: display name (Register only),
    // email, password, then the confirmation match (Register only).
    if (mode == AuthMode.Register) {
        val displayNameError = AuthValidation.displayNameErrors(cleanDisplayName).firstOrNull()
        if (displayNameError != null) {
            errorText(displayNameError)
            return
        }
    }

    validateEmail(cleanEmail)?.let {
        errorText(it)
        return
    }

    validatePassword(cleanPassword)?.let {
        errorText(it)
        return
    }

    if (mode == AuthMode.Register) {
        // The confirmation is cleaned with the same function as the password before the two are
        // compared, so both sides go through the same step.
        val confirm = AuthValidation.clampPassword(confirmPassword)
        if (confirm != cleanPassword) {
            errorText(translateAppText("Las contraseñas no coinciden."))
            return
        }
    }

    // Loading is set before launch so the UI is locked before the request starts.
    loading(true)
    scope.launch {
        try {
            // A successful login sets no message and leaves the form as it is here; only loading
            // is reset in finally.
            if (mode == AuthMode.Login) {
                AuthStore.signIn(email = cleanEmail, password = cleanPassword)
            } else {
                // A true result from signUp leaves the form unchanged. A false result shows a
                // success message, switches to Login and clears the passwords.
                val signedIn = AuthStore.signUp(
                    email = cleanEmail,
                    password = cleanPassword,
                    displayName = cleanDisplayName
                )
                // Without a session after sign-up the user is sent back to the login form
                if (!signedIn) {
                    infoText(translateAppText("Registro exitoso. Ya puedes iniciar sesión."))
                    onModeChange(AuthMode.Login)
                    onPasswordClear()
                }
            }
        } catch (e: SupabaseAuthException) {
            // Both catch branches show the exception's own message, and fall back to a generic
            // auth error text when that message is null.
            errorText(e.message ?: translateAppText("Error al autenticar."))
        } catch (e: Exception) {
            errorText(e.message ?: translateAppText("Error al autenticar."))
        } finally {
            // Runs after success, validation by the server, or an exception, so the form is never
            // left locked after a finished request.
            loading(false)
        }
    }
}

/**
 * A two-tab selector whose tabs share the width equally through weight(1f). It only reports the
 * tapped mode through onSelect and leaves the decision to change mode to the caller.
 */
@Composable
private fun AuthModeSwitch(
    mode: AuthMode,
    enabled: Boolean,
    onSelect: (AuthMode) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF171A20), RoundedCornerShape(16.dp))
            .border(1.dp, Color(0xFF242935), RoundedCornerShape(16.dp))
            .padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        AuthModeSwitchButton(
            label = "Login",
            selected = mode == AuthMode.Login,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(AuthMode.Login) }
        )
        AuthModeSwitchButton(
            label = "Registro",
            selected = mode == AuthMode.Register,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(AuthMode.Register) }
        )
    }
}

/**
 * The selected tab gets a filled background and white text. When enabled is false, clickable
 * ignores taps but the tab is still drawn.
 */
@Composable
private fun AuthModeSwitchButton(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .background(
                if (selected) Color(0xFF252B36) else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label is passed through appText before it is shown.
        Text(
            text = appText(label),
            color = if (selected) Color.White else Color(0xFF99A3B3),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * An outlined single-line text field, with an optional text button under it aligned to the right.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    transformation: androidx.compose.ui.text.input.VisualTransformation = androidx.compose.ui.text.input.VisualTransformation.None,
    trailingLabel: String? = null,
    onTrailingClick: (() -> Unit)? = null
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The caller's modifier comes first and fillMaxWidth is added after it, so modifiers such
        // as onFocusChanged apply to this text field and not to the surrounding Column.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(appText(label)) },
            visualTransformation = transformation,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                disabledTextColor = Color(0xFF97A2B3),
                focusedContainerColor = Color(0xFF131821),
                unfocusedContainerColor = Color(0xFF131821),
                disabledContainerColor = Color(0xFF131821),
                cursorColor = Color(0xFF7C69FF),
                focusedBorderColor = Color(0xFF5B6CFF),
                unfocusedBorderColor = Color(0xFF2A3140),
                disabledBorderColor = Color(0xFF242B36),
                focusedLabelColor = Color(0xFFD7DCFF),
                unfocusedLabelColor = Color(0xFF97A2B3),
                disabledLabelColor = Color(0xFF6F7A89)
            ),
            singleLine = true
        )

        // The trailing button appears only when both a label and a click handler are given, and it
        // follows the same enabled state as the field.
        if (trailingLabel != null && onTrailingClick != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onTrailingClick, enabled = enabled) {
                    Text(appText(trailingLabel), color = Color(0xFFD7DCFF), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Shows message in a card. error chooses the red background, border and text colors; otherwise the
 * blue colors are used for info messages.
 */
@Composable
private fun AuthMessageCard(message: String, error: Boolean) {
    val background = if (error) Color(0xFF2A1519) else Color(0xFF1B2230)
    val border = if (error) Color(0xFF5E2B36) else Color(0xFF313B52)
    val textColor = if (error) Color(0xFFFFC4CC) else Color(0xFFD7DCFF)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = background),
        border = androidx.compose.foundation.BorderStroke(1.dp, border)
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            color = textColor,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
}
