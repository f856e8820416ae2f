package com.example.noti.subscription

import com.example.noti.Stubs
import com.example.noti.auth.SupabaseAuthApi
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionStatusRealtimeStoreTest {
    @Test fun aRefreshedTokenKeepsTheNewSocketListening() = runBlocking {
        val first = SupabaseAuthApi.signUpWithPassword("r${UUID.randomUUID()}@mail.test", "abc123!", "Rita")!!
        // The change callback fills this queue. Each poll waits up to 1 s.
        val changes = LinkedBlockingQueue<Unit>()
        // Writes one of the user's rows a second until a change reaches the app, for at most `seconds`.
        fun changeArrives(seconds: Int) = (1..seconds).any {
            Stubs.insert("user_subscriptions", JSONObject().put("user_id", first.userId).put("tier", "free").put("status", "expired"))
            changes.poll(1, TimeUnit.SECONDS) != null
        }
        SubscriptionStatusRealtimeStore.connect(first) { changes.add(Unit) }
        // The first socket gets up to 10 s to join before a change must arrive.
        assertTrue(changeArrives(10))

        // The new token opens a new socket; the old one, cancelled, must not close it (a reconnect
        // would only come after 5 s).
        SubscriptionStatusRealtimeStore.connect(SupabaseAuthApi.refreshSession(first.refreshToken)) { changes.add(Unit) }
        // Gives the cancelled socket a second to finish. Clearing then drops changes delivered
        // meanwhile.
        Thread.sleep(1_000)
        changes.clear()
        // Only 2 s, less than the 5 s reconnect delay, so a closed socket that reconnects later
        // fails here.
        assertTrue(changeArrives(2))
        SubscriptionStatusRealtimeStore.disconnect()
    }
}
