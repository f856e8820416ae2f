package com.example.noti.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.noti.auth.AuthSession
import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.LocalPaymentMethodStore
import com.example.noti.subscription.PaymentMethodType
import com.example.noti.subscription.SupabasePaymentRequestApi
import com.example.noti.subscription.hasWalletData
import com.example.noti.subscription.hasYapeData
import java.security.SecureRandom

/**
 * Buys one plan: reads the user's saved methods and, once the content sets saving, sends a payment
 * request. The request stays pending until the payment is verified outside the app.
 */
@Composable
internal fun SubscriptionPurchaseDialog(
    session: AuthSession,
    plan: PlanOptionUi,
    onDismiss: () -> Unit,
    onOpenPaymentMethod: () -> Unit,
    onRequestCreated: () -> Unit,
) {
    // Used to initialise LocalPaymentMethodStore and passed down to the wallet step.
    val context = LocalContext.current
    // remember has no key here, so the starting type is chosen only once from plan.cryptoOnly. A
    // different plan shown in the same dialog instance keeps the earlier type.
    val selectedPaymentType = remember {
        mutableStateOf(if (plan.cryptoOnly) PaymentMethodType.CRYPTO_USDT_BEP20 else PaymentMethodType.YAPE)
    }
    val errorText = remember { mutableStateOf<String?>(null) }
    // saving is both the busy flag and the trigger. Setting it to true starts the request effect
    // below, which sets it back to false when the request ends.
    val saving = remember { mutableStateOf(false) }
    val cryptoInstructionsVisible = remember { mutableStateOf(false) }
    val methodPickerExpanded = remember { mutableStateOf(false) }
    val selectedMethodId = remember { mutableStateOf<String?>(null) }
    // Starts true, so the submit button stays disabled and the wallet step shows its loading text
    // until the first list read finishes.
    val loadingMethod = remember { mutableStateOf(true) }
    val securityCode = remember { mutableStateOf("") }
    val operationNumber = remember { mutableStateOf("") }
    // Empty until step 4 generates a token. The Yape check needs at least 6 characters after
    // trimming.
    val secretToken = remember { mutableStateOf("") }
    var methods by remember { mutableStateOf(emptyList<LocalPaymentMethodRecord>()) }
    // Keyed on userId, so signing in as another user reloads the methods. init runs before every
    // listMethods call.
    LaunchedEffect(session.userId) {
        LocalPaymentMethodStore.init(context)
        // If listMethods fails, methods becomes an empty list and loadingMethod is still cleared,
        // so the dialog offers method setup.
        methods = runCatching { LocalPaymentMethodStore.listMethods(session.userId) }.getOrDefault(emptyList())
        loadingMethod.value = false
    }
    // One record can pass both filters. Both lists are recomputed only when methods changes.
    val yapeMethods = remember(methods) { methods.filter(::hasYapeData) }
    val walletMethods = remember(methods) { methods.filter(::hasWalletData) }
    val crypto = selectedPaymentType.value == PaymentMethodType.CRYPTO_USDT_BEP20
    // The method picked in the dialog, else the first saved one of the selected type.
    val currentMethod = (if (crypto) walletMethods else yapeMethods).let { available ->
        available.firstOrNull { it.id == selectedMethodId.value } ?: available.firstOrNull()
    }
    // Falls back to the plan's own amount when it has no crypto price. A plan with amountCents
    // 1500 and no cryptoAmountCents requests 1500 cents in USDT.
    val cryptoAmountCents = plan.cryptoAmountCents ?: plan.amountCents
    // Keyed on saving.value. It runs when a button sets saving to true, and again when saving
    // returns to false, where the guard returns at once.
    LaunchedEffect(saving.value) {
        // currentMethod is captured when the effect starts, so the request uses the method shown
        // at the moment of the press.
        val method = currentMethod
        if (!saving.value || method == null) return@LaunchedEffect
        // Any exception from the request becomes the inline error. The generic text is used when
        // the exception has no message.
        runCatching {
            SupabasePaymentRequestApi.createPaymentRequest(
                session = session,
                duration = plan.duration,
                amountCents = if (crypto) cryptoAmountCents else plan.amountCents,
                currency = if (crypto) "USDT" else plan.currency,
                paymentMethod = selectedPaymentType.value,
                userEmail = session.email,
                payerFirstName = method.firstName,
                payerLastName = method.lastName,
                payerPhoneLast3 = method.phoneLast3,
                secretToken = secretToken.value,
                securityCode = securityCode.value,
                operationNumber = operationNumber.value,
            )
        }.onSuccess {
            // A wallet purchase stays open to show where to send the USDT.
            if (crypto) cryptoInstructionsVisible.value = true else onRequestCreated()
        }.onFailure { errorText.value = it.message ?: "No se pudo registrar la solicitud de pago." }
        // Reset after both success and failure, which re-enables the submit button. On the wallet
        // path this also shows "Listo", since the instructions are now visible.
        saving.value = false
    }
    // Turning off the platform default width lets the content span the full screen width instead
    // of the narrower platform dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        SubscriptionPurchaseDialogContent(
            contentScrollState = rememberScrollState(),
            selectedAmountLabel = formatPlanAmount(plan.currency, plan.amountCents),
            plan = plan,
            currentMethod = currentMethod,
            selectedPaymentType = selectedPaymentType,
            errorText = errorText,
            saving = saving,
            cryptoInstructionsVisible = cryptoInstructionsVisible,
            availableYapeMethods = yapeMethods,
            methodPickerExpanded = methodPickerExpanded,
            selectedMethodId = selectedMethodId,
            loadingMethod = loadingMethod,
            securityCode = securityCode,
            fieldColors = notiOutlinedTextFieldColors(),
            operationNumber = operationNumber,
            secretToken = secretToken,
            cryptoAmountLabel = formatPlanAmount("USDT", cryptoAmountCents),
            hasRegisteredCryptoWallet = walletMethods.isNotEmpty(),
            availableWalletMethods = walletMethods,
            registeredWalletAddress = currentMethod?.walletAddress.orEmpty(),
            context = context,
            onDismiss = onDismiss,
            onOpenPaymentMethod = onOpenPaymentMethod,
        )
    }
}

/**
 * Dialog body. The MutableState parameters are owned by the caller and are written here directly,
 * including errorText, saving and cryptoInstructionsVisible, so the caller sees every change.
 */
@Composable
private fun SubscriptionPurchaseDialogContent(
    contentScrollState: ScrollState,
    selectedAmountLabel: String,
    plan: PlanOptionUi,
    currentMethod: LocalPaymentMethodRecord?,
    selectedPaymentType: MutableState<PaymentMethodType>,
    errorText: MutableState<String?>,
    saving: MutableState<Boolean>,
    cryptoInstructionsVisible: MutableState<Boolean>,
    availableYapeMethods: List<LocalPaymentMethodRecord>,
    methodPickerExpanded: MutableState<Boolean>,
    selectedMethodId: MutableState<String?>,
    loadingMethod: MutableState<Boolean>,
    securityCode: MutableState<String>,
    fieldColors: TextFieldColors,
    operationNumber: MutableState<String>,
    secretToken: MutableState<String>,
    cryptoAmountLabel: String,
    hasRegisteredCryptoWallet: Boolean,
    availableWalletMethods: List<LocalPaymentMethodRecord>,
    registeredWalletAddress: String,
    context: Context,
    onDismiss: () -> Unit,
    onOpenPaymentMethod: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF181B22),
                        Color(0xFF101217),
                    )
                )
            )
    ) {
        // fillMaxHeight gives the column the whole dialog height, so the weighted middle column
        // takes what the header and action row leave.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 18.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight lets the title take the leftover width and wrap, so a long duration
                // label cannot push the amount chip off screen.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = "Comprar ${plan.duration.label}",
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                // The chip always shows the plan amount in the plan's currency, even when paying
                // in USDT. The USDT amount appears in the wallet step.
                NotificationValueChip(text = selectedAmountLabel)
            }

            // Only this middle column scrolls and takes the remaining height via weight, which
            // keeps the header and the action row always visible.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(contentScrollState),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PurchaseDialogSection(
                    title = "Metodo de pago",
                    subtitle = "Paso 1. Elige como haras esta compra.",
                    titleColor = Color.White,
                    titleSize = 15.sp,
                    titleWeight = FontWeight.ExtraBold,
                ) {
                    // Changing the type keeps selectedMethodId. When that id is not among the new
                    // type's methods, currentMethod falls back to the first method of the new
                    // type.
                    PaymentMethodStep(
                        plan = plan,
                        selectedPaymentType = selectedPaymentType,
                        errorText = errorText,
                        saving = saving,
                        cryptoInstructionsVisible = cryptoInstructionsVisible,
                    )
                }

                // Any type other than YAPE falls through to the wallet branch, which is
                // correct only while the enum has exactly these two values.
                if (selectedPaymentType.value == PaymentMethodType.YAPE) {
                    // The picker gets the shared expanded and selection state, so one open menu
                    // flag serves both the Yape and wallet pickers.
                    PurchaseDialogSection("Compra con Yape") {
                        YapeMethodPicker(
                            currentMethod = currentMethod,
                            availableYapeMethods = availableYapeMethods,
                            methodPickerExpanded = methodPickerExpanded,
                            selectedMethodId = selectedMethodId,
                            errorText = errorText,
                            loadingMethod = loadingMethod,
                        )
                    }
                    // Steps 2 to 4 render only once a Yape method exists. Without one, the
                    // action row shows the setup button instead of the submit button.
                    if (currentMethod != null) {
                        PurchaseDialogSection(
                            title = "Paso 2",
                            subtitle = "Escanea el QR y realiza el pago.",
                        ) {
                            QrInstructions()
                        }
                        PurchaseDialogSection(
                            title = "Paso 3",
                            subtitle = "Completa el codigo de seguridad y numero de operacion.",
                        ) {
                            SecurityCodeStep(
                                securityCode = securityCode,
                                errorText = errorText,
                                fieldColors = fieldColors,
                                operationNumber = operationNumber,
                            )
                        }
                        PurchaseDialogSection(
                            title = "Paso 4",
                            subtitle = "Genera tu token secreto para finalizar y enviar.",
                        ) {
                            // The token lives in the caller's state, so switching to the wallet
                            // type and back keeps it.
                            SecretTokenStep(secretToken, errorText)
                        }
                    }
                } else {
                    // The wallet step receives cryptoInstructionsVisible, so after a successful
                    // request the same section switches to the sending instructions.
                    PurchaseDialogSection("Compra con Wallet BEP20") {
                        WalletStep(
                            cryptoAmountLabel = cryptoAmountLabel,
                            currentMethod = currentMethod,
                            hasRegisteredCryptoWallet = hasRegisteredCryptoWallet,
                            availableWalletMethods = availableWalletMethods,
                            methodPickerExpanded = methodPickerExpanded,
                            selectedMethodId = selectedMethodId,
                            errorText = errorText,
                            registeredWalletAddress = registeredWalletAddress,
                            context = context,
                            loadingMethod = loadingMethod,
                            cryptoInstructionsVisible = cryptoInstructionsVisible,
                        )
                    }
                }

                // Errors render inside the scroll area, below the steps, so a long form may
                // need scrolling to show the message.
                errorText.value?.let { error ->
                    PurchaseInlineMessage(error, Color(0xFFFF8C8C))
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The dismiss button has no enabled condition, so it stays usable while saving is
                // true.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFD7DCFF),
                    ),
                    border = BorderStroke(1.dp, Color(0xFF313B52)),
                ) {
                    // The label depends on the same readiness test as requiresSetup below, so both
                    // buttons change together.
                    PurchaseDismissLabel(
                        currentMethod = currentMethod,
                        hasRegisteredCryptoWallet = hasRegisteredCryptoWallet,
                        selectedPaymentType = selectedPaymentType.value,
                        cryptoInstructionsVisible = cryptoInstructionsVisible.value,
                    )
                }

                // Without a usable payment method the main action opens the method setup instead.
                val requiresSetup = (selectedPaymentType.value == PaymentMethodType.YAPE && currentMethod == null) ||
                    (selectedPaymentType.value == PaymentMethodType.CRYPTO_USDT_BEP20 && !(currentMethod != null && hasRegisteredCryptoWallet))
                // This must stay consistent with readyToPay in PurchaseDismissLabel. When
                // setup is required, the dismiss label reads "Cerrar" and this button routes
                // to onOpenPaymentMethod instead of validating any input.
                if (requiresSetup) {
                    Button(
                        onClick = onOpenPaymentMethod,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF5B6CFF),
                            contentColor = Color.White,
                        ),
                    ) {
                        // The setup label names the method type that is missing.
                        PurchaseButtonLabel(selectedPaymentType = selectedPaymentType.value)
                    }
                } else {
                    Button(
                        onClick = {
                            when (selectedPaymentType.value) {
                                PaymentMethodType.YAPE -> {
                                    when {
                                        // Checks run in this order and stop at the first
                                        // failure, so only one error message shows at a time.
                                        // The token is trimmed before its length is checked,
                                        // so "  abc12  " (5 characters once trimmed) is
                                        // rejected, while the security code is not trimmed, so
                                        // " 12" counts as 3 characters.
                                        secretToken.value.trim().length < 6 -> {
                                            errorText.value = "Genera primero un token secreto valido."
                                        }
                                        securityCode.value.length != 3 -> {
                                            errorText.value = "El codigo de seguridad debe tener 3 digitos."
                                        }
                                        // Trimming before isBlank changes nothing here, since
                                        // isBlank already treats whitespace-only input as
                                        // blank. A failed check only sets errorText and leaves
                                        // saving false, so the dialog stays open for
                                        // correction.
                                        operationNumber.value.trim().isBlank() -> {
                                            errorText.value = "Ingresa el numero de operacion."
                                        }
                                        else -> saving.value = true
                                    }
                                }
                                PaymentMethodType.CRYPTO_USDT_BEP20 -> {
                                    // The crypto flow takes two presses. The first sets saving
                                    // while instructions are hidden, and once
                                    // cryptoInstructionsVisible becomes true the same button,
                                    // now labelled "Listo", just closes the dialog.
                                    if (!cryptoInstructionsVisible.value) {
                                        // No field checks run on this path. The request still
                                        // sends secretToken, securityCode and operationNumber as
                                        // they stand, which are empty unless filled in on the Yape
                                        // path.
                                        saving.value = true
                                    } else {
                                        onDismiss()
                                    }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving.value && !loadingMethod.value,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selectedPaymentType.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
                                // Gold with dark text marks the wallet path; blue with white text
                                // marks Yape.
                                Color(0xFFD7B357)
                            } else {
                                Color(0xFF5B6CFF)
                            },
                            contentColor = if (selectedPaymentType.value == PaymentMethodType.CRYPTO_USDT_BEP20) {
                                Color(0xFF17120A)
                            } else {
                                Color.White
                            },
                            disabledContainerColor = Color(0xFF2A3140),
                            disabledContentColor = Color(0xFF7F8A9B),
                        ),
                    ) {
                        PurchaseSubmitLabel(
                            saving = saving.value,
                            selectedPaymentType = selectedPaymentType.value,
                            cryptoInstructionsVisible = cryptoInstructionsVisible.value,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows "Cancelar" while a request can still be sent. It shows "Cerrar" when a method is missing
 * or the wallet request already exists.
 */
@Composable
private fun PurchaseDismissLabel(
    currentMethod: LocalPaymentMethodRecord?,
    hasRegisteredCryptoWallet: Boolean,
    selectedPaymentType: PaymentMethodType,
    cryptoInstructionsVisible: Boolean,
) {
    // The when covers both enum values with no else branch, so adding a PaymentMethodType breaks
    // compilation here and in the other label functions until it is handled.
    val readyToPay = when (selectedPaymentType) {
        PaymentMethodType.YAPE -> currentMethod != null
        PaymentMethodType.CRYPTO_USDT_BEP20 -> currentMethod != null && hasRegisteredCryptoWallet
    }
    Text(
        text = if (readyToPay && !cryptoInstructionsVisible) "Cancelar" else "Cerrar",
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Label for the setup button, shown only when requiresSetup holds.
 */
@Composable
private fun PurchaseButtonLabel(selectedPaymentType: PaymentMethodType) {
    Text(
        text = when (selectedPaymentType) {
            PaymentMethodType.YAPE -> "Agregar yape"
            PaymentMethodType.CRYPTO_USDT_BEP20 -> "Agregar wallet"
        },
        fontWeight = FontWeight.Bold,
    )
}

/**
 * On the wallet path "Terminar" sends the request and "Listo" only closes the dialog afterwards.
 * Yape always shows "Enviar".
 */
@Composable
private fun PurchaseSubmitLabel(
    saving: Boolean,
    selectedPaymentType: PaymentMethodType,
    cryptoInstructionsVisible: Boolean,
) {
    // The spinner replaces the text entirely, so the button keeps its weighted width but shows no
    // label while saving.
    if (saving) {
        CircularProgressIndicator(
            strokeWidth = 2.dp,
            modifier = Modifier.size(18.dp),
        )
    } else {
        Text(
            text = when (selectedPaymentType) {
                PaymentMethodType.YAPE -> "Enviar"
                PaymentMethodType.CRYPTO_USDT_BEP20 -> if (cryptoInstructionsVisible) {
                    "Listo"
                } else {
                    "Terminar"
                }
            },
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun QrInstructions() {
    // A plain stand-in for the Yape QR image, which the app's sources do not hold.
    Box(
        modifier = Modifier.size(140.dp).background(Color.White, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text("QR Yape", color = Color.Black, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(10.dp))
    PurchaseInlineMessage("Paga con Yape el monto exacto del plan.", Color(0xFFD7DCFF))
}

/**
 * Each press replaces any earlier token with a fresh one and clears the current error. The token
 * text shows above the button once it is non-blank.
 */
@Composable
private fun SecretTokenStep(secretToken: MutableState<String>, errorText: MutableState<String?>) {
    if (secretToken.value.isNotBlank()) {
        Text(secretToken.value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
    }
    Button(
        onClick = {
            // Eight characters without look-alikes such as 0/O or 1/I.
            val random = SecureRandom()
            secretToken.value = (1..8).map { TOKEN_ALPHABET[random.nextInt(TOKEN_ALPHABET.length)] }.joinToString("")
            errorText.value = null
        },
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A3140)),
    ) {
        SecretTokenButtonContent(secretToken)
    }
}

/**
 * 24 letters and 8 digits make 32 symbols, so an 8-character token has 32^8 = 2^40 possible
 * values. nextInt(32) picks each symbol uniformly.
 */
private const val TOKEN_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/**
 * The checks run in a fixed order. Loading comes first, so the missing-wallet message cannot flash
 * before the first list read ends.
 */
@Composable
private fun WalletStep(
    cryptoAmountLabel: String,
    currentMethod: LocalPaymentMethodRecord?,
    hasRegisteredCryptoWallet: Boolean,
    availableWalletMethods: List<LocalPaymentMethodRecord>,
    methodPickerExpanded: MutableState<Boolean>,
    selectedMethodId: MutableState<String?>,
    errorText: MutableState<String?>,
    registeredWalletAddress: String,
    context: Context,
    loadingMethod: MutableState<Boolean>,
    cryptoInstructionsVisible: MutableState<Boolean>,
) {
    if (loadingMethod.value) {
        PurchaseInlineMessage("Cargando metodos de pago...", Color(0xFFD7DCFF))
    } else if (currentMethod == null || !hasRegisteredCryptoWallet) {
        PurchaseInlineMessage("Registra la wallet BEP20 desde la que pagaras para continuar con tu compra.", Color(0xFFD7DCFF))
    } else {
        // Reached only when currentMethod is non-null, which SavedMethodPicker requires.
        SavedMethodPicker(
            label = "Wallet",
            methods = availableWalletMethods,
            selectedMethod = currentMethod,
            methodType = PaymentMethodType.CRYPTO_USDT_BEP20,
            expanded = methodPickerExpanded.value,
            onToggle = { methodPickerExpanded.value = !methodPickerExpanded.value },
            onSelect = {
                selectedMethodId.value = it.id
                methodPickerExpanded.value = false
                errorText.value = null
            }
        )
        Spacer(Modifier.height(12.dp))
        PaymentMethodSummaryCard(method = currentMethod, methodType = PaymentMethodType.CRYPTO_USDT_BEP20)
        Spacer(Modifier.height(12.dp))
        // After the request is created the message names the registered address to send from. The
        // amount is the USDT label built from cryptoAmountCents.
        PurchaseInlineMessage(
            if (cryptoInstructionsVisible.value) {
                "Solicitud creada. Envia $cryptoAmountLabel en USDT (BEP20) desde $registeredWalletAddress; al verificar el pago se activa tu plan."
            } else {
                "Monto a enviar: $cryptoAmountLabel en USDT por BNB Chain (BEP20)."
            },
            Color(0xFFFFE0A1),
        )
    }
}

/**
 * A full-width tinted box. Only the text colour varies, so errors and notes share one shape.
 */
@Composable
internal fun PurchaseInlineMessage(text: String, textColor: Color) {
    Text(
        text = text,
        color = textColor,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth().background(Color(0xFF161C26), RoundedCornerShape(12.dp)).padding(12.dp),
    )
}

/**
 * selectedMethod is non-null, so callers show this picker only once a method exists. The list
 * shows every method passed in, the selected one included.
 */
@Composable
internal fun SavedMethodPicker(
    label: String,
    methods: List<LocalPaymentMethodRecord>,
    selectedMethod: LocalPaymentMethodRecord,
    methodType: PaymentMethodType,
    expanded: Boolean,
    onToggle: () -> Unit,
    onSelect: (LocalPaymentMethodRecord) -> Unit,
) {
    Box {
        OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${methodTitle(selectedMethod, methodType)}", maxLines = 1)
        }
        // Dismissing calls onToggle, which closes the menu because it can only be dismissed while
        // open.
        DropdownMenu(expanded = expanded, onDismissRequest = onToggle) {
            methods.forEach { method ->
                DropdownMenuItem(text = { Text(methodTitle(method, methodType)) }, onClick = { onSelect(method) })
            }
        }
    }
}

/**
 * Yape shows only the last three phone digits, or "-" when they are blank. A wallet shows the
 * network name here, since its address is already the title.
 */
@Composable
internal fun PaymentMethodSummaryCard(method: LocalPaymentMethodRecord, methodType: PaymentMethodType) {
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF10141B), RoundedCornerShape(14.dp)).padding(14.dp)) {
        Text(methodTitle(method, methodType), color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            if (methodType == PaymentMethodType.YAPE) "Celular *** ${method.phoneLast3.ifBlank { "-" }}" else "Wallet BNB Chain",
            color = Color(0xFFB0BAC9),
            fontSize = 13.sp,
        )
    }
}

/**
 * The Yape name is trimmed, so a missing first or last name leaves no stray space: "" and "Perez"
 * give "Perez". For a wallet the full address is the title.
 */
private fun methodTitle(method: LocalPaymentMethodRecord, methodType: PaymentMethodType): String =
    if (methodType == PaymentMethodType.YAPE) "${method.firstName} ${method.lastName}".trim() else method.walletAddress
