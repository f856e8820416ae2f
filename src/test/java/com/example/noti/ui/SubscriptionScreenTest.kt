/*
 * Checks the Planes screens: the subscription catalog, the Yape and wallet purchases, the
 * payment-method form, and the status and history pages. Purchases are verified on the backend
 * rows that Stubs.rows reads from payment_requests. Stubs.insert seeds rows for the status and
 * history pages, and Stubs.makePro changes the user's tier from the backend side.
 * LocalPaymentMethodStore is filled directly when a test needs a saved method before the screen
 * opens. tap, type and buyWithYape combine scrolling, input and waiting, so each step has settled
 * before the next assertion.
 */
package com.example.noti.ui

import com.example.noti.openFromMenu
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.noti.MainActivity
import com.example.noti.Stubs
import com.example.noti.signUpNewUser
import com.example.noti.subscription.LocalPaymentMethodStore
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import com.example.noti.text
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SubscriptionScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String, index: Int = 0) {
        rule.text(text)
        // Scrolling is attempted inside runCatching, so nodes with nothing to scroll are still
        // clicked.
        rule.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, value: String) = rule.text(label).performScrollTo().performTextReplacement(value)

    /**
     * Only this user's payment requests, filtered on user_id.
     */
    private fun requests(userId: String) = Stubs.rows("payment_requests", "user_id=eq.$userId")

    /** Buys the plan of the given button with Yape, filling the steps the dialog asks for. */
    private fun buyWithYape(planIndex: Int) {
        rule.openFromMenu("Planes", "Suscripcion")
        tap("Comprar", planIndex)
        tap("Generar token secreto")
        type("Código de seguridad", "321")
        type("Número de operación", "OP-2")
        tap("Enviar")
    }

    @Test fun thePlansPageShowsTheCatalogsPlansAndTheFreeBadge() {
        rule.signUpNewUser()
        rule.openFromMenu("Planes", "Suscripcion")
        // The catalog says PEN 9.33 where the built-in plans say 9.30.
        rule.text("Precio por mes: PEN 9.33")
        rule.text("PEN 68.00")
        rule.text("FREE")
        // Four Comprar buttons, each of which buyWithYape can address by index.
        rule.onAllNodesWithText("Comprar").assertCountEquals(4)
    }

    @Test fun aYapePurchaseCreatesOnePendingRequestThatASecondPurchaseReusesOrIsRefused() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Planes", "Suscripcion")
        tap("Comprar")
        tap("Agregar yape")
        type("Nombre", "Ana")
        type("Apellido", "Lopez")
        type("Últimos 3 de tu celular", "987")
        tap("Agregar")
        rule.text("Método Yape guardado correctamente.")

        rule.openFromMenu("Planes", "Suscripcion")
        tap("Comprar")
        rule.text("Cuenta Yape: Ana Lopez")
        tap("Enviar")
        // Submission checks run in order: a token, then a three-digit code, then an operation
        // number, and each gap has its own message.
        rule.text("Genera primero un token secreto valido.")
        tap("Generar token secreto")
        type("Código de seguridad", "1a2")
        tap("Enviar")
        rule.text("El codigo de seguridad debe tener 3 digitos.")
        type("Código de seguridad", "123")
        tap("Enviar")
        rule.text("Ingresa el numero de operacion.")
        type("Número de operación", "OP-1")
        tap("Enviar")
        rule.text("Solicitud Pro")
        val request = requests(session.userId).getJSONObject(0)
        // The stored request is pending, by Yape, 1200 cents in PEN, with the payer name and code
        // that were entered.
        assertEquals(listOf("pending", "yape", 1200, "PEN", "Ana", "123"), listOf("status", "payment_method", "amount_cents", "currency", "payer_first_name", "security_code").map(request::get))

        buyWithYape(0)
        rule.text("Solicitud Pro")
        // Buying the same plan again reuses the pending request, so there is still one row.
        assertEquals(1, requests(session.userId).length())
        buyWithYape(1)
        // Another plan is refused while the S/ 12.00 request is pending, and the row count stays
        // at one.
        rule.text("Ya tienes una solicitud pendiente (S/ 12.00)", substring = true)
        assertEquals(1, requests(session.userId).length())
    }

    @Test fun aWalletPurchaseCreatesOnePendingRequestInUsdt() {
        val session = rule.signUpNewUser()
        runBlocking {
            LocalPaymentMethodStore.init(rule.activity)
            LocalPaymentMethodStore.saveWalletAddress(session.userId, WALLET)
        }
        rule.openFromMenu("Planes", "Suscripcion")
        tap("Comprar")
        tap("Wallet")
        tap("Terminar")
        rule.text("Solicitud creada", substring = true)
        val request = requests(session.userId).getJSONObject(0)
        // A wallet purchase is stored as pending, paid in USDT on BEP20, for 320 cents.
        assertEquals(listOf("pending", "crypto_usdt_bep20", 320, "USDT"), listOf("status", "payment_method", "amount_cents", "currency").map(request::get))
    }

    @Test fun paymentMethodsAreAddedEditedAndDeletedWithTheirChecks() {
        rule.signUpNewUser()
        rule.openFromMenu("Planes", "Metodo de pago")
        // With only a last name the form shows its hint and keeps Agregar disabled.
        type("Apellido", "L")
        rule.text("Ingresa al menos tu nombre y tu apellido.")
        rule.text("Agregar").assertIsNotEnabled()
        type("Nombre", "Ana")
        type("Apellido", "Lopez")
        // 98a76 is typed yet the card shows 987, so the field keeps only digits and at most three
        // of them.
        type("Últimos 3 de tu celular", "98a76")
        tap("Agregar")
        rule.text("Celular *** 987")
        // After a save or delete the form follows the new list: the saved method is open for editing.
        rule.text("Editar método Yape")
        tap("Editar")
        type("Apellido", "Perez")
        tap("Actualizar")
        rule.text("Ana Perez")
        tap("Eliminar")
        rule.text("Todavía no tienes métodos Yape guardados.")
        rule.text("Agregar método Yape")

        tap("Wallet bsc")
        // A short address keeps Agregar disabled, while the full WALLET value enables it.
        type("Wallet que será usada para pagar", "0x1234")
        rule.text("Agregar").assertIsNotEnabled()
        type("Wallet que será usada para pagar", WALLET)
        tap("Agregar")
        rule.text("Wallet guardada correctamente.")
        rule.text(WALLET)
        rule.text("Editar wallet")
    }

    @Test fun thePaymentMethodPageOpensOnTheSavedMethod() {
        val session = rule.signUpNewUser()
        runBlocking {
            LocalPaymentMethodStore.init(rule.activity)
            LocalPaymentMethodStore.saveYapeProfile(session.userId, "Ana", "Lopez", "987")
        }
        rule.openFromMenu("Planes", "Metodo de pago")
        rule.text("Editar método Yape")
        rule.text("Actualizar")
    }

    @Test fun theStatusAndHistoryPagesListTheUsersRequestsAndSubscriptions() {
        val session = rule.signUpNewUser()
        fun row(vararg fields: Pair<String, Any>) = JSONObject(mapOf("user_id" to session.userId, *fields))
        // One hour ago, used for every date that has already passed.
        val past = Instant.now().minusSeconds(3600).toString()
        Stubs.insert("payment_requests", row("duration" to "3_months", "amount_cents" to 2800, "currency" to "PEN", "payment_method" to "yape", "status" to "pending", "operation_number" to "OP-7", "expires_at" to Instant.now().plusSeconds(600).toString()))
        Stubs.insert("payment_requests", row("duration" to "1_month", "amount_cents" to 1200, "currency" to "PEN", "payment_method" to "yape", "status" to "expired", "operation_number" to "OP-3", "expires_at" to past))
        Stubs.insert("user_subscriptions", row("tier" to "pro", "duration" to "1_year", "status" to "expired", "starts_at" to past, "ends_at" to past))
        Stubs.insert("subscription_payments", row("tier" to "pro", "duration" to "1_year", "amount_cents" to 6800, "currency" to "PEN", "status" to "completed", "paid_at" to past))

        rule.openFromMenu("Planes", "Estado")
        // Estado lists the pending OP-7 and the expired subscription as Vencido, but not the
        // expired request OP-3.
        rule.text("OP-7")
        rule.text("Vencido")
        rule.onAllNodesWithText("OP-3").assertCountEquals(0)
        rule.openFromMenu("Planes", "Historial")
        // Historial shows OP-3 and the completed payment, 6800 cents as PEN 68.00, but not the
        // pending OP-7.
        rule.text("OP-3")
        rule.text("Completado")
        rule.text("PEN 68.00")
        rule.onAllNodesWithText("OP-7").assertCountEquals(0)
    }

    @Test fun aBackendChangeReachesTheAppOverRealtimeAndAProUserGetsTheBadgeAndTheProFeatures() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Planes", "Estado")
        rule.text("Todavía no tienes solicitudes", substring = true)
        rule.text("Sin suscripcion")
        rule.text("FREE")
        assertFalse(SubscriptionStore.hasFeature(SubscriptionFeature.DEVELOPER_TOOLS))

        // Only the backend changes here, with no rebind, so the badge and features must arrive
        // through realtime updates.
        Stubs.makePro(session.userId)
        rule.text("Activo")
        rule.text("PRO")
        assertTrue(SubscriptionStore.hasFeature(SubscriptionFeature.DEVELOPER_TOOLS))
        rule.openFromMenu("Planes", "Suscripcion")
        rule.text("Plan actual")
        // With Pro active one plan reads Plan actual and three buttons read Actualizar.
        rule.onAllNodesWithText("Actualizar").assertCountEquals(3)
    }

    private companion object {
        const val WALLET = "0x52908400098527886E0F7030069857D2E4169EE7"
    }
}
