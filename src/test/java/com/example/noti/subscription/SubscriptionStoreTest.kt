package com.example.noti.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.noti.Stubs
import com.example.noti.auth.AuthSession
import com.example.noti.auth.SupabaseAuthApi
import java.util.UUID
import com.example.noti.config.AppAccessFlagsStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The stores read their caches once per process (init), so the cache is written before the first
// init, and every case runs in this one test.
@RunWith(RobolectricTestRunner::class)
class SubscriptionStoreTest {
    /**
     * Expires an hour ahead, so the session counts as current when bound.
     */
    private fun session(id: String) =
        AuthSession("token-$id", "refresh-$id", System.currentTimeMillis() + 3_600_000L, id, "$id@mail.test", id)

    // The state bindSession publishes from the cache before the server is asked.
    private suspend fun cachedState(id: String): SubscriptionState = coroutineScope {
        // UNDISPATCHED runs bindSession up to its first suspension, so the value read next is what
        // it published from the cache.
        launch(start = CoroutineStart.UNDISPATCHED) { SubscriptionStore.bindSession(session(id)) }
        SubscriptionStore.state.value
    }

    @Test fun usersAreUnpaidUnlessARecordInForceSaysOtherwise() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val beta = JSONObject().put("tier", "BETA").put("status", "BETA")
        val cache = JSONObject()
            .put("lapsed", JSONObject().put("tier", "PRO").put("duration", "ONE_MONTH").put("status", "ACTIVE")
                .put("expiresAtMillis", System.currentTimeMillis() - 1_000L))
            .put("tester-1", beta)
            .put("tester-2", beta)
        context.getSharedPreferences("noti_subscription", Context.MODE_PRIVATE).edit()
            .putString("by_identity", cache.toString()).commit()
        // Written now but only read at AppAccessFlagsStore.init below.
        context.getSharedPreferences("noti_app_access_flags", Context.MODE_PRIVATE).edit()
            .putBoolean("beta_enabled", true).commit()

        SubscriptionStore.init(context)
        assertTrue(SubscriptionStore.state.value.initialized)
        // No session is bound yet, so no feature is granted.
        assertFalse(SubscriptionStore.hasFeature(SubscriptionFeature.ADVANCED_SETTINGS))

        val lapsed = cachedState("lapsed")
        // The tier stays PRO, but the passed expiry turns the status to EXPIRED.
        assertEquals(SubscriptionTier.PRO to SubscriptionRecordStatus.EXPIRED, lapsed.tier to lapsed.status)
        assertFalse(lapsed.hasUnlockedAccess)

        // Before the flags are read the beta switch is off, and a BETA record falls back to FREE.
        assertEquals(SubscriptionTier.FREE, cachedState("tester-1").tier)

        AppAccessFlagsStore.init(context)
        // Once the flags are read, the beta switch is on and a BETA record unlocks access.
        assertTrue(cachedState("tester-2").hasUnlockedAccess)
        SubscriptionStore.bindSession(session("newcomer"))
        // An identity missing from the cache starts as FREE.
        assertEquals(SubscriptionTier.FREE, SubscriptionStore.state.value.tier)
        assertFalse(SubscriptionStore.hasFeature(SubscriptionFeature.DEVELOPER_TOOLS))

        // The backend answers no row, then an active PRO row: only that makes the user Pro.
        val buyer = SupabaseAuthApi.signUpWithPassword("b${UUID.randomUUID()}@mail.test", "abc123!", "Bea")!!
        SubscriptionStore.bindSession(buyer)
        // A new account with no subscription row stays locked.
        assertFalse(SubscriptionStore.state.value.hasUnlockedAccess)
        Stubs.makePro(buyer.userId)
        // Binding again asks the backend again, which now has the PRO row.
        SubscriptionStore.bindSession(buyer)
        assertTrue(SubscriptionStore.state.value.isProActive)
    }
}
