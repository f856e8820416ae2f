/*
 * Shows a signed-in user's locally stored payment methods and lets them add, edit and delete them
 * in one of two modes: a Yape profile (first name, last name, last three phone digits) or a wallet
 * address. PaymentMethodPlanPage holds all state, keyed by the user id, and passes plain values
 * and callbacks down to stateless section composables. Every store call returns the full method
 * list, which replaces `methods`. resetForm or loadForm then refill the form through setter
 * lambdas, so the same refill logic runs from composition, click handlers and coroutines. The
 * loading, saving, errorText and infoText flags drive spinners, button enablement and the status
 * lines.
 */
package com.example.noti.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.noti.auth.AuthSession
import com.example.noti.subscription.CryptoUsdtConfig
import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.LocalPaymentMethodStore
import com.example.noti.subscription.hasWalletData
import com.example.noti.subscription.hasYapeData
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Entry point of the screen. With no session it shows only an explanatory panel. Otherwise it
 * loads the user's methods once per user and token, and wires the form and list so that each load,
 * save or delete ends with the form refilled from the new list.
 */
@Composable
fun PaymentMethodPlanPage(
    session: AuthSession?,
    modifier: Modifier = Modifier
) {
    // Returns before any state or effect is created, so nothing below ever runs with a null
    // session and `session` is smart-cast to non-null from here on.
    if (session == null) {
        PaymentMethodMessagePanel(
            title = "Método de pago",
            message = "Inicia sesión para registrar tu método Yape o la wallet desde la que pagarás por Binance Smart Chain.",
            modifier = modifier
        )
        return
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Built once per composition and reused by every card, giving medium date and short time in
    // the device's default locale.
    val dateFormatter = remember {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    }

    // Every piece of state is keyed on the user id, so a different user gets fresh state: Yape
    // mode, empty fields, no list and no messages, until the effect below loads their data.
    var selectedMode by remember(session.userId) { mutableStateOf(PaymentMethodMode.YAPE) }
    var firstName by remember(session.userId) { mutableStateOf("") }
    var lastName by remember(session.userId) { mutableStateOf("") }
    var phoneLast3 by remember(session.userId) { mutableStateOf("") }
    var walletAddress by remember(session.userId) { mutableStateOf("") }
    // The full list as last returned by the store; the two filtered lists and the visible list are
    // all derived from it, so replacing it is enough to refresh the whole screen.
    var methods by remember(session.userId) { mutableStateOf<List<LocalPaymentMethodRecord>>(emptyList()) }
    var editingMethodId by remember(session.userId) { mutableStateOf<String?>(null) }
    var loading by remember(session.userId) { mutableStateOf(false) }
    var saving by remember(session.userId) { mutableStateOf(false) }
    var errorText by remember(session.userId) { mutableStateOf<String?>(null) }
    var infoText by remember(session.userId) { mutableStateOf<String?>(null) }
    // A record reaches each list only if the matching predicate accepts it, so the two lists are
    // computed separately rather than by splitting one list.
    val yapeMethods = remember(methods) { methods.filter(::hasYapeData) }
    val walletMethods = remember(methods) { methods.filter(::hasWalletData) }
    // This is the list shown in the saved-methods section. It is recomputed whenever the mode or
    // either filtered list changes.
    val visibleMethods = remember(selectedMode, yapeMethods, walletMethods) {
        if (selectedMode == PaymentMethodMode.YAPE) yapeMethods else walletMethods
    }

    // Restarts whenever the user id or the access token changes. The store is initialised before
    // the first read, and any previous load is cancelled by the restart.
    LaunchedEffect(session.userId, session.accessToken) {
        LocalPaymentMethodStore.init(context)
        loading = true
        errorText = null
        infoText = null
        // Any exception from the read is caught and turned into errorText; the message from the
        // exception is preferred over the fixed Spanish text.
        runCatching {
            LocalPaymentMethodStore.listMethods(session.userId)
        }.onSuccess { loaded ->
            methods = loaded
            // Filters the freshly loaded list here instead of using yapeMethods and walletMethods,
            // because those still hold the values derived from the old `methods` until the next
            // recomposition.
            resetForm(
                session = session,
                yapeMethods = loaded.filter(::hasYapeData),
                walletMethods = loaded.filter(::hasWalletData),
                selectedMode = selectedMode,
                firstName = { firstName = it },
                lastName = { lastName = it },
                phoneLast3 = { phoneLast3 = it },
                walletAddress = { walletAddress = it },
                editingMethodId = { editingMethodId = it }
            )
        }.onFailure { error ->
            errorText = error.message ?: "No se pudieron leer tus métodos de pago locales."
        }
        // Runs after either outcome, so the spinner never stays on after a failed read.
        loading = false
    }

    // Outer frame: transparent card with a thin border, whose Box paints a dark vertical gradient
    // behind the whole form.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        border = BorderStroke(1.dp, Color(0xFF242935))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF181B22), Color(0xFF101217))
                    )
                )
        ) {
            // navigationBarsPadding keeps the last section clear of the system navigation bar when
            // the page reaches the bottom of the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 20.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Método de pago",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                // Mode chooser. The selected mode is passed as a lambda so the chips read the
                // current value when they recompose.
                PaymentSectionCard(
                    title = "Disponible",
                    note = "Selecciona tu método de pago."
                ) {
                    // Switching mode refills every field from the first method of the new mode, or
                    // from the display-name defaults, drops any edit in progress and clears both
                    // messages. modeOverride is passed as nextMode so the lookup uses the new mode
                    // directly.
                    ChoiceSectionContent(
                        yapeMethods = yapeMethods,
                        selectedMode = { selectedMode },
                        onModeSelected = { nextMode ->
                            selectedMode = nextMode
                            resetForm(
                                session = session,
                                yapeMethods = yapeMethods,
                                walletMethods = walletMethods,
                                selectedMode = nextMode,
                                firstName = { firstName = it },
                                lastName = { lastName = it },
                                phoneLast3 = { phoneLast3 = it },
                                walletAddress = { walletAddress = it },
                                editingMethodId = { editingMethodId = it },
                                modeOverride = nextMode
                            )
                            errorText = null
                            infoText = null
                        }
                    )
                }

                // The USDT / Binance network notice appears only in wallet mode.
                if (selectedMode == PaymentMethodMode.WALLET) {
                    PaymentModeAlertCard(
                        text = "Los pagos son en USDT y en la red de Binance. Solo se validarán pagos enviados desde la dirección que registre el usuario."
                    )
                }

                // The title depends on mode and on whether a record is being edited. For example,
                // Yape with editingMethodId == null gives "Agregar método Yape", and wallet with
                // an id gives "Editar wallet".
                PaymentSectionCard(
                    title = when {
                        selectedMode == PaymentMethodMode.YAPE && editingMethodId == null -> "Agregar método Yape"
                        selectedMode == PaymentMethodMode.YAPE -> "Editar método Yape"
                        editingMethodId == null -> "Agregar wallet"
                        else -> "Editar wallet"
                    },
                    note = if (selectedMode == PaymentMethodMode.YAPE) {
                        "Completa los datos con los que identificarás tus pagos por Yape."
                    } else {
                        "Registra la wallet desde la que vas a enviar USDT."
                    }
                ) {
                    // Input is cleaned before it is stored. The phone field keeps only digits and
                    // at most three of them, so typing "9a87 6" leaves "987", and the wallet field
                    // is trimmed on every change. Cancel runs resetForm, which reloads the first
                    // record of the current mode, not a blank form.
                    FormSectionContent(
                        selectedMode = selectedMode,
                        firstName = firstName,
                        lastName = lastName,
                        phoneLast3 = phoneLast3,
                        walletAddress = walletAddress,
                        editingMethodId = editingMethodId,
                        saving = saving,
                        onFirstNameChanged = { firstName = it },
                        onLastNameChanged = { lastName = it },
                        onPhoneLast3Changed = { phoneLast3 = it.filter { digit -> digit.isDigit() }.take(3) },
                        onWalletAddressChanged = { walletAddress = it.trim() },
                        onSaveRequested = {
                            when (selectedMode) {
                                // Yape save: trims both names, rejects the save silently if either
                                // is shorter than two characters (the same rule that enables the
                                // button), then writes the profile off the main composition.
                                PaymentMethodMode.YAPE -> {
                                    val trimmedFirstName = firstName.trim()
                                    val trimmedLastName = lastName.trim()
                                    if (trimmedFirstName.length < 2 || trimmedLastName.length < 2) {
                                        return@FormSectionContent
                                    }
                                    // Set before the coroutine starts so the save and cancel
                                    // buttons are disabled at once, which blocks a second tap
                                    // while the write is in flight.
                                    saving = true
                                    errorText = null
                                    infoText = null
                                    // Launched in the composition's scope, so the save is
                                    // cancelled if the page leaves composition before it finishes.
                                    coroutineScope.launch {
                                        runCatching {
                                            // An empty or blank phone field is sent as null rather
                                            // than as an empty string.
                                            LocalPaymentMethodStore.saveYapeProfile(
                                                userId = session.userId,
                                                firstName = trimmedFirstName,
                                                lastName = trimmedLastName,
                                                phoneLast3 = phoneLast3.takeIf { it.isNotBlank() }
                                            )
                                        }.onSuccess { saved ->
                                            methods = saved
                                            // The refill picks the first Yape record of the
                                            // returned list, so after a save the form usually
                                            // switches to editing that record ("Actualizar")
                                            // rather than staying blank.
                                            resetForm(
                                                session = session,
                                                yapeMethods = saved.filter(::hasYapeData),
                                                walletMethods = saved.filter(::hasWalletData),
                                                selectedMode = selectedMode,
                                                firstName = { firstName = it },
                                                lastName = { lastName = it },
                                                phoneLast3 = { phoneLast3 = it },
                                                walletAddress = { walletAddress = it },
                                                editingMethodId = { editingMethodId = it }
                                            )
                                            infoText = "Método Yape guardado correctamente."
                                        }.onFailure { error ->
                                            errorText = error.message ?: "No se pudo guardar tu método Yape."
                                        }
                                        // Cleared after success or failure alike, so the buttons
                                        // become usable again either way.
                                        saving = false
                                    }
                                }

                                // Wallet save: the typed address is normalised and the normalised
                                // form is validated again, because the button enablement checked
                                // only the trimmed raw text.
                                PaymentMethodMode.WALLET -> {
                                    val normalizedWallet = CryptoUsdtConfig.normalizeWalletAddress(walletAddress)
                                    if (!CryptoUsdtConfig.isValidWalletAddress(normalizedWallet)) {
                                        return@FormSectionContent
                                    }
                                    saving = true
                                    errorText = null
                                    infoText = null
                                    coroutineScope.launch {
                                        runCatching {
                                            // Only the normalised address is stored, which is also
                                            // the form the saved cards display.
                                            LocalPaymentMethodStore.saveWalletAddress(
                                                userId = session.userId,
                                                walletAddress = normalizedWallet
                                            )
                                        }.onSuccess { saved ->
                                            methods = saved
                                            // As in the Yape branch, the form then shows the first
                                            // wallet record of the returned list, with its id set
                                            // as the one being edited.
                                            resetForm(
                                                session = session,
                                                yapeMethods = saved.filter(::hasYapeData),
                                                walletMethods = saved.filter(::hasWalletData),
                                                selectedMode = selectedMode,
                                                firstName = { firstName = it },
                                                lastName = { lastName = it },
                                                phoneLast3 = { phoneLast3 = it },
                                                walletAddress = { walletAddress = it },
                                                editingMethodId = { editingMethodId = it }
                                            )
                                            infoText = "Wallet guardada correctamente."
                                        }.onFailure { error ->
                                            errorText = error.message ?: "No se pudo guardar tu wallet."
                                        }
                                        saving = false
                                    }
                                }
                            }
                        },
                        onCancelEditingRequested = {
                            resetForm(
                                session = session,
                                yapeMethods = yapeMethods,
                                walletMethods = walletMethods,
                                selectedMode = selectedMode,
                                firstName = { firstName = it },
                                lastName = { lastName = it },
                                phoneLast3 = { phoneLast3 = it },
                                walletAddress = { walletAddress = it },
                                editingMethodId = { editingMethodId = it }
                            )
                            errorText = null
                            infoText = null
                        }
                    )
                }

                // The outcome of the last load, save or delete.
                errorText?.let { Text(text = it, color = Color(0xFFFF8C8C), fontSize = 12.sp) }
                // Each action clears both messages before it starts and sets only one of them, so
                // normally at most one of these two lines is visible.
                infoText?.let { Text(text = it, color = Color(0xFF8EE0AA), fontSize = 12.sp) }

                // Saved list for the current mode. Edit loads the tapped record itself through
                // recordOverride, while delete turns on the list spinner instead of `saving`.
                PaymentSectionCard(
                    title = if (selectedMode == PaymentMethodMode.YAPE) "Métodos guardados" else "Wallets guardadas"
                ) {
                    // visibleMethods already reflects the mode; the mode lambda is passed too so
                    // the empty text and each card match it.
                    SavedSectionContent(
                        loading = loading,
                        visibleMethods = visibleMethods,
                        selectedMode = { selectedMode },
                        dateFormatter = dateFormatter,
                        onEditRequested = { method ->
                            loadForm(
                                session = session,
                                yapeMethods = yapeMethods,
                                walletMethods = walletMethods,
                                selectedMode = selectedMode,
                                firstName = { firstName = it },
                                lastName = { lastName = it },
                                phoneLast3 = { phoneLast3 = it },
                                walletAddress = { walletAddress = it },
                                editingMethodId = { editingMethodId = it },
                                recordOverride = method
                            )
                            errorText = null
                            infoText = null
                        },
                        onDeleteRequested = { method ->
                            loading = true
                            errorText = null
                            infoText = null
                            coroutineScope.launch {
                                // The store returns the list as it is after deletion, which then
                                // replaces `methods` in full.
                                runCatching {
                                    LocalPaymentMethodStore.deleteMethod(
                                        userId = session.userId,
                                        methodId = method.id
                                    )
                                }.onSuccess { refreshed ->
                                    methods = refreshed
                                    // Refilling after a delete also drops an edit of the deleted
                                    // record: the form falls back to the first remaining record,
                                    // or to defaults with no id when none remain.
                                    resetForm(
                                        session = session,
                                        yapeMethods = refreshed.filter(::hasYapeData),
                                        walletMethods = refreshed.filter(::hasWalletData),
                                        selectedMode = selectedMode,
                                        firstName = { firstName = it },
                                        lastName = { lastName = it },
                                        phoneLast3 = { phoneLast3 = it },
                                        walletAddress = { walletAddress = it },
                                        editingMethodId = { editingMethodId = it }
                                    )
                                    infoText = "Método eliminado correctamente."
                                }.onFailure { error ->
                                    errorText = error.message ?: "No se pudo eliminar tu método."
                                }
                                // Turned off after either outcome; while it is true the saved list
                                // shows only the spinner.
                                loading = false
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows exactly one of three states, checked in this order: a spinner while loading, an
 * empty-state message for the current mode, or one card per visible method with edit and delete
 * bound to that method.
 */
@Composable
private fun SavedSectionContent(
    loading: Boolean,
    visibleMethods: List<LocalPaymentMethodRecord>,
    selectedMode: () -> PaymentMethodMode,
    dateFormatter: DateFormat,
    onEditRequested: (LocalPaymentMethodRecord) -> Unit,
    onDeleteRequested: (LocalPaymentMethodRecord) -> Unit
) {
    if (loading) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color(0xFF67E8F9), strokeWidth = 3.dp)
        }
    } else if (visibleMethods.isEmpty()) {
        Text(
            text = if (selectedMode() == PaymentMethodMode.YAPE) {
                "Todavía no tienes métodos Yape guardados."
            } else {
                "Todavía no tienes wallets guardadas."
            },
            color = Color(0xFFD6E4EA),
            fontSize = 13.sp
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            visibleMethods.forEach { method ->
                LocalPaymentMethodCard(
                    method = method,
                    mode = selectedMode(),
                    dateFormatter = dateFormatter,
                    onEdit = { onEditRequested(method) },
                    onDelete = { onDeleteRequested(method) }
                )
            }
        }
    }
}

/**
 * Two pill chips, one per mode; tapping either reports that mode even if it is already selected,
 * which still refills the form. Only the Yape chip shows a count, e.g. two Yape records give "Yape
 * (2)".
 */
@Composable
private fun ChoiceSectionContent(
    yapeMethods: List<LocalPaymentMethodRecord>,
    selectedMode: () -> PaymentMethodMode,
    onModeSelected: (PaymentMethodMode) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        PaymentSelectableChip(
            text = "Yape (${yapeMethods.size})",
            selected = selectedMode() == PaymentMethodMode.YAPE,
            selectedColor = Color(0xFF00E5FF),
            textColor = Color(0xFF041317),
            onClick = { onModeSelected(PaymentMethodMode.YAPE) }
        )
        PaymentSelectableChip(
            text = "Wallet bsc",
            selected = selectedMode() == PaymentMethodMode.WALLET,
            selectedColor = Color(0xFFF59E0B),
            textColor = Color(0xFF1D1204),
            onClick = { onModeSelected(PaymentMethodMode.WALLET) }
        )
    }
}

/**
 * Stateless form. It renders the fields of the given mode, reports every change through the
 * callbacks and decides from its inputs alone whether the primary button is enabled and what it
 * says.
 */
@Composable
private fun FormSectionContent(
    selectedMode: PaymentMethodMode,
    firstName: String,
    lastName: String,
    phoneLast3: String,
    walletAddress: String,
    editingMethodId: String?,
    saving: Boolean,
    onFirstNameChanged: (String) -> Unit,
    onLastNameChanged: (String) -> Unit,
    onPhoneLast3Changed: (String) -> Unit,
    onWalletAddressChanged: (String) -> Unit,
    onSaveRequested: () -> Unit,
    onCancelEditingRequested: () -> Unit
) {
    if (selectedMode == PaymentMethodMode.YAPE) {
        OutlinedTextField(
            value = firstName,
            onValueChange = onFirstNameChanged,
            singleLine = true,
            label = { Text("Nombre") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = lastName,
            onValueChange = onLastNameChanged,
            singleLine = true,
            label = { Text("Apellido") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = phoneLast3,
            onValueChange = onPhoneLast3Changed,
            singleLine = true,
            label = { Text("Últimos 3 de tu celular") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Tu nombre y apellido ayudan a comparar el titular del mensaje de Yape con el método que registraste. Los últimos 3 sirven como dato adicional para reforzar la verificación.",
            color = Color(0xFFB7C6D0),
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        // Compares trimmed lengths, so " Jo " counts as two characters and passes, while "A" or an
        // all-space field shows the warning.
        if (firstName.trim().length < 2 || lastName.trim().length < 2) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Ingresa al menos tu nombre y tu apellido.",
                color = Color(0xFFFFA17A),
                fontSize = 13.sp
            )
        }
    } else {
        OutlinedTextField(
            value = walletAddress,
            onValueChange = onWalletAddressChanged,
            singleLine = true,
            label = { Text("Wallet que será usada para pagar") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(10.dp))
        // The hint text describes the expected address format; enabling the button depends only on
        // CryptoUsdtConfig.isValidWalletAddress below.
        Text(
            text = "Usa una dirección de BNB Chain que empieza en 0x y tiene 42 caracteres. Desde esta cuenta vas a enviar tu pago usando la red Binance Smart Chain (BNB Chain).",
            color = Color(0xFFB7C6D0),
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }

    Spacer(Modifier.height(12.dp))
    // Mirrors the checks in the page's save handler, so a tap on an enabled button is not normally
    // rejected there. The wallet check here runs on the trimmed text, not the normalised one.
    val enabled = if (selectedMode == PaymentMethodMode.YAPE) {
        firstName.trim().length >= 2 && lastName.trim().length >= 2
    } else {
        CryptoUsdtConfig.isValidWalletAddress(walletAddress)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The label priority is saving first ("Guardando..."), then "Agregar" with no record being
        // edited, otherwise "Actualizar". The button is also disabled during a save.
        PaymentActionButton(
            title = if (saving) "Guardando..." else if (editingMethodId == null) "Agregar" else "Actualizar",
            enabled = enabled && !saving,
            primary = true,
            modifier = Modifier.weight(1f),
            onClick = onSaveRequested
        )
        // Cancel appears only while a record is being edited, and stays disabled while a save
        // runs.
        if (editingMethodId != null) {
            PaymentActionButton(
                title = "Cancelar",
                enabled = !saving,
                modifier = Modifier.weight(1f),
                onClick = onCancelEditingRequested
            )
        }
    }
}

// Fills the form from the given record, or from the first saved method of the mode,
// falling back to the names taken from the session's display name.
internal fun loadForm(
    session: AuthSession,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
    selectedMode: PaymentMethodMode,
    firstName: (String) -> Unit,
    lastName: (String) -> Unit,
    phoneLast3: (String) -> Unit,
    walletAddress: (String) -> Unit,
    editingMethodId: (String?) -> Unit,
    recordOverride: LocalPaymentMethodRecord? = null,
    modeOverride: PaymentMethodMode = selectedMode
) {
    // The display-name defaults are computed every time but used only for the name fields and only
    // when no record is found.
    val (defaultFirstName, defaultLastName) = defaultYapeProfile(session)
    // An explicit record always wins. Otherwise the first record of the list for modeOverride is
    // used, and an empty list gives null, which puts the form into add mode.
    val record = recordOverride ?: if (modeOverride == PaymentMethodMode.YAPE) {
        yapeMethods.firstOrNull()
    } else {
        walletMethods.firstOrNull()
    }
    // All five fields are written whatever the mode, so refilling for Yape also overwrites the
    // wallet field, and the other way round.
    firstName(record?.firstName ?: defaultFirstName)
    lastName(record?.lastName ?: defaultLastName)
    // With no record the phone field is emptied rather than keeping what the user typed.
    phoneLast3(record?.phoneLast3 ?: "")
    walletAddress(record?.walletAddress.orEmpty())
    // A null id here is what makes the form titles and buttons show add instead of edit, and hides
    // Cancel.
    editingMethodId(record?.id)
}

/**
 * Refills the form from the first record of the mode, never from a specific record. A null
 * modeOverride falls back to selectedMode, so callers only pass it when the mode has just changed.
 */
internal fun resetForm(
    session: AuthSession,
    yapeMethods: List<LocalPaymentMethodRecord>,
    walletMethods: List<LocalPaymentMethodRecord>,
    selectedMode: PaymentMethodMode,
    firstName: (String) -> Unit,
    lastName: (String) -> Unit,
    phoneLast3: (String) -> Unit,
    walletAddress: (String) -> Unit,
    editingMethodId: (String?) -> Unit,
    modeOverride: PaymentMethodMode? = null
) {
    loadForm(
        session = session,
        yapeMethods = yapeMethods,
        walletMethods = walletMethods,
        selectedMode = selectedMode,
        firstName = firstName,
        lastName = lastName,
        phoneLast3 = phoneLast3,
        walletAddress = walletAddress,
        editingMethodId = editingMethodId,
        modeOverride = modeOverride ?: selectedMode
    )
}

/**
 * Splits the trimmed display name on runs of whitespace and takes the first two words as first and
 * last name. "  Ana  María López " gives ("Ana", "María"); the third word is dropped. A blank name
 * gives an empty list after filtering, so both parts are "".
 */
private fun defaultYapeProfile(session: AuthSession): Pair<String, String> {
    val parts = session.displayName.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return parts.getOrNull(0).orEmpty() to parts.getOrNull(1).orEmpty()
}

/**
 * Used only for the signed-out state; it shares the outer card style of the main page but has no
 * form or state.
 */
@Composable
private fun PaymentMethodMessagePanel(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        border = BorderStroke(1.dp, Color(0xFF242935))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF181B22), Color(0xFF101217))
                    )
                )
                .padding(20.dp)
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = message,
                    color = Color(0xFFB0BAC9),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

/**
 * Section frame: bold title, optional grey note with a 6.dp gap, then a 12.dp gap before the
 * caller's content.
 */
@Composable
private fun PaymentSectionCard(
    title: String,
    note: String? = null,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF151920)),
        border = BorderStroke(1.dp, Color(0xFF242B36))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            if (note != null) {
                Spacer(Modifier.height(6.dp))
                Text(text = note, color = Color(0xFF8893A2), fontSize = 12.sp, lineHeight = 16.sp)
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * Pill-shaped chip; the 999.dp corner radius exceeds any chip height, so the ends are fully round.
 * When selected it shows selectedColor at 16% alpha as fill, the full colour as border, and
 * textColor as text. Otherwise it has a transparent fill and grey text and border.
 */
@Composable
internal fun PaymentSelectableChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectedColor: Color = Color(0xFF5B6CFF),
    textColor: Color = Color.White
) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) selectedColor.copy(alpha = 0.16f) else Color.Transparent,
            contentColor = if (selected) textColor else Color(0xFFB0BAC9)
        ),
        border = BorderStroke(1.dp, if (selected) selectedColor else Color(0xFF2A3140)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(text = text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Warning-styled note with an amber border at 40% alpha; the text sits directly in the card with
 * its own padding.
 */
@Composable
private fun PaymentModeAlertCard(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161C26)),
        border = BorderStroke(1.dp, Color(0xFFD7B357).copy(alpha = 0.4f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(14.dp),
            color = Color(0xFFFFE0A1),
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}

/**
 * One saved method. The mode passed in, not the record's own contents, decides whether name and
 * phone or the wallet address is shown, followed by the update time and edit and delete buttons of
 * equal width.
 */
@Composable
internal fun LocalPaymentMethodCard(
    method: LocalPaymentMethodRecord,
    mode: PaymentMethodMode,
    dateFormatter: DateFormat,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF10141B)),
        border = BorderStroke(1.dp, Color(0xFF242B36))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            if (mode == PaymentMethodMode.YAPE) {
                // Trimmed so that a missing first or last name leaves no stray space. If both are
                // blank the card falls back to "Método Yape".
                val fullName = "${method.firstName} ${method.lastName}".trim()
                Text(
                    text = if (fullName.isBlank()) "Método Yape" else fullName,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // Only the stored last digits are shown behind a fixed mask, e.g. "987" becomes
                // "Celular *** 987".
                Text(
                    text = if (method.phoneLast3.isNotBlank()) "Celular *** ${method.phoneLast3}" else "Sin dato adicional.",
                    color = Color(0xFFB0BAC9),
                    fontSize = 13.sp
                )
            } else {
                Text(text = "Wallet BNB Chain", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // The address is normalised again for display, so every card shows it in the same
                // form as it is saved.
                Text(
                    text = CryptoUsdtConfig.normalizeWalletAddress(method.walletAddress),
                    color = Color(0xFFD7DCFF),
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            Spacer(Modifier.height(4.dp))
            // updatedAtMillis is read as epoch milliseconds and formatted with the shared
            // formatter from the page.
            Text(
                text = "Actualizado: ${dateFormatter.format(Date(method.updatedAtMillis))}",
                color = Color(0xFF8893A2),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PaymentActionButton(title = "Editar", modifier = Modifier.weight(1f), onClick = onEdit)
                PaymentActionButton(title = "Eliminar", modifier = Modifier.weight(1f), onClick = onDelete)
            }
        }
    }
}

/**
 * Button whose look comes from an inner Box: the Material container is transparent and the content
 * padding is zero, so the Box's gradient and border fill the whole 42.dp height. Primary uses a
 * blue-violet gradient, the others a dark grey one. The text is always white.
 */
@Composable
internal fun PaymentActionButton(
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
        contentPadding = PaddingValues(0.dp)
    ) {
        // Background and border use the same 14.dp rounded shape as the Button, so the gradient
        // does not spill past the button's corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(
                    brush = if (primary) {
                        Brush.horizontalGradient(listOf(Color(0xFF5B6CFF), Color(0xFF7C69FF)))
                    } else {
                        Brush.horizontalGradient(listOf(Color(0xFF202631), Color(0xFF1A202A)))
                    },
                    shape = RoundedCornerShape(14.dp)
                )
                .border(
                    width = 1.dp,
                    color = if (primary) Color(0xFF6D7CFF) else Color(0xFF2A3140),
                    shape = RoundedCornerShape(14.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
