/*
 * Tests the pending payment request rules against the backend stub. Repeating the same request
 * returns the existing pending one, and a different amount is refused while that one is pending.
 * Once its expires_at is moved into the past, it is listed as expired and no longer as pending.
 */
package com.example.noti.subscription

import com.example.noti.Stubs
import com.example.noti.auth.SupabaseAuthApi
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabasePaymentRequestApiTest {
    @Test fun onePendingRequestIsReusedOrBlocksAnotherUntilItsWindowEnds() = runBlocking {
        val session = SupabaseAuthApi.signUpWithPassword("p${UUID.randomUUID()}@mail.test", "abc123!", "Ana")!!
        // Only the amount varies between calls; every other field is fixed.
        suspend fun request(amountCents: Int) = SupabasePaymentRequestApi.createPaymentRequest(
            session, SubscriptionDuration.ONE_MONTH, amountCents, "PEN", PaymentMethodType.YAPE, session.email,
            "Ana", "Lopez", "123", "token", "456", "789",
        )
        val first = request(1200)
        assertEquals("pending", first.status)
        assertEquals(first.id, request(1200).id)
        // 2800 differs from the pending 1200, so the call throws. Its message names the pending
        // amount, S/ 12, from 1200 cents.
        val blocked = runCatching { request(2800) }.exceptionOrNull()
        assertTrue("$blocked", blocked?.message.orEmpty().startsWith("Ya tienes una solicitud pendiente (S/ 12"))

        // Moving expires_at a minute into the past ends the window without waiting.
        Stubs.update("payment_requests", "id=eq.${first.id}", JSONObject().put("expires_at", Instant.now().minusSeconds(60).toString()))
        assertTrue(SupabasePaymentRequestApi.fetchPaymentRequests(session, status = "pending").isEmpty())
        assertEquals(listOf("expired"), SupabasePaymentRequestApi.fetchPaymentRequests(session).map { it.status })
        // Nothing approves a request: the user has no subscription.
        assertEquals(0, Stubs.rows("user_subscriptions", "user_id=eq.${session.userId}").length())
    }
}
