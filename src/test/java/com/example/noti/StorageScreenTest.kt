package com.example.noti

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import com.example.noti.notifications.NotificationHistoryStore
import com.example.noti.notifications.NotificationItem
import com.example.noti.notifications.StorageSettingsState
import com.example.noti.notifications.StorageSettingsStore
import com.example.noti.notifications.StreamDonationsDatabase
import com.example.noti.notifications.StreamDonationsStore
import com.example.noti.notifications.StreamSilenceDatabase
import com.example.noti.notifications.StreamSilenceStore
import com.example.noti.notifications.StreamTtsItem
import com.example.noti.notifications.StreamTtsSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Storage screen. Alone in its class: the stores keep the database files of the test that
 * opened them first, and this test reads those files itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StorageScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun storageSwitchesStopSavingAndEachClearRemovesItsData() = runBlocking {
        rule.signUpNewUser()
        rule.openFromMenu("Almacenamiento")
        rule.text("Historial de notificaciones")
        Thread.sleep(500) // the silence and donation stores load their tables in the background first
        val silence = Room.databaseBuilder(rule.activity, StreamSilenceDatabase::class.java, "noti_stream_silence.db").build().dao()
        val donations = Room.databaseBuilder(rule.activity, StreamDonationsDatabase::class.java, "noti_stream_donations.db").build().dao()
        fun stored() = runBlocking { listOf(NotificationHistoryStore.getAll().size, silence.getSilencedUsers().size, donations.getAll().size) }
        fun storeOneOfEach() {
            NotificationHistoryStore.upsertAsync(NotificationItem("n1", "k1", "com.chat", "Ana", "Ana", "hola", null, null, null, null, false, false, 1L))
            StreamSilenceStore.muteUser(StreamTtsSource.TWITCH, "canal", "#canal", "molesto", "Molesto", "")
            StreamDonationsStore.recordDonation(StreamTtsItem(StreamTtsSource.TWITCH, "m1", "#canal", "fan", "Fan", "envio 100 bits", "gift"))
        }
        storeOneOfEach()
        rule.waitUntil(15_000) { stored() == listOf(1, 1, 1) }
        rule.onAllNodesWithText("Borrar").fetchSemanticsNodes().indices.forEach { rule.onAllNodesWithText("Borrar")[it].performClick() }
        rule.waitUntil(15_000) { stored() == listOf(0, 0, 0) }
        assertTrue(StreamSilenceStore.state.value.silencedUsers.isEmpty() && StreamDonationsStore.state.value.entries.isEmpty())

        rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { rule.onAllNodes(isToggleable())[it].performClick() }
        assertEquals(StorageSettingsState(false, false, false), StorageSettingsStore.state.value)
        val prefs = rule.activity.getSharedPreferences("noti_storage_settings", Context.MODE_PRIVATE)
        assertEquals(listOf(false, false, false), listOf("save_notification_history", "save_stream_silence", "save_stream_donations").map { prefs.getBoolean(it, true) })
        storeOneOfEach()
        assertEquals(listOf(0, 0, 0), stored())
    }
}
