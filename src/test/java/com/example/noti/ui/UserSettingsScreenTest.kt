package com.example.noti.ui

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.noti.AppRule
import com.example.noti.MainActivity
import com.example.noti.Stubs
import com.example.noti.auth.AuthSession
import com.example.noti.auth.AuthStore
import com.example.noti.notifications.NotiNotificationListenerService
import com.example.noti.notifications.NotificationPremiumSettingsStore
import com.example.noti.notifications.NotificationTtsSpeaker
import com.example.noti.notifications.StreamTtsItem
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.notifications.TtsSettingsStore
import com.example.noti.notifications.ctx
import com.example.noti.notifications.idle
import com.example.noti.notifications.resetSpeaker
import com.example.noti.notifications.spoken
import com.example.noti.openFromMenu
import com.example.noti.signUpNewUser
import com.example.noti.subscription.SubscriptionStore
import com.example.noti.text
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

private var nextNotificationId = 1000

/** Hands a notification to the app's listener service, as Android does. */
internal fun postNotification(pkg: String, title: String, text: String, id: Int = ++nextNotificationId) {
    val notification = Notification.Builder(ctx, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title).setContentText(text).build()
    Robolectric.buildService(NotiNotificationListenerService::class.java).create().get().onNotificationPosted(
        StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis() + id)
    )
}

internal fun AppRule.type(label: String, value: String) = onNodeWithText(label).performTextReplacement(value)

/** Taps a control by its action: a chip scrolled into its row may still lie outside the page's view. */
internal fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

internal fun AppRule.click(label: String, substring: Boolean = false) = text(label, substring).tap()

/** An active Pro plan from the billing stand-in, bound as the app binds a session. */
internal fun makePro(session: AuthSession) = runBlocking {
    Stubs.makePro(session.userId)
    SubscriptionStore.bindSession(session)
}

// No screen-size qualifier: with one, Robolectric never idles while a dialog holds a text field
// (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class UserSettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun theNameAndPasswordChangeWithTheChecksAndTheWeeklyWait() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Configuracion", "Cuenta")
        rule.text(session.email)
        rule.type("Nombre de usuario", "abc")
        rule.click("Guardar usuario")
        rule.text("El usuario debe tener al menos 6 caracteres.")
        rule.type("Nombre de usuario", "Tester02")
        rule.click("Guardar usuario")
        rule.text("Usuario actualizado.")
        rule.text("Podras cambiar el usuario nuevamente en 7 dias.")
        assertEquals("Tester02", AuthStore.state.value.session!!.displayName)

        rule.type("Nueva contrasena", "abc1234")
        rule.click("Guardar contrasena")
        rule.text("La contrasena debe incluir al menos un caracter especial.")
        rule.type("Confirmar contrasena", "xyz789!")
        rule.type("Nueva contrasena", "xyz789?")
        rule.click("Guardar contrasena")
        rule.text("Las contrasenas no coinciden.")
        rule.type("Nueva contrasena", "xyz789!")
        rule.click("Guardar contrasena")
        rule.text("Contrasena actualizada.")
        rule.text("Podras cambiar la contrasena nuevamente en 7 dias.")
        AuthStore.signOut()
        runBlocking { AuthStore.signIn(session.email, "xyz789!") }
        assertEquals(session.userId, AuthStore.state.value.session!!.userId)
    }

    @Test fun ttsSettingsAreSavedAndChangeWhatIsSpoken() {
        ShadowTextToSpeech.addVoice(Voice("es-voz-prueba", Locale("es", "PE"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        TtsSettingsStore.init(ctx)
        TtsSettingsStore.setEnabled(false)
        val session = rule.signUpNewUser()
        rule.openFromMenu("Configuracion", "Modo TTS")
        rule.click("Leer en voz alta")
        rule.click("Prioridad de audio")
        rule.type("Volumen de la voz", "50")
        rule.click("Sistema")
        rule.waitForIdle()
        // The page lists the voices of its own engine once that has started.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.click("Voz: Predeterminada")
        rule.click("es-voz-prueba", substring = true)
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        assertEquals(1.5f, TtsSettingsStore.state.value.notificationSpeechRate)

        NotificationTtsSpeaker.shutdown()
        idle()
        postNotification("com.example.tts", "Ana", "hola con voz")
        assertEquals(listOf("Ana. hola con voz"), spoken())
        val speaker = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("es-voz-prueba", speaker.currentVoice.name)
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))

        rule.click("Activar")
        rule.click("Solo streams")
        postNotification("com.example.tts", "Ana", "esto ya no se lee")
        rule.click("Streams")
        rule.text("Disponible en Pro. Los extras", substring = true)
        makePro(session)
        rule.click("Leer uniones")
        NotificationTtsSpeaker.enqueueStream(ctx, StreamTtsItem(StreamTtsSource.TIKTOK, "m1", "canal", "fan", "Fan", "", kind = "member"))
        idle()
        assertEquals(
            listOf("Ana. hola con voz", "TikTok. Fan. se ha unido al chat"),
            speaker.spokenTextList
        )
    }

    @Test fun blacklistPrioritiesQueueDelayAndAntiSpamFilterTheSpeech() {
        resetSpeaker()
        val session = rule.signUpNewUser()
        postNotification("com.example.p1", "Uno", "aviso uno")
        postNotification("com.example.p2", "Dos", "aviso dos")
        makePro(session)
        rule.openFromMenu("Configuracion", "Avanzado")
        rule.click("Lista negra")
        rule.click("Agregar palabra")
        rule.type("Palabra o frase", "prohibido")
        rule.click("Guardar")
        rule.click("Agregar palabra")
        rule.type("Palabra o frase", "Prohibido, vetado")
        rule.text("Hay 1 coincidencia ya guardada", substring = true)
        rule.click("Guardar")
        rule.click("Streams")
        rule.click("Agregar palabra")
        rule.type("Palabra o frase", "baneada")
        rule.click("Guardar")
        rule.click("Prioridades")
        rule.type("Buscar", "p2")
        rule.type("Prioridad", "1")
        rule.click("Cola")
        rule.type("Espera entre lecturas", "1500")
        rule.click("Anti-spam")
        rule.click("Activar anti-spam")

        try {
            NotificationTtsSpeaker.shutdown()
            idle()
            postNotification("com.example.p1", "Uno", "primero")
            postNotification("com.example.p2", "Dos", "segundo")
            postNotification("com.example.p1", "Eva", "algo prohibido")
            postNotification("com.example.p1", "Eva", "algo vetado")
            NotificationTtsSpeaker.enqueueStream(ctx, StreamTtsItem(StreamTtsSource.KICK, "m3", "canal", "fan", "Fan", "palabra baneada"))
            repeat(3) { postNotification("com.example.p1", "Spam", "compra ya") }
            postNotification("com.example.p1", "Spam", "otra cosa")
            // The second speech waits for the queue delay.
            assertEquals(listOf("Dos. segundo"), spoken())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals(listOf("Dos. segundo", "Uno. primero", "Spam. compra ya"), spoken())
        } finally {
            NotificationPremiumSettingsStore.setQueueDelayMs(0)
            NotificationPremiumSettingsStore.setAntiSpamExperimentalEnabled(false)
        }
    }
}
