/*
 * Drives the three stream panels through sign-in, chat display, speech, muting, reconnect settings
 * and sign-out. Sign-in is followed the way a browser would: brokerAnswer requests the URL the app
 * opened, with extra query parameters, and returns the redirect Location, and deliver hands that
 * URL back to the running activity as a VIEW intent. forged swaps the state parameter, so each
 * sign-in is first shown to end in an error. Stubs.say pushes chat messages into the connected
 * store and spoken() reads what was said aloud. Stubs.makePro plus SubscriptionStore.bindSession
 * upgrades the user for Pro features.
 */
package com.example.noti.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.example.noti.MainActivity
import com.example.noti.Stubs
import com.example.noti.notifications.KickChatStore
import com.example.noti.notifications.KickConnectionStatus
import com.example.noti.notifications.TikTokChatStore
import com.example.noti.notifications.TikTokConnectionStatus
import com.example.noti.notifications.TtsSettingsStore
import com.example.noti.notifications.TwitchChatStore
import com.example.noti.notifications.TwitchConnectionStatus
import com.example.noti.notifications.resetSpeaker
import com.example.noti.notifications.spoken
import com.example.noti.openFromMenu
import com.example.noti.signUpNewUser
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import com.example.noti.text
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Streams screen's panels, signed in through the stand-in brokers and fed by their chats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StreamsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Derived from the clock, so logins and channels differ between test instances.
     */
    private val name = "s${System.nanoTime() % 1_000_000}"

    /** Follows the URL the app opened in the browser to the broker's redirect, as the browser would. */
    private fun brokerAnswer(extra: String): String {
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // extra is appended as it stands, so it starts with & to join the query the opened URL
        // already has.
        val connection = URL(opened.dataString + extra).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the first answer is what comes
        // back.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location")
    }

    private fun deliver(location: String) {
        // Calls onNewIntent on the activity, as a deep link into the running activity would.
        rule.activityRule.scenario.onActivity {
            val launch = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(location)))
            it.intent = launch // ActivityScenario knows its activity by the intent that started it
        }
        rule.waitForIdle()
    }

    /**
     * Replaces the state value, up to the next &, with forged; a URL without a state parameter
     * comes back unchanged.
     */
    private fun forged(location: String) = location.replace(Regex("state=[^&]+"), "state=forged")

    private fun click(label: String) = rule.text(label).performScrollTo().performClick()

    /** Connects again while connected: the store closing its own old stream is no loss, so no retry waits. */
    private fun connectAgainLeavesNoRetryPending(store: Any, connect: () -> Unit) {
        connect()
        // Reads the store's private reconnectJob field by reflection, so every store passed in
        // must declare it.
        val retry = store.javaClass.getDeclaredField("reconnectJob").apply { isAccessible = true }
        // Checks thirty times, about three seconds in all, that no retry job is active.
        repeat(30) {
            assertFalse((retry.get(store) as Job?)?.isActive == true)
            Thread.sleep(100)
        }
    }

    /** A disconnect right after a connect wins, though the stream is still opening. */
    private fun connectThenDisconnectStaysDisconnected(connect: () -> Unit, disconnect: () -> Unit, idle: () -> Boolean) {
        connect()
        disconnect()
        // Gives a stream that was still opening 1.5 s to settle before the status is checked.
        Thread.sleep(1_500)
        assertTrue(idle())
    }

    private fun signUpPro() {
        val session = rule.signUpNewUser()
        // Upgrades the user on the backend, then binds the session again so the store reloads
        // before the unlocked-access check.
        Stubs.makePro(session.userId)
        runBlocking { SubscriptionStore.bindSession(session) }
        assertTrue(SubscriptionStore.state.value.hasUnlockedAccess)
    }

    @Test fun twitchSignsInThroughTheBrokerJoinsTheChatShowsAndSpeaksItAndSignsOut() {
        signUpPro()
        rule.openFromMenu("Streams", "Twitch")
        click("Conectar con Twitch")
        // The forged state is rejected, leaving the store in ERROR with no session.
        deliver(forged(brokerAnswer("&login=$name")))
        assertEquals(TwitchConnectionStatus.ERROR, TwitchChatStore.state.value.status)
        rule.text("Aun no has iniciado sesion con Twitch.")

        click("Conectar con Twitch")
        deliver(brokerAnswer("&login=$name"))
        rule.text("Sesion iniciada como @$name")
        rule.text("Chat conectado")
        resetSpeaker()
        Stubs.say("platform" to "twitch", "channel" to name, "user" to "Fan1", "text" to "hola chat")
        // A message carrying 100 bits is shown as a Cheer and spoken as sent bits instead of its
        // text.
        Stubs.say("platform" to "twitch", "channel" to name, "user" to "Fan2", "text" to "Cheer100 toma", "bits" to 100)
        rule.text("Cheer · 100 bits")
        rule.text("Fan2 - ", substring = true)
        rule.text("hola chat")
        assertEquals(listOf("Twitch. Fan1. hola chat", "Twitch. Fan2. envio 100 bits"), spoken())

        // Pro: auto-reconnect can be switched on.
        rule.onNode(isToggleable()).performScrollTo().assertIsEnabled().performClick()
        rule.waitUntil { TwitchChatStore.state.value.autoReconnectEnabled }
        connectAgainLeavesNoRetryPending(TwitchChatStore) { TwitchChatStore.connect() }

        click("Desconectar")
        rule.text("Chat inactivo")
        click("Cerrar sesion")
        // Signing out still shows the last login used.
        rule.text("Ultima cuenta usada: @$name")
        rule.text("Sin sesion")
    }

    @Test fun kickSignsInThroughTheRelayAndAMutedSenderIsNoLongerSpoken() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Streams", "Kick")
        // Free plan: auto-reconnect is locked.
        rule.onNode(isToggleable()).assertIsNotEnabled()
        rule.text(lockMessage(SubscriptionFeature.STREAM_AUTORECONNECT))

        click("Iniciar sesion con Kick")
        // Same check as Twitch: the forged state ends in ERROR before the real sign-in.
        deliver(forged(brokerAnswer("&channel=$name")))
        assertEquals(KickConnectionStatus.ERROR, KickChatStore.state.value.status)
        click("Iniciar sesion con Kick")
        deliver(brokerAnswer("&channel=$name"))
        rule.text("Sesion iniciada para $name")
        rule.text("Chat conectado")
        resetSpeaker()
        Stubs.say("platform" to "kick", "channel" to name, "user" to "Molesto", "text" to "primero")
        // Mutes the sender of the shown message; its Quitar button confirms the mute.
        click("Silenciar")
        rule.text("Quitar")
        Stubs.say("platform" to "kick", "channel" to name, "user" to "Molesto", "text" to "segundo")
        Stubs.say("platform" to "kick", "channel" to name, "user" to "Amable", "text" to "tercero")
        rule.text("tercero")
        rule.text("segundo")
        // segundo is still shown in the chat but never spoken; only primero and Amable's tercero
        // are read.
        assertEquals(listOf("Kick. Molesto. primero", "Kick. Amable. tercero"), spoken())

        Stubs.makePro(session.userId)
        runBlocking { SubscriptionStore.bindSession(session) }
        // After the upgrade, auto-reconnect is switched on through the store rather than the
        // toggle.
        KickChatStore.setAutoReconnectEnabled(true)
        connectAgainLeavesNoRetryPending(KickChatStore) { KickChatStore.connect() }
        click("Desconectar")
        rule.text("Chat inactivo")
        connectThenDisconnectStaysDisconnected(KickChatStore::connect, KickChatStore::disconnect) {
            KickChatStore.state.value.status == KickConnectionStatus.IDLE
        }
        click("Cerrar sesion")
        rule.text("Ultimo canal usado: $name")
    }

    @Test fun tiktokConnectsByUserNameAndSpeaksGiftsAndJoinsOnlyForPro() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Streams", "TikTok")
        rule.text("Usuario TikTok").performTextReplacement("@$name")
        click("Conectar")
        rule.text("Conectado")
        resetSpeaker()
        // Joins are turned on for reading, yet before the upgrade only the plain chat line is
        // spoken, as the assertion below shows.
        TtsSettingsStore.setStreamReadJoins(true)
        // Every message has the same text, gift and count, and kind decides whether it is a chat
        // line, a gift or a join.
        val say = { user: String, kind: String -> Stubs.say("platform" to "tiktok", "channel" to name, "user" to user, "kind" to kind, "text" to "hola live", "gift" to "Rosa", "count" to 3) }
        say("Uno", "chat"); say("Dos", "gift"); say("Tres", "join")
        rule.text("Regalo: Rosa x3")
        rule.text("Tres se ha unido al chat")
        assertEquals(listOf("TikTok. Uno. hola live"), spoken())

        Stubs.makePro(session.userId)
        runBlocking { SubscriptionStore.bindSession(session) }
        TikTokChatStore.setAutoReconnectEnabled(true)
        connectAgainLeavesNoRetryPending(TikTokChatStore) { TikTokChatStore.connect() }
        resetSpeaker()
        say("Cuatro", "gift"); say("Cinco", "join")
        rule.text("Cinco se ha unido al chat")
        // After the upgrade the gift is spoken as envio with gift name and count, and the join is
        // spoken too.
        assertEquals(listOf("TikTok. Cuatro. envio Rosa x3", "TikTok. Cinco. se ha unido al chat"), spoken())
        click("Desconectar")
        rule.text("Sin conectar")
        connectThenDisconnectStaysDisconnected(TikTokChatStore::connect, TikTokChatStore::disconnect) {
            TikTokChatStore.state.value.status == TikTokConnectionStatus.IDLE
        }
    }
}
