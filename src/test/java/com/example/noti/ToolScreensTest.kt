/*
 * Drives the Reports, Ideas, Developer and About screens through the side menu as a fresh user and
 * checks what reaches the backend through Stubs. That covers report and idea rows, the uploaded
 * image object, posts received at a webhook path and exported files. The image picker and external
 * links are checked through the intents Robolectric records, and the picker's answer is delivered
 * back with receiveResult. The Developer test first sees the lock, then makes the user Pro and
 * binds the session again before configuring a webhook path unique to the run.
 */
package com.example.noti

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.noti.notifications.DeveloperDataSource
import com.example.noti.notifications.DeveloperSyncSettingsState
import com.example.noti.notifications.DeveloperSyncStatusStore
import com.example.noti.notifications.DeveloperSyncStore
import com.example.noti.notifications.TikTokChatStore
import com.example.noti.subscription.SubscriptionFeature
import com.example.noti.subscription.SubscriptionStore
import com.example.noti.ui.lockMessage
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Reports, Ideas, Developer and About screens, each opened from the side menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ToolScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /**
     * Unlike type, this waits up to 15 s for the text to appear before scrolling to it and
     * clicking.
     */
    private fun tap(label: String) = rule.text(label).performScrollTo().performClick()

    /**
     * Fetches every post the webhook received and keeps those sent to the given path, in the order
     * returned, so tests can index them.
     */
    private fun webhookPosts(path: String) = Stubs.webhookPosts().let { all -> (0 until all.length()).map(all::getJSONObject) }.filter { it.getString("path") == path }

    @Test fun aReportWithAPickedImageLandsAndTheNextWaitsForTheCooldown() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Reportes")
        tap("Enviar reporte")
        rule.text("Escribe un reporte antes de enviarlo.")
        // 501 characters is one over the 500 limit, so the send is refused with the length message
        // and nothing is stored.
        type("Describe el problema", "x".repeat(501))
        tap("Enviar reporte")
        rule.text("El reporte supera el limite de 500 caracteres.")

        type("Describe el problema", "La app se cierra")
        val shot = File(rule.activity.cacheDir, "shot.png")
        // Writes a 2000 by 1000 red PNG to the cache dir, so the picker result can point at a real
        // file wider than the width checked below.
        shot.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("Elegir imagen")
        // Robolectric records the GET_CONTENT request without showing a picker. The test then
        // delivers RESULT_OK with the file's URI, as if the user had chosen it.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        // Waiting for the final-size line makes sure the picked image has been taken in before the
        // report is sent.
        rule.text("Peso final:", substring = true)
        tap("Enviar reporte")
        rule.text("Reporte enviado correctamente.", substring = true)

        // Filtering by the new user's id makes the first row this report.
        val row = Stubs.rows("reports", "origin_user_id=eq.${session.userId}").getJSONObject(0)
        assertEquals("La app se cierra", row.getString("message"))
        val stored = Stubs.rows("objects", "owner=eq.${session.userId}").getJSONObject(0)
        assertEquals(row.getString("image_path"), stored.getString("name"))
        val image = URL(row.getString("image_public_url")).readBytes()
        // The uploaded image is 1440 px wide, down from 2000. Its stored size must be at most 450
        // × 1024 = 460800 bytes.
        assertEquals(1440, BitmapFactory.decodeByteArray(image, 0, image.size).width)
        assertTrue(stored.getInt("size") <= 450 * 1024)

        type("Describe el problema", "Otra vez")
        tap("Enviar reporte")
        // A second report sent straight away hits the cooldown. Both messages mention 4 min, and
        // the backend still holds just the one report.
        rule.text("Espera 4 min", substring = true)
        rule.text("Podrás enviar otro reporte en 4 min", substring = true)
        assertEquals(1, Stubs.rows("reports", "origin_user_id=eq.${session.userId}").length())
    }

    @Test fun anIdeaLandsInTheBackend() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Ideas / Mejoras")
        type("Tu idea", "Modo oscuro")
        tap("Enviar idea")
        rule.text("Idea enviada correctamente.", substring = true)
        assertEquals("Modo oscuro", Stubs.rows("ideas", "origin_user_id=eq.${session.userId}").getJSONObject(0).getString("message"))
    }

    @Test fun developerToolsAreLockedUntilProThenPostStreamEventsAndExport() {
        val session = rule.signUpNewUser()
        rule.openFromMenu("Developer")
        // Before Pro, the screen shows the message lockMessage builds for the developer tools
        // feature.
        rule.text(lockMessage(SubscriptionFeature.DEVELOPER_TOOLS))
        Stubs.makePro(session.userId)
        // Binding the session again after makePro lets SubscriptionStore pick up the new
        // subscription row, so the tools open.
        runBlocking { SubscriptionStore.bindSession(session) }

        // A path unique to this run, so webhookPosts(path) sees only this test's posts.
        val path = "/dev-${System.nanoTime()}"
        tap("Streams chat")
        type("URL del backend o n8n", "https://webhook.example$path")
        type("Nombre del header o query", "X-Api-Key")
        type("Valor del API key o secreto", "secreto")
        // onNode requires exactly one toggleable node on the screen, and clicking it turns sending
        // on.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        val settings = DeveloperSyncSettingsState(DeveloperDataSource.STREAMS, true, "https://webhook.example$path", "X-Api-Key", "secreto")
        // The store must hold the streams source, sending on, the URL with the path, the header
        // name and the secret.
        assertEquals(settings, DeveloperSyncStore.state.value)

        val channel = "dev${System.nanoTime()}"
        // Connects the chat store to a channel unique to the run. say retries until the app
        // listens there, and the event must then reach the webhook.
        TikTokChatStore.init(rule.activity)
        TikTokChatStore.setUniqueId(channel)
        TikTokChatStore.connect()
        Stubs.say("platform" to "tiktok", "channel" to channel, "user" to "fan", "text" to "hola dev")
        rule.waitUntil(15_000) { webhookPosts(path).isNotEmpty() }
        TikTokChatStore.disconnect()
        // single fails if more than one post arrived for the one chat line.
        val event = webhookPosts(path).single()
        assertEquals("secreto", event.getJSONObject("headers").getString("X-Api-Key"))
        assertEquals("hola dev", event.getJSONObject("body").getString("text"))

        // The manual send posts again, with an array of records as the body, so it is the second
        // post for the path and [1] reads it.
        tap("Enviar seleccionados ahora")
        rule.text("Envio completado. 1 registro(s), HTTP 204.")
        assertEquals("hola dev", webhookPosts(path)[1].getJSONArray("body").getJSONObject(0).getString("text"))

        // Each export records its file path as the endpointUrl of the newest status event. The
        // file must carry the format's extension and contain the message.
        for (format in listOf("JSON", "CSV")) {
            tap("Exportar $format")
            rule.text("Exportacion completada. 1 registro(s) en $format.")
            val file = File(DeveloperSyncStatusStore.state.value.recentEvents[0].endpointUrl!!)
            assertTrue(file.name.endsWith(".${format.lowercase()}") && "hola dev" in file.readText())
        }
    }

    @Test fun aboutButtonsOpenTheirLinksAndItsIdeasButtonOpensIdeas() {
        rule.signUpNewUser()
        rule.openFromMenu("About")
        // Each link button must start a VIEW intent for its URL. Pairing action with data makes
        // one assertion compare both.
        for ((button, url) in listOf("X" to "https://x.example/appchannel", "Kick" to "https://kick.example/devchannel")) {
            tap(button)
            val opened = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }
        rule.text("Discord").assertIsNotEnabled()
        // The ideas button leads to the Ideas screen, recognised by its field label.
        tap("Deja aqui tus ideas")
        rule.text("Tu idea")
    }
}
