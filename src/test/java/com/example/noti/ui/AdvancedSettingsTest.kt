/*
 * Drives the app UI with a Compose rule. For a free user, advanced settings show as locked. After
 * the user is made Pro, the test sets an app alias, a format prefix and part order, a replace
 * rule, a stream rule and a URL cleanup text. It then checks the speech for one notification and
 * one stream item.
 */
package com.example.noti.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.noti.MainActivity
import com.example.noti.notifications.NotificationTtsSpeaker
import com.example.noti.notifications.StreamTtsItem
import com.example.noti.notifications.StreamTtsSource
import com.example.noti.notifications.ctx
import com.example.noti.notifications.idle
import com.example.noti.notifications.resetSpeaker
import com.example.noti.notifications.spoken
import com.example.noti.openFromMenu
import com.example.noti.signUpNewUser
import com.example.noti.text
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Alone in its class: its format changes would change what the other tests hear. No screen-size
 * qualifier: with one, Robolectric never idles while a dialog holds a text field (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun advancedSettingsAreLockedUntilProThenAliasFormatRulesAndCleanupChangeTheSpeech() {
        resetSpeaker()
        val session = rule.signUpNewUser()
        postNotification("com.example.adv", "Ana", "primer aviso")
        rule.openFromMenu("Configuracion", "Avanzado")
        rule.text("Disponible en Pro. Aqui iran reglas", substring = true)
        makePro(session)

        rule.click("com.example.adv")
        rule.type("Nombre a mostrar", "Chat Uno")
        rule.click("Guardar")
        rule.click("Formato")
        rule.click("App")
        rule.type("Texto antes de Mensaje", "dice ")
        // Index 3 selects the fourth Subir button. In the expected speech, the message comes
        // before the sender Ana.
        rule.onAllNodesWithText("Subir")[3].tap()
        rule.click("Reglas")
        rule.click("Nueva regla")
        rule.type("Textos a reemplazar", "clave secreta")
        rule.type("Reemplazo", "dato privado")
        rule.click("Guardar")
        rule.click("Streams")
        rule.click("Nueva regla")
        rule.type("Texto detectado", "gg")
        rule.type("Se reemplaza por", "buen juego")
        rule.click("Guardar")
        rule.click("Limpieza")
        rule.type("Texto para URL cuando no se lee", "un enlace")

        // Shutdown and idle run before the final notification and stream item, which are then the
        // speech asserted.
        NotificationTtsSpeaker.shutdown()
        idle()
        postNotification("com.example.adv", "Ana", "mi clave secreta en https://x.example/a")
        NotificationTtsSpeaker.enqueueStream(ctx, StreamTtsItem(StreamTtsSource.TWITCH, "m2", "canal", "fan", "Fan", "gg wp"))
        // Trace of the first string: the app shows as Chat Uno, the message gets the dice prefix,
        // clave secreta becomes dato privado and the URL becomes un enlace. In the stream message,
        // gg becomes buen juego.
        assertEquals(listOf("Chat Uno. dice mi. dato privado. en un enlace. Ana", "Twitch. Fan. buen juego. wp"), spoken())
    }
}
