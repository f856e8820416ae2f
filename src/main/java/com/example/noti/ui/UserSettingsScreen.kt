/*
 * Draws the user's settings screen as a section selector, an optional sub-selector row and one
 * page card whose content depends on the selected section and subsection. The settings and
 * subscription stores are initialised once, and their state flows are collected so that changes
 * recompose the screen. The selection lives in local remembered state. A parent can push a section
 * in through requestedSection and is told about every change through onSectionChanged. The account
 * page keeps its own form state for the display name and password and validates it before
 * launching the save helpers in the screen's coroutine scope. The private helpers below build the
 * page titles and descriptions from the current selection.
 */
package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.noti.auth.AuthSession
import com.example.noti.auth.AuthStore
import com.example.noti.auth.AuthValidation
import com.example.noti.notifications.TtsSettingsState
import com.example.noti.notifications.TtsSettingsStore
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore

import kotlinx.coroutines.launch

/**
 * Holds every selection and form value in remembered state, so they survive recomposition but
 * reset when the composable leaves the composition. The session is read directly for the email,
 * the current display name and the cooldown messages. The optional callbacks let a host drive and
 * observe the selected section.
 */
@Composable
fun UserSettingsScreen(
    session: AuthSession,
    modifier: Modifier = Modifier,
    requestedSection: UserSettingsSection? = null,
    onRequestedSectionConsumed: (() -> Unit)? = null,
    onSectionChanged: ((UserSettingsSection) -> Unit)? = null
) {
    val context = LocalContext.current
    // This scope is tied to this composable, so save coroutines launched on it are cancelled if
    // the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Shared by the Column's verticalScroll and the section-change effect, which resets it to the
    // top.
    val scrollState = rememberScrollState()
    // The Unit key makes this run once per entry into the composition, so both stores are
    // initialised before their state is relied on for long.
    LaunchedEffect(Unit) {
        TtsSettingsStore.init(context)
        SubscriptionStore.init(context)
    }
    val ttsState by TtsSettingsStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    // hasFeature is called directly on each recomposition. A new value from the collected
    // subscription state triggers a recomposition, and that is when these flags are read again.
    val canUseAdvanced = SubscriptionStore.hasFeature(SubscriptionFeature.ADVANCED_SETTINGS)
    val canUseStreamTtsExtras = SubscriptionStore.hasFeature(SubscriptionFeature.STREAM_TTS_EXTRAS)
    // The list is rebuilt when the tier or expiry changes, yet it always holds the same three
    // sections and never BUTTONS. LaunchedEffect keys compare by equality, so a rebuilt list with
    // equal entries does not restart the fallback effect below.
    val availableSections = remember(subscriptionState.tier, subscriptionState.expiresAtMillis) {
        buildList {
            add(UserSettingsSection.ACCOUNT)
            add(UserSettingsSection.TTS)
            add(UserSettingsSection.ADVANCED)
        }
    }
    // Each level of navigation keeps its own selection, so switching top sections preserves the
    // subsection that was last chosen under TTS or ADVANCED.
    var selectedSection by remember { mutableStateOf(UserSettingsSection.ACCOUNT) }
    var selectedTtsSection by remember { mutableStateOf(TtsSettingsSubsection.ACTIVATE) }
    var selectedAdvancedSection by remember { mutableStateOf(AdvancedSettingsSubsection.ALIAS) }
    var selectedRulesSection by remember { mutableStateOf(RulesSettingsSubsection.NOTIFICATIONS) }
    var selectedFormatSection by remember { mutableStateOf(FormatSettingsSubsection.NOTIFICATIONS) }
    var selectedBlacklistSection by remember { mutableStateOf(BlacklistSettingsSubsection.NOTIFICATIONS) }
    // Applies a section requested from outside and resets that section's subsections to their
    // first page. It then calls the consumed callback, which lets the caller clear the request.
    // While the key stays the same value, a second request for the same section would not rerun
    // this effect.
    LaunchedEffect(requestedSection) {
        if (requestedSection != null) {
            selectedSection = requestedSection
            if (requestedSection == UserSettingsSection.TTS) {
                selectedTtsSection = TtsSettingsSubsection.ACTIVATE
            } else if (requestedSection == UserSettingsSection.ADVANCED) {
                selectedAdvancedSection = AdvancedSettingsSubsection.ALIAS
                selectedRulesSection = RulesSettingsSubsection.NOTIFICATIONS
                selectedFormatSection = FormatSettingsSubsection.NOTIFICATIONS
                selectedBlacklistSection = BlacklistSettingsSubsection.NOTIFICATIONS
            }
            onRequestedSectionConsumed?.invoke()
        }
    }
    // Runs on the first composition and again on every change of section. The page jumps back to
    // the top and the new section is reported upward.
    LaunchedEffect(selectedSection) {
        scrollState.scrollTo(0)
        onSectionChanged?.invoke(selectedSection)
    }
    // Falls back to ACCOUNT whenever the selected section is not among those offered. The selector
    // only lists availableSections.
    LaunchedEffect(availableSections) {
        if (selectedSection !in availableSections) {
            selectedSection = UserSettingsSection.ACCOUNT
        }
    }

    // Keyed on session.displayName, so the edited text is replaced by the session's value when
    // that value changes, for example after a successful save updates the session.
    var displayName by remember(session.displayName) { mutableStateOf(session.displayName) }
    // The error and info texts are mutually exclusive: each save path sets one and clears the
    // other, and any edit clears both.
    var displayNameError by remember { mutableStateOf<String?>(null) }
    var displayNameInfo by remember { mutableStateOf<String?>(null) }
    // Guards against double submits: the save handler returns early while this is true.
    var displayNameLoading by remember { mutableStateOf(false) }

    // Password fields start empty and are never pre-filled from the session.
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showNewPassword by remember { mutableStateOf(false) }
    var showConfirmPassword by remember { mutableStateOf(false) }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var passwordInfo by remember { mutableStateOf<String?>(null) }
    var passwordLoading by remember { mutableStateOf(false) }

    // Cooldown messages are recomputed from the current session, and after each save, whose result
    // the pages alone read. They are passed to the pages as-is.
    val displayNameCooldownMessage = remember(session, displayNameInfo) { AuthStore.getDisplayNameCooldownMessage(session) }
    // Keyed on passwordInfo so that a save result, which sets or clears the info text, forces the
    // cooldown to be read again.
    val passwordCooldownMessage = remember(session, passwordInfo) { AuthStore.getPasswordCooldownMessage(session) }
    // Rebuilt on every recomposition, so the ADVANCED description follows the current subsection
    // choices. pageTitle's exhaustive when shows the enum has exactly these four entries, so
    // getValue below never finds a key missing.
    val pageDescriptions = mapOf(
        UserSettingsSection.ACCOUNT to "",
        UserSettingsSection.TTS to "",
        UserSettingsSection.ADVANCED to buildAdvancedSummary(
            selectedAdvancedSection = selectedAdvancedSection,
            selectedRulesSection = selectedRulesSection,
            selectedFormatSection = selectedFormatSection,
            selectedBlacklistSection = selectedBlacklistSection
        ),
        UserSettingsSection.BUTTONS to "Tres estilos de ejemplo para elegir"
    )

    // Padding is applied after verticalScroll, so it sits inside the scrolled content rather than
    // around the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UserSettingsSectionSelector(
            sections = availableSections,
            selectedSection = selectedSection,
            onSectionSelected = { selectedSection = it }
        )
        // Only TTS and ADVANCED have a subsection row. The other sections go straight to the page
        // card.
        when (selectedSection) {
            UserSettingsSection.TTS -> {
                Spacer(modifier = Modifier.height(10.dp))
                // ttsEnabled is passed along with the selection so the selector can reflect
                // whether TTS is on.
                TtsSubsectionSelector(
                    selectedSection = selectedTtsSection,
                    ttsEnabled = ttsState.enabled,
                    onSectionSelected = { selectedTtsSection = it }
                )
            }
            UserSettingsSection.ADVANCED -> {
                Spacer(modifier = Modifier.height(10.dp))
                AdvancedSubsectionSelector(
                    selectedSection = selectedAdvancedSection,
                    onSectionSelected = { selectedAdvancedSection = it }
                )
            }
            else -> Unit
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The card's title comes from pageTitle and its description from the map above. Both are
        // empty strings for ACCOUNT and TTS.
        UserSettingsPageCard(
            title = pageTitle(
                selectedSection = selectedSection,
                selectedTtsSection = selectedTtsSection,
                ttsEnabled = ttsState.enabled,
                selectedAdvancedSection = selectedAdvancedSection
            ),
            description = pageDescriptions.getValue(selectedSection)
        ) {
            when (selectedSection) {
                UserSettingsSection.ACCOUNT -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A blank email is shown as "-" so the line is never empty.
                        Text(
                            text = session.email.ifBlank { "-" },
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    // Each keystroke is clamped with clampDisplayName before it is stored, and the
                    // messages are cleared, so stale feedback disappears as soon as the user
                    // edits.
                    AccountSettingsPage(
                        displayName = displayName,
                        displayNameError = displayNameError,
                        displayNameInfo = displayNameInfo,
                        displayNameCooldownMessage = displayNameCooldownMessage,
                        displayNameLoading = displayNameLoading,
                        onDisplayNameChange = {
                            displayName = AuthValidation.clampDisplayName(it)
                            displayNameError = null
                            displayNameInfo = null
                        },
                        onSaveDisplayName = {
                            if (!displayNameLoading) {
                                // The stored value is clamped again before validation, so the
                                // check and the save both use the same normalised text.
                                val normalizedName = AuthValidation.clampDisplayName(displayName)
                                // Only the first validation error is shown. An empty list means
                                // the name is acceptable.
                                val validationError = AuthValidation.displayNameErrors(normalizedName).firstOrNull()
                                if (validationError != null) {
                                    displayNameError = validationError
                                    displayNameInfo = null
                                } else if (normalizedName == session.displayName) {
                                    displayNameInfo = "No hay cambios para guardar."
                                    displayNameError = null
                                } else {
                                    // Loading is set and the messages are cleared before the
                                    // coroutine starts, so the UI disables saving at once.
                                    displayNameLoading = true
                                    displayNameError = null
                                    displayNameInfo = null
                                    scope.launch {
                                        // saveDisplayName receives setters instead of the state
                                        // itself, so it can write the result back into this
                                        // composable's state from the coroutine.
                                        saveDisplayName(
                                            normalizedName = normalizedName,
                                            displayName = { displayName = it },
                                            displayNameInfo = { displayNameInfo = it },
                                            displayNameError = { displayNameError = it },
                                            displayNameLoading = { displayNameLoading = it }
                                        )
                                    }
                                }
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    // The password form shares the ACCOUNT page under its own header instead of
                    // having a section of its own.
                    SettingsSubsectionHeader(title = "Actualizar contrasena")
                    // Typing in either field clamps the value and clears both messages, the same
                    // way the display-name handler does.
                    PasswordSettingsPage(
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                        showNewPassword = showNewPassword,
                        showConfirmPassword = showConfirmPassword,
                        passwordError = passwordError,
                        passwordInfo = passwordInfo,
                        passwordCooldownMessage = passwordCooldownMessage,
                        passwordLoading = passwordLoading,
                        onNewPasswordChange = {
                            newPassword = AuthValidation.clampPassword(it)
                            passwordError = null
                            passwordInfo = null
                        },
                        onConfirmPasswordChange = {
                            confirmPassword = AuthValidation.clampPassword(it)
                            passwordError = null
                            passwordInfo = null
                        },
                        onToggleNewPasswordVisibility = { showNewPassword = !showNewPassword },
                        onToggleConfirmPasswordVisibility = { showConfirmPassword = !showConfirmPassword },
                        onSavePassword = {
                            if (!passwordLoading) {
                                // Only the new password is validated. The confirmation is compared
                                // afterwards, so if the new password is invalid and the
                                // confirmation also differs, the validation error is the one
                                // shown.
                                val validationError = AuthValidation.passwordErrors(newPassword).firstOrNull()
                                if (validationError != null) {
                                    passwordError = validationError
                                    passwordInfo = null
                                } else if (confirmPassword != newPassword) {
                                    passwordError = "Las contrasenas no coinciden."
                                    passwordInfo = null
                                } else {
                                    // The loading flag is set before the launch, and the loading
                                    // guard keeps a second tap from launching another save.
                                    passwordLoading = true
                                    passwordError = null
                                    passwordInfo = null
                                    scope.launch {
                                        // The checked password is passed with setters, which
                                        // let it clear the fields and loading state after the
                                        // attempt.
                                        savePassword(
                                            password = newPassword,
                                            newPassword = { newPassword = it },
                                            confirmPassword = { confirmPassword = it },
                                            passwordInfo = { passwordInfo = it },
                                            passwordError = { passwordError = it },
                                            passwordLoading = { passwordLoading = it }
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
                // The TTS page is picked purely by the subsection. All three pages read the same
                // collected ttsState.
                UserSettingsSection.TTS -> {
                    when (selectedTtsSection) {
                        TtsSettingsSubsection.ACTIVATE -> TtsGeneralSettingsPage(ttsState = ttsState)
                        TtsSettingsSubsection.SYSTEM -> TtsNotificationsSettingsPage(ttsState = ttsState)
                        // Only the streams page receives the STREAM_TTS_EXTRAS flag, to decide
                        // what it exposes.
                        TtsSettingsSubsection.STREAMS -> {
                            TtsStreamsSettingsPage(
                                ttsState = ttsState,
                                hasStreamTtsExtrasAccess = canUseStreamTtsExtras
                            )
                        }
                    }
                }
                UserSettingsSection.ADVANCED -> {
                    // Without ADVANCED_SETTINGS the section stays selectable, but its content is
                    // replaced by a locked card. The subsection selector above is still shown.
                    if (canUseAdvanced) {
                        AdvancedSettingsPage(
                            selectedAdvancedSection = selectedAdvancedSection,
                            selectedRulesSection = selectedRulesSection,
                            onRulesSectionSelected = { selectedRulesSection = it },
                            selectedFormatSection = selectedFormatSection,
                            onFormatSectionSelected = { selectedFormatSection = it },
                            selectedBlacklistSection = selectedBlacklistSection,
                            onBlacklistSectionSelected = { selectedBlacklistSection = it }
                        )
                    } else {
                        ProLockedCard(
                            title = "Avanzado",
                            message = lockMessage(SubscriptionFeature.ADVANCED_SETTINGS)
                        )
                    }
                }
                // BUTTONS is not among availableSections offered to the selector, so this branch
                // is reached only when the section is set through requestedSection.
                UserSettingsSection.BUTTONS -> {
                    ButtonDesignExamplesPage()
                }
            }
        }
    }
}

/**
 * Returns an empty title for ACCOUNT and TTS. For ADVANCED it prefixes the subsection's label, so
 * a subsection labelled "Alias" gives "Avanzado - Alias".
 */
private fun pageTitle(
    selectedSection: UserSettingsSection,
    selectedTtsSection: TtsSettingsSubsection,
    ttsEnabled: Boolean,
    selectedAdvancedSection: AdvancedSettingsSubsection
): String {
    return when (selectedSection) {
        UserSettingsSection.ACCOUNT -> ""
        UserSettingsSection.TTS -> ""
        UserSettingsSection.ADVANCED -> "Avanzado - ${selectedAdvancedSection.label}"
        UserSettingsSection.BUTTONS -> "Botones"
    }
}

/**
 * Always starts with "Chat", so the builder is never empty when appendIf runs and every enabled
 * extra gets a separator. With gifts on and joins off the result is "Chat - Regalos", and with
 * both on it is "Chat - Regalos - Uniones".
 */
private fun buildStreamSummary(ttsState: TtsSettingsState): String {
    return buildString {
        append("Chat")
        appendIf(ttsState.streamReadGifts, "Regalos")
        appendIf(ttsState.streamReadJoins, "Uniones")
    }
}

/**
 * Supplies the ADVANCED card's description. The three subsections that have a
 * notifications/streams split are resolved through their own selection. For example, RULES with
 * STREAMS selected gives "Reglas de streams", while the other subsections ignore the nested
 * selections.
 */
private fun buildAdvancedSummary(
    selectedAdvancedSection: AdvancedSettingsSubsection,
    selectedRulesSection: RulesSettingsSubsection,
    selectedFormatSection: FormatSettingsSubsection,
    selectedBlacklistSection: BlacklistSettingsSubsection
): String {
    return when (selectedAdvancedSection) {
        AdvancedSettingsSubsection.GENERAL -> "Resumen y acceso rapido"
        AdvancedSettingsSubsection.ALIAS -> "Alias para apps"
        AdvancedSettingsSubsection.RULES -> when (selectedRulesSection) {
            RulesSettingsSubsection.NOTIFICATIONS -> "Reglas de notificaciones"
            RulesSettingsSubsection.STREAMS -> "Reglas de streams"
        }
        AdvancedSettingsSubsection.FORMAT -> when (selectedFormatSection) {
            FormatSettingsSubsection.NOTIFICATIONS -> "Formato de notificaciones"
            FormatSettingsSubsection.STREAMS -> "Formato de streams"
        }
        AdvancedSettingsSubsection.PRIORITIES -> "Orden de lectura para notificaciones y streams"
        AdvancedSettingsSubsection.QUEUE -> "Espera e interrupcion del TTS"
        AdvancedSettingsSubsection.ANTISPAM -> "Control de repeticion y silencios"
        AdvancedSettingsSubsection.BLACKLIST -> when (selectedBlacklistSection) {
            BlacklistSettingsSubsection.NOTIFICATIONS -> "Lista negra de notificaciones"
            BlacklistSettingsSubsection.STREAMS -> "Lista negra de streams"
        }
        AdvancedSettingsSubsection.CLEANUP -> "Limpieza de texto para lectura"
    }
}

/**
 * Skips disabled labels entirely and adds the " - " separator only when something is already in
 * the builder, so the result never starts with a separator.
 */
private fun StringBuilder.appendIf(enabled: Boolean, label: String) {
    if (!enabled) return
    if (isNotEmpty()) append(" - ")
    append(label)
}
