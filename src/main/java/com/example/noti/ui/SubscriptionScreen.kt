package com.example.noti.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.noti.auth.AuthSession
import com.example.noti.auth.AuthStore
import com.example.noti.subscription.PaymentMethodType
import com.example.noti.subscription.RemotePaymentRequestRecord
import com.example.noti.subscription.SubscriptionCatalogStore
import com.example.noti.subscription.SubscriptionPaymentStatus
import com.example.noti.subscription.SubscriptionRecordStatus
import com.example.noti.subscription.SubscriptionState
import com.example.noti.subscription.SubscriptionStatusRealtimeStore
import com.example.noti.subscription.SubscriptionStore
import com.example.noti.subscription.SubscriptionTier
import com.example.noti.subscription.SupabasePaymentRequestApi
import com.example.noti.subscription.SupabaseSubscriptionApi
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Plans and purchase, the current status with the user's requests, the history and the payment
 * methods. While it is shown, a realtime socket reports changes to the user's requests and
 * subscriptions, and each change refreshes the session, the requests and the status.
 */
@Composable
fun SubscriptionScreen(
    modifier: Modifier = Modifier,
    requestedSection: PlanSection? = null,
    onSectionConsumed: () -> Unit = {},
    onOpenPlanSection: (PlanSection) -> Unit = {},
) {
    val authState by AuthStore.state.collectAsState()
    val subscriptionState by SubscriptionStore.state.collectAsState()
    val catalogState by SubscriptionCatalogStore.state.collectAsState()
    // With no signed-in session the screen draws nothing and starts none of the effects below, so
    // every later step can rely on a non-null session.
    val session = authState.session ?: return
    // Remembered without a key, so requestedSection only picks the first section here; later
    // requests are applied by the effect below.
    var selectedSection by remember { mutableStateOf(requestedSection ?: PlanSection.SUBSCRIPTION) }
    var purchasePlan by remember { mutableStateOf<PlanOptionUi?>(null) }
    var databaseChanges by remember { mutableIntStateOf(0) }
    // Kept as a State object rather than a delegate so it can be handed to the session refresh,
    // which moves it; the pages read .value and reload on each new tick.
    val paymentRequestsRefreshTick = remember { mutableStateOf(0) }

    // Keyed on the value, so asking again for the same section does not run this again;
    // onSectionConsumed lets the caller reset its request to null.
    LaunchedEffect(requestedSection) {
        if (requestedSection != null) {
            selectedSection = requestedSection
            onSectionConsumed()
        }
    }
    val scope = rememberCoroutineScope()
    // A new access token reconnects the socket as well as a new user, and leaving the screen
    // disposes it.
    DisposableEffect(session.userId, session.accessToken) {
        // The socket calls back on its own thread; the count moves on the screen's.
        SubscriptionStatusRealtimeStore.connect(session) { scope.launch { databaseChanges += 1 } }
        SubscriptionStatusRealtimeDisposable()
    }
    // Each counted change restarts the refresh; a change that arrives while a refresh runs cancels
    // that run and starts a new one.
    LaunchedEffect(session.userId, databaseChanges) {
        SubscriptionSessionRefresh(session, paymentRequestsRefreshTick)()
    }
    // Crypto prices are the PEN price at the catalog's rate.
    val plans = remember(catalogState.config) {
        // The PEN amount in cents is divided by the rate and rounded to whole cents, e.g. 3700 at
        // 3.7 gives 1000. The list is rebuilt only when the catalog config changes.
        val penPerUsdt = catalogState.config.cryptoPricing.penPerUsdt
        // Ties in sortOrder keep the catalog's order.
        catalogState.config.plans.sortedBy { it.sortOrder }.map { plan ->
            PlanOptionUi(
                id = plan.id,
                title = plan.title,
                duration = plan.duration,
                amountCents = plan.amountCents,
                currency = plan.currency,
                savingsLabel = plan.savingsLabel,
                monthlyPriceLabel = plan.monthlyPriceLabel,
                templateTagLabel = plan.templateTag,
                templateDiscountLabel = plan.templateDiscount,
                shortBadgeLabel = plan.shortBadge,
                cryptoAmountCents = (plan.amountCents / penPerUsdt).roundToInt(),
            )
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        NotificationPanelCard {
            NotificationEyebrow(text = selectedSection.label, modifier = Modifier.fillMaxWidth())
            Text(
                text = appText(
                    when (selectedSection) {
                        PlanSection.SUBSCRIPTION -> "Planes, beneficios y actualizacion"
                        PlanSection.STATUS -> "Estado actual de tu suscripcion"
                        PlanSection.HISTORY -> "Pagos y registros de tu plan"
                        PlanSection.PAYMENT_METHOD -> "Datos Yape y wallet para tus pagos"
                    }
                ),
                color = NotificationPanelMuted,
            )
        }
        when (selectedSection) {
            PlanSection.SUBSCRIPTION -> SubscriptionPlansPage(subscriptionState, plans, onBuy = { purchasePlan = it })
            PlanSection.STATUS -> SubscriptionStatusPage(session, subscriptionState, paymentRequestsRefreshTick.value)
            PlanSection.HISTORY -> SubscriptionHistoryPage(session, paymentRequestsRefreshTick.value)
            PlanSection.PAYMENT_METHOD -> PaymentMethodPlanPage(session = session)
        }
    }

    // Drawn after the column so the dialog sits over the page. Both exits clear purchasePlan
    // before switching section, so the dialog closes when the section changes.
    purchasePlan?.let { plan ->
        SubscriptionPurchaseDialog(
            session = session,
            plan = plan,
            onDismiss = { purchasePlan = null },
            onOpenPaymentMethod = {
                purchasePlan = null
                onOpenPlanSection(PlanSection.PAYMENT_METHOD)
            },
            onRequestCreated = {
                purchasePlan = null
                onOpenPlanSection(PlanSection.STATUS)
            },
        )
    }
}

/**
 * One comparison table for both plans; the lock messages of the other screens name the same
 * limits.
 */
private val PlanFeatureSections = listOf(
    PlanFeatureSectionUi(
        "Notificaciones",
        listOf(
            PlanFeatureRowUi("Lectura en voz alta", freeEnabled = true, proEnabled = true),
            PlanFeatureRowUi("Eventos de sonido", true, true, freeDetail = "5", proDetail = "Sin límite"),
            PlanFeatureRowUi("Apps por evento", true, true, freeDetail = "1", proDetail = "Varias"),
            PlanFeatureRowUi("Ajustes avanzados", freeEnabled = false, proEnabled = true),
        )
    ),
    PlanFeatureSectionUi(
        "Streams",
        listOf(
            PlanFeatureRowUi("Chats de Twitch, Kick y TikTok", freeEnabled = true, proEnabled = true),
            PlanFeatureRowUi("Auto-reconexion", freeEnabled = false, proEnabled = true),
            PlanFeatureRowUi("Regalos, uniones y donaciones", freeEnabled = false, proEnabled = true),
        )
    ),
    PlanFeatureSectionUi("Developer", listOf(PlanFeatureRowUi("Exportaciones", freeEnabled = false, proEnabled = true))),
)

@Composable
private fun SubscriptionPlansPage(
    subscriptionState: SubscriptionState,
    plans: List<PlanOptionUi>,
    onBuy: (PlanOptionUi) -> Unit,
) {
    // Remembered without a key, so every time this page enters composition it starts on "pro".
    val currentMode = remember { mutableStateOf("pro") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("free", "pro").forEach { mode ->
            OutlinedButton(
                onClick = { currentMode.value = mode },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (currentMode.value == mode) NotificationPanelAccent.copy(alpha = 0.24f) else Color.Transparent,
                    contentColor = Color.White,
                ),
            ) {
                if (mode == "free") Text(text = appText("Gratis")) else Text(text = appText("Pro"))
            }
        }
    }
    NotificationPanelCard {
        NotificationEyebrow(text = "Funciones incluidas", modifier = Modifier.fillMaxWidth())
        PlanFeatureLine(appText("Función"), appText("Free"), appText("Pro"), Color.White)
        PlanFeatureSections.forEach { section ->
            Text(appText(section.title), color = NotificationPanelAccent, fontWeight = FontWeight.Bold)
            section.rows.forEach { row ->
                PlanFeatureLine(
                    appText(row.name),
                    appText(row.freeDetail ?: if (row.freeEnabled) "✓" else "—"),
                    appText(row.proDetail ?: if (row.proEnabled) "✓" else "—"),
                    NotificationPanelMuted,
                )
            }
        }
    }
    // The free card only informs: its button is always disabled. It reads "Plan actual" when the
    // user has no unlocked access.
    if (currentMode.value == "free") {
        NotificationPanelCard {
            Text(appText("Gratis"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.fillMaxWidth())
            Text(formatPlanAmount("PEN", 0), color = Color.White)
            Button(
                onClick = {},
                enabled = false,
                contentPadding = PaddingValues(0.dp),
                colors = ButtonDefaults.buttonColors(disabledContainerColor = Color.Transparent),
            ) {
                SubscriptionTemplateButtonLabel(
                    currentMode,
                    appText(if (subscriptionState.hasUnlockedAccess) "Gratis" else "Plan actual"),
                )
            }
        }
    } else {
        plans.forEach { plan ->
            val isCurrent = subscriptionState.isProActive && subscriptionState.duration == plan.duration
            NotificationPanelCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(plan.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                    NotificationValueChip(text = plan.shortBadgeLabel)
                }
                Text("${plan.templateTagLabel} · ${plan.templateDiscountLabel}", color = NotificationPanelSuccess)
                Text(appText("Precio total"), color = NotificationPanelMuted, fontSize = 12.sp)
                Spacer(modifier = Modifier.height(2.dp))
                Text(formatPlanAmount(plan.currency, plan.amountCents), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text(plan.monthlyPriceLabel, color = NotificationPanelMuted, fontSize = 12.sp)
                Text(plan.savingsLabel, color = NotificationPanelMuted, fontSize = 12.sp)
                Button(onClick = { onBuy(plan) }, enabled = !isCurrent, modifier = Modifier.fillMaxWidth()) {
                    SubscriptionPlanButtonLabel(isCurrent = isCurrent, isProActive = subscriptionState.isProActive)
                }
            }
        }
    }
}

@Composable
private fun PlanFeatureLine(name: String, free: String, pro: String, color: Color) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(name, color = color, fontSize = 13.sp, modifier = Modifier.weight(2f))
        Text(free, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(pro, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun SubscriptionStatusPage(session: AuthSession, state: SubscriptionState, refreshTick: Int) {
    NotificationPanelCard {
        Text(appText(state.status.label()), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        PlanDetailLine("Tiempo", appText(state.duration.label))
        PlanDetailLine("Inicio", formatPlanDate(state.startsAtMillis))
        PlanDetailLine("Vencimiento", state.expiresAtMillis?.let(::formatPlanDate) ?: appText("Sin límite"))
        PlanDetailLine("Referencia", state.sourceLabel)
    }
    val requests = rememberPlanRecords(session, refreshTick) { SupabasePaymentRequestApi.fetchPaymentRequests(it) }
    // This page lists every request except expired ones, and History lists only expired ones, so
    // each request appears on exactly one page.
    PlanRecordsCard(
        title = "Solicitudes",
        note = "Aquí verás tus solicitudes activas o recientes. El límite es 3 pendientes al mismo tiempo.",
        records = requests?.map { list -> list.filter { it.status != "expired" } },
        loadingText = "Cargando tus solicitudes...",
        errorText = "Intenta otra vez en unos segundos.",
        emptyText = "Todavía no tienes solicitudes recientes para revisar. Cuando envíes una solicitud nueva la verás aquí.",
    ) { PaymentRequestLines(it) }
}

@Composable
private fun SubscriptionHistoryPage(session: AuthSession, refreshTick: Int) {
    // Three separate loads: each card has its own loading, error and empty state, so one failure
    // does not hide the other two cards.
    val requests = rememberPlanRecords(session, refreshTick) { SupabasePaymentRequestApi.fetchPaymentRequests(it) }
    val subscriptions = rememberPlanRecords(session, refreshTick) { SupabaseSubscriptionApi.fetchSubscriptionHistory(it) }
    val payments = rememberPlanRecords(session, refreshTick) { SupabaseSubscriptionApi.fetchSubscriptionPayments(it) }
    PlanRecordsCard(
        title = "Solicitudes",
        note = "Las solicitudes activas o recientes se quedan en Estado.",
        records = requests?.map { list -> list.filter { it.status == "expired" } },
        loadingText = "Cargando historial...",
        errorText = "Intenta nuevamente cuando la conexión esté estable.",
        emptyText = "Aún no hay solicitudes vencidas.",
    ) { PaymentRequestLines(it) }
    PlanRecordsCard(
        title = "Suscripcion",
        note = null,
        records = subscriptions,
        loadingText = "Cargando historial...",
        errorText = "Intenta nuevamente cuando la conexión esté estable.",
        emptyText = "Sin suscripción",
    ) { record ->
        PlanRecordTitle(record.tier.label(), appText(record.status.label()))
        PlanDetailLine("Tiempo", appText(record.duration.label))
        PlanDetailLine("Inicio", formatPlanDate(record.startsAtMillis))
        PlanDetailLine("Vencimiento", record.endsAtMillis?.let(::formatPlanDate) ?: appText("Sin límite"))
        PlanDetailLine("Referencia", record.sourceLabel)
    }
    PlanRecordsCard(
        title = "Estado del pago",
        note = null,
        records = payments,
        loadingText = "Cargando historial...",
        errorText = "Intenta nuevamente cuando la conexión esté estable.",
        emptyText = "-",
    ) { payment ->
        PlanRecordTitle(payment.tier.label(), appText(payment.status.label()))
        PlanDetailLine("Monto", formatPlanAmount(payment.currency, payment.amountCents))
        PlanDetailLine("Tiempo", appText(payment.duration.label))
        // Unpaid records have no paidAtMillis and show their creation time instead.
        PlanDetailLine("Fecha", formatPlanDate(payment.paidAtMillis ?: payment.createdAtMillis))
        // The provider id is preferred; records without one show their source label.
        PlanDetailLine("Referencia", payment.providerPaymentId ?: payment.sourceLabel)
    }
}

/**
 * Loads again on every refresh tick; null while the first load runs. Tick 0 is skipped: the
 * screen's session refresh bumps it as soon as the screen opens.
 */
@Composable
private fun <T> rememberPlanRecords(
    session: AuthSession,
    refreshTick: Int,
    load: suspend (AuthSession) -> List<T>,
): Result<List<T>>? {
    // Only a change of user clears the records back to loading. On a new tick the previous result
    // stays on screen until the new load finishes.
    var records by remember(session.userId) { mutableStateOf<Result<List<T>>?>(null) }
    LaunchedEffect(session.userId, refreshTick) {
        // A newer tick cancels this load: only a finished load sets the records.
        if (refreshTick > 0) records = runCatching { load(session) }.onFailure { if (it is CancellationException) throw it }
    }
    return records
}

@Composable
private fun <T> PlanRecordsCard(
    title: String,
    note: String?,
    records: Result<List<T>>?,
    loadingText: String,
    errorText: String,
    emptyText: String,
    item: @Composable ColumnScope.(T) -> Unit,
) {
    NotificationPanelCard {
        NotificationEyebrow(text = title, modifier = Modifier.fillMaxWidth())
        note?.let { Text(appText(it), color = NotificationPanelMuted, fontSize = 12.sp) }
        // A failed Result gives null here, so the loading state must be checked first, on records,
        // before list is trusted.
        val list = records?.getOrNull()
        when {
            records == null -> Text(appText(loadingText), color = NotificationPanelMuted)
            list == null -> Text(appText(errorText), color = Color(0xFFFF8C8C))
            list.isEmpty() -> Text(appText(emptyText), color = NotificationPanelMuted)
            else -> list.forEach { record ->
                Spacer(Modifier.height(4.dp))
                item(record)
            }
        }
    }
}

@Composable
private fun PaymentRequestLines(request: RemotePaymentRequestRecord) {
    // Any status other than these two is shown as the raw string received.
    PlanRecordTitle(
        appText("Solicitud Pro"),
        appText(
            when (request.status) {
                "pending" -> "Pendiente"
                "expired" -> "Vencido"
                else -> request.status
            }
        ),
    )
    PlanDetailLine("Monto", formatPlanAmount(request.currency, request.amountCents))
    PlanDetailLine("Tiempo", appText(request.duration.label))
    PlanDetailLine("Metodo de pago", request.paymentMethod.label)
    // Only Yape requests carry payer name, operation number and token.
    if (request.paymentMethod == PaymentMethodType.YAPE) {
        // Trimmed so that a single missing name leaves no stray space. If both names are blank,
        // PlanDetailLine shows "-".
        PlanDetailLine("Nombre", "${request.payerFirstName} ${request.payerLastName}".trim())
        PlanDetailLine("Operacion", request.operationNumber)
        PlanDetailLine("Token", request.secretToken)
    }
    PlanDetailLine("Creada", formatPlanDate(request.createdAtMillis))
    // Expired requests show the deadline in past tense.
    PlanDetailLine(if (request.status == "expired") "Vencio" else "Vence", formatPlanDate(request.expiresAtMillis))
}

@Composable
private fun PlanRecordTitle(title: String, status: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        NotificationValueChip(text = status)
    }
}

@Composable
private fun PlanDetailLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(appText(label), color = NotificationPanelMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Blank values, including an empty payer name or reference, show "-" so rows never look
        // cut off.
        Text(value.ifBlank { "-" }, color = Color.White, fontSize = 13.sp)
    }
}

private fun SubscriptionRecordStatus.label(): String = when (this) {
    SubscriptionRecordStatus.FREE -> "Sin suscripcion"
    SubscriptionRecordStatus.BETA -> "Beta activa"
    // GRACE is shown as plain active; the user sees no grace period.
    SubscriptionRecordStatus.ACTIVE, SubscriptionRecordStatus.GRACE -> "Activo"
    SubscriptionRecordStatus.CANCELLED -> "Cancelado"
    SubscriptionRecordStatus.EXPIRED -> "Vencido"
    SubscriptionRecordStatus.PENDING -> "Pendiente"
    SubscriptionRecordStatus.FAILED -> "Fallido"
    SubscriptionRecordStatus.UNKNOWN -> "Sin estado"
}

private fun SubscriptionPaymentStatus.label(): String = when (this) {
    SubscriptionPaymentStatus.COMPLETED -> "Completado"
    SubscriptionPaymentStatus.FAILED -> "Fallido"
    SubscriptionPaymentStatus.PENDING -> "En revisión"
    SubscriptionPaymentStatus.CANCELLED -> "Cancelado"
    SubscriptionPaymentStatus.REFUNDED -> "Reembolsado"
    SubscriptionPaymentStatus.UNKNOWN -> "Sin estado"
}

/**
 * It runs appText itself, so callers use its result as is, while the two status labels return raw
 * text that callers pass through appText.
 */
@Composable
private fun SubscriptionTier.label(): String = when (this) {
    SubscriptionTier.FREE -> appText("Gratis")
    SubscriptionTier.BETA -> appText("Beta")
    SubscriptionTier.PRO -> appText("Pro")
}

/** "PEN 12.00": cents with two decimals and a dot, whatever the device locale. */
internal fun formatPlanAmount(currency: String, amountCents: Int): String =
    String.format(Locale.US, "%s %.2f", currency, amountCents / 100.0)

/**
 * Null shows "-". Otherwise the date uses the device's locale and time zone, unlike amounts, which
 * are fixed to a US format.
 */
private fun formatPlanDate(millis: Long?): String =
    millis?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) } ?: "-"
