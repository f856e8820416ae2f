package com.example.noti.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.noti.MainActivity
import com.example.noti.notifications.NotificationPremiumSettingsStore
import com.example.noti.notifications.NotificationTtsSpeaker
import com.example.noti.notifications.StreamSilenceStore
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.notifications.ctx
import com.example.noti.notifications.idle
import com.example.noti.notifications.resetSpeaker
import com.example.noti.notifications.spoken
import com.example.noti.openFromMenu
import com.example.noti.signUpNewUser
import com.example.noti.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class NotificationSilenceScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun clickButton(label: String, index: Int = 0) =
        rule.onAllNodes(hasText(label) and hasClickAction())[index].tap()

    @Test fun sendersAndAppsAreSilencedPinnedAndRemovedAndBlockedNotificationsListed() {
        resetSpeaker()
        rule.signUpNewUser()
        repeat(10) { NotificationPremiumSettingsStore.addManualIgnore("com.example.full", "Remitente $it") }
        postNotification("com.example.full", "Otro", "hola")
        postNotification("com.example.sil", "Ana", "hola ana", id = 7001)
        postNotification("com.example.sil", "Luis", "hola luis")
        rule.openFromMenu("Silenciar")
        rule.click("Seleccionar app")
        rule.click("com.example.full")
        rule.text("Ya alcanzaste el maximo de 10 silencios para esta app en el plan gratis.")
        rule.click("com.example.full")
        rule.click("com.example.sil")
        rule.type("Buscar remitente", "Ana")
        clickButton("Silenciar")
        rule.text("com.example.sil - Ana")
        clickButton("Fijar")
        rule.text("Desfijar")
        assertTrue(NotificationPremiumSettingsStore.state.value.ignoreRules.single { it.packageName == "com.example.sil" }.pinned)

        NotificationTtsSpeaker.shutdown()
        idle()
        postNotification("com.example.sil", "Ana", "esto se bloquea", id = 7001)
        postNotification("com.example.sil", "Luis", "esto se lee")
        assertEquals(listOf("Luis. esto se lee"), spoken())
        rule.text("esto se bloquea", substring = true)
        clickButton("Limpiar")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("esto se bloquea", substring = true).fetchSemanticsNodes().isEmpty() }

        clickButton("Quitar")
        rule.waitUntil(5_000) { NotificationPremiumSettingsStore.state.value.ignoreRules.none { it.packageName == "com.example.sil" } }
        rule.click("Silenciar toda la app")
        assertEquals(null, NotificationPremiumSettingsStore.state.value.ignoreRules.single { it.packageName == "com.example.sil" }.senderKey)
    }

    @Test fun streamUsersAndChannelsAreMutedAndUnmutedWithinTheFreeLimits() {
        StreamSilenceStore.init(ctx)
        Thread.sleep(500) // the store loads its table in the background first
        (1..4).forEach { StreamSilenceStore.recordSeenUser(StreamTtsSource.KICK, "canal$it", "Canal $it", "fan$it", "Fan $it", "") }
        rule.signUpNewUser()
        rule.openFromMenu("Silenciar")
        rule.click("Streams")
        repeat(4) { clickButton("Silenciar", 0) }
        rule.waitUntil(5_000) { StreamSilenceStore.state.value.silencedUsers.size == 3 }
        // A fourth channel is refused on the free plan: its user can still be silenced.
        rule.text("Plan gratis: se muestran hasta 3 canales silenciados.")
        assertEquals(1, rule.onAllNodes(hasText("Silenciar") and hasClickAction()).fetchSemanticsNodes().size)
        clickButton("Quitar")
        rule.waitUntil(5_000) { StreamSilenceStore.state.value.silencedUsers.size == 2 }
        clickButton("Remover todos")
        rule.waitUntil(5_000) { StreamSilenceStore.state.value.silencedUsers.size == 1 }
    }
}
