/*
 * Checks that with no cached catalog, init publishes the built-in plans: four amounts of 1200,
 * 2800, 4800 and 6800 cents, the last lasting one year.
 */
package com.example.noti.subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionCatalogStoreTest {
    @Test fun withoutACachedCatalogTheBuiltInPlansAreOffered() {
        SubscriptionCatalogStore.init(ApplicationProvider.getApplicationContext<Context>())
        val plans = SubscriptionCatalogStore.state.value.config.plans
        assertEquals(listOf(1200, 2800, 4800, 6800), plans.map { it.amountCents })
        assertEquals(SubscriptionDuration.ONE_YEAR, plans.last().duration)
    }
}
