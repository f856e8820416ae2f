/*
 * Tests the donations ledger store in two ways. First, a ledger kept in shared preferences must
 * move into its Room database. Second, gifts must be counted per source, channel and sender, and
 * stored counts must be kept when a gift arrives before the store has opened its database. Each
 * test reads the ledger through the store's state and also through a separate Room instance on the
 * same file, noti_stream_donations.db. Both are read through waitFor, because the results may
 * appear later.
 */
package com.example.noti.notifications

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamDonationsStoreTest {
    /**
     * Reads up to 101 times, sleeping 50 ms between reads (about 5 s in all). It returns the last
     * value even if done never held, so the caller's assertion reports the mismatch.
     */
    private fun <T> waitFor(read: () -> T, done: (T) -> Boolean): T {
        var value = read()
        repeat(100) { if (!done(value)) { Thread.sleep(50); value = read() } }
        return value
    }

    @Test fun legacyLedgerIsMigratedAndGiftsAreCountedPerSenderAndStored() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val legacy = context.getSharedPreferences("noti_stream_donations", Context.MODE_PRIVATE)
        // commit writes synchronously, so the legacy JSON is on disk before init reads it.
        legacy.edit().putString(
            "stream_donations_state",
            """{"entries":[{"source":"KICK","channelKey":"Streamer","senderKey":"Fan","donationCount":3}]}""",
        ).commit()
        StreamDonationsStore.init(context)
        waitFor({ StreamDonationsStore.state.value.entries }) { it.isNotEmpty() }

        // Channel #Foo and sender Bar become the id TWITCH|foo|bar: the # is dropped and both keys
        // are lowercased.
        val gift = StreamTtsItem(StreamTtsSource.TWITCH, "m1", "#Foo", "Bar", "Bar", "envio 100 bits", "gift")
        StreamDonationsStore.recordDonation(context, gift)
        StreamDonationsStore.recordDonation(context, gift.copy(messageId = "m2"))
        // A chat item is not a donation, so m3 leaves the count at 2, from m1 and m2.
        StreamDonationsStore.recordDonation(context, gift.copy(messageId = "m3", kind = "chat"))

        val counts = StreamDonationsStore.state.value.entries.associate { it.id to it.donationCount }
        // The legacy Streamer/Fan entry keeps its count of 3 under the lowercase id
        // KICK|streamer|fan.
        assertEquals(mapOf("TWITCH|foo|bar" to 2, "KICK|streamer|fan" to 3), counts)
        // Migration deletes the preferences key.
        assertFalse(legacy.contains("stream_donations_state"))

        val db = Room.databaseBuilder(context, StreamDonationsDatabase::class.java, "noti_stream_donations.db").build()
        // The database is polled until the count of 2 shows up there too.
        val stored = waitFor({ runBlocking { db.dao().getAll() } }) { rows -> rows.any { it.donationCount == 2 } }
        assertEquals(counts, stored.associate { it.id to it.donationCount })
        db.close()
    }

    @Test fun aGiftRightAfterStartCountsBesideTheStoredLedger() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val db = Room.databaseBuilder(context, StreamDonationsDatabase::class.java, "noti_stream_donations.db").build()
        db.dao().upsertAll(listOf(StreamDonationEntity("KICK|streamer|fan", "KICK", "streamer", "streamer", "fan", "Fan", 3, "Rosa", 1L)))
        // As in a new process: the store has not opened its database yet.
        StreamDonationsStore.javaClass.getDeclaredField("database").apply { isAccessible = true }.set(StreamDonationsStore, null)
        StreamDonationsStore.recordDonation(context, StreamTtsItem(StreamTtsSource.TWITCH, "m1", "#Foo", "Bar", "Bar", "envio 100 bits", "gift"))

        val expected = mapOf("TWITCH|foo|bar" to 1, "KICK|streamer|fan" to 3)
        val counts = waitFor({ StreamDonationsStore.state.value.entries.associate { it.id to it.donationCount } }) { it == expected }
        assertEquals(expected, counts)
        val stored = waitFor({ runBlocking { db.dao().getAll() }.associate { it.id to it.donationCount } }) { it == expected }
        assertEquals(expected, stored)
        db.close()
    }
}
