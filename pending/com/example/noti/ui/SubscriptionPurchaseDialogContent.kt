package com.example.noti.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.noti.subscription.LocalPaymentMethodRecord
import com.example.noti.subscription.PaymentMethodType

/**
 * Dialog body built as a composable function object so all state can be passed in once. The
 * MutableState parameters are owned by the caller and are written here directly, including
 * errorText, saving and cryptoInstructionsVisible, so the caller sees every change.
 */
private class SubscriptionPurchaseDialogContent(
    private val contentScrollState: ScrollState,
    private val selectedAmountLabel: String,
    private val plan: PlanOptionUi,
    private val currentMethod: LocalPaymentMethodRecord?,
    private val selectedPaymentType: MutableState<PaymentMethodType>,
    private val errorText: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val cryptoInstructionsVisible: MutableState<Boolean>,
    private val availableYapeMethods: List<LocalPaymentMethodRecord>,
    private val methodPickerExpanded: MutableState<Boolean>,
    private val selectedMethodId: MutableState<String?>,
    private val loadingMethod: MutableState<Boolean>,
    private val securityCode: MutableState<String>,
    private val fieldColors: TextFieldColors,
    private val operationNumber: MutableState<String>,
    private val secretToken: MutableState<String>,
    private val cryptoAmountLabel: String,
    private val hasRegisteredCryptoWallet: Boolean,
    private val availableWalletMethods: List<LocalPaymentMethodRecord>,
    private val registeredWalletAddress: String,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val onOpenPaymentMethod: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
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
                    PurchaseDialogChip(text = selectedAmountLabel)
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
                                SecretTokenStep(secretToken, errorText)
                            }
                        }
                    } else {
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
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFFD7DCFF),
                        ),
                        border = BorderStroke(1.dp, Color(0xFF313B52)),
                    ) {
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
}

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
