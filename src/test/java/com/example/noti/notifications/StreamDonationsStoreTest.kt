package com.example.noti.notifications

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamDonationsStoreTest {
    @Test fun giftsAreCountedPerSenderAndStored() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val gift = StreamTtsItem(StreamTtsSource.TWITCH, "m1", "#Foo", "Bar", "Bar", "envio 100 bits", "gift")
        StreamDonationsStore.init(context)
        Thread.sleep(500) // init loads the stored ledger in the background first
        StreamDonationsStore.recordDonation(context, gift)
        StreamDonationsStore.recordDonation(context, gift.copy(messageId = "m2"))
        StreamDonationsStore.recordDonation(context, gift.copy(messageId = "m3", kind = "chat"))

        val entry = StreamDonationsStore.state.value.entries.single()
        assertEquals("TWITCH|foo|bar", entry.id)
        assertEquals(2, entry.donationCount)

        val db = Room.databaseBuilder(context, StreamDonationsDatabase::class.java, "noti_stream_donations.db").build()
        var stored = db.dao().getAll()
        repeat(50) { if (stored.firstOrNull()?.donationCount != 2) { Thread.sleep(100); stored = db.dao().getAll() } }
        assertEquals(2, stored.single().donationCount)
        db.close()
    }
}
